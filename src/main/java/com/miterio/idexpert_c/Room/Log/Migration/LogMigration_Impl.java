package com.miterio.idexpert_c.Room.Log.Migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;

import app.logdb.LogDao;
import app.logdb.LogDao_Impl;

import app.db.f_2;
import app.db.q_2;
import app.db.s_2;

import t1.d_2;

import v1.g_2;
import v1.h_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogMigration_Impl extends LogMigration {
  // Volatile so the unlocked first read in logDao sees a fully built DAO.
  private volatile LogDao _logDao;

  @Override
  protected h_2 h(f_2 configuration) {
    // The version given here and the hash passed at the end must stay paired with the schema
    // below.
    final s_2 _openCallback = new s_2(configuration, new s_2.b_2(1) {
      @Override
      public void a(g_2 _db) {
        // Column names and types here must match the expected map in g; any column change goes in
        // both places.
        _db.q("CREATE TABLE IF NOT EXISTS `Log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` TEXT, `timestamp` TEXT, `thread` TEXT, `level` TEXT, `file` TEXT, `function` TEXT, `line` TEXT, `message` TEXT)");
        _db.q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed after this callback, or the stored schema is
        // treated as out of date.
        _db.q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3d7df1161cfeff529182f95ff9006dfb')");
      }

      @Override
      public void b(g_2 _db) {
        // Drops the Log table with every stored row before the listeners in h are notified.
        _db.q("DROP TABLE IF EXISTS `Log`");
        // h may be null, so every listener loop is guarded.
        if (LogMigration_Impl.this.h != null) {
          for (int _i = 0, _size = LogMigration_Impl.this.h.size(); _i < _size; _i++) {
            ((q_2.b_2) LogMigration_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void c(g_2 _db) {
        if (LogMigration_Impl.this.h != null) {
          for (int _i = 0, _size = LogMigration_Impl.this.h.size(); _i < _size; _i++) {
            ((q_2.b_2) LogMigration_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // Stores the open handle on the instance before u and the listeners run.
        LogMigration_Impl.this.a = _db;
        LogMigration_Impl.this.u(_db);
        if (LogMigration_Impl.this.h != null) {
          for (int _i = 0, _size = LogMigration_Impl.this.h.size(); _i < _size; _i++) {
            ((q_2.b_2) LogMigration_Impl.this.h.get(_i)).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        t1.b_2.a(_db);
      }

      @Override
      public s_2.c_2 g(g_2 _db) {
        // Capacity 9 matches the nine columns; id is the only non-null column and the sole
        // primary-key column (position 1).
        final HashMap<String, d_2.a_2> _columnsLog = new HashMap<String, d_2.a_2>(9);
        _columnsLog.put("id", new d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLog.put("time", new d_2.a_2("time", "TEXT", false, 0, null, 1));
        _columnsLog.put("timestamp", new d_2.a_2("timestamp", "TEXT", false, 0, null, 1));
        _columnsLog.put("thread", new d_2.a_2("thread", "TEXT", false, 0, null, 1));
        _columnsLog.put("level", new d_2.a_2("level", "TEXT", false, 0, null, 1));
        _columnsLog.put("file", new d_2.a_2("file", "TEXT", false, 0, null, 1));
        _columnsLog.put("function", new d_2.a_2("function", "TEXT", false, 0, null, 1));
        _columnsLog.put("line", new d_2.a_2("line", "TEXT", false, 0, null, 1));
        _columnsLog.put("message", new d_2.a_2("message", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysLog = new HashSet(0);
        final HashSet _indicesLog = new HashSet(0);
        final d_2 _infoLog = new d_2("Log", _columnsLog, _foreignKeysLog, _indicesLog);
        final d_2 _existingLog = d_2.a(_db, "Log");
        // Any difference in columns, keys or indices fails validation and reports the expected and
        // found schemas.
        if (! _infoLog.equals(_existingLog)) {
          return new s_2.c_2(false, "Log(com.miterio.idexpert_c.Room.Log.Entity.Log).\n"
                  + " Expected:\n" + _infoLog + "\n"
                  + " Found:\n" + _existingLog);
        }
        return new s_2.c_2(true, null);
      }
    }, "3d7df1161cfeff529182f95ff9006dfb", "5e90077d5640d974066fbc3b38428a82");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_openCallback)
        .a();
    final h_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    // Both maps are empty, so Log is the only table whose changes are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Log");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    _typeConverters.put(LogDao.class, LogDao_Impl.getRequiredConverters());
    return _typeConverters;
  }

  @Override
  public Set o() {
    // No auto-migration specs, so j also returns an empty list.
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List j(Map autoMigrationSpecs) {
    final List<s1.a_2> _autoMigrations = new ArrayList<s1.a_2>();
    return _autoMigrations;
  }

  @Override
  public LogDao logDao() {
    // Double-checked locking: the DAO is created at most once, and the lock is skipped once it
    // exists.
    if (_logDao != null) {
      return _logDao;
    } else {
      synchronized(this) {
        if(_logDao == null) {
          _logDao = new LogDao_Impl(this);
        }
        return _logDao;
      }
    }
  }
}
