/*
 * Implements the Room database for the Log table. createOpenHelper passes a RoomOpenHelper
 * delegate, which creates, drops, validates and opens the schema, to the configured SQLite open
 * helper factory. The delegate's callbacks forward to the RoomDatabase.Callback listeners in
 * mCallbacks. onOpen stores the handle in mDatabase before it starts the invalidation tracker. The
 * DAO is created lazily and cached in a volatile field shared by all callers.
 */
package com.miterio.idexpert_c.Room.Log.Migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;
import androidx.room.migration.Migration;

import app.logdb.LogDao;
import app.logdb.LogDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogMigration_Impl extends LogMigration {
  // Written once, under the lock in logDao. It is volatile so that the unlocked read there sees a
  // fully constructed object.
  private volatile LogDao _logDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The first hash passed at the end of this call is the
    // same string that createAllTables writes into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names and types here must match the expected map in onValidateSchema; any column change goes in
        // both places.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` TEXT, `timestamp` TEXT, `thread` TEXT, `level` TEXT, `file` TEXT, `function` TEXT, `line` TEXT, `message` TEXT)");
        // room_master_table keeps a single row with id 42. INSERT OR REPLACE keeps it at one row
        // if createAllTables runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3d7df1161cfeff529182f95ff9006dfb')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the Log table with every stored row before the listeners in mCallbacks are notified.
        _db.execSQL("DROP TABLE IF EXISTS `Log`");
        // mCallbacks may be null, so every listener loop is guarded.
        if (LogMigration_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = LogMigration_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) LogMigration_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (LogMigration_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = LogMigration_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) LogMigration_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open handle on the instance before internalInitInvalidationTracker and the listeners run.
        LogMigration_Impl.this.mDatabase = _db;
        LogMigration_Impl.this.internalInitInvalidationTracker(_db);
        if (LogMigration_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = LogMigration_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) LogMigration_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops FTS sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected Log table and compares it with what TableInfo.read finds in the
        // database. If they differ, validation fails and the message shows both. Example: id is
        // expected as INTEGER, not null, primary key position 1, and the other eight columns as
        // TEXT, nullable, position 0.
        final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<String, TableInfo.Column>(9);
        _columnsLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLog.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, 1));
        _columnsLog.put("timestamp", new TableInfo.Column("timestamp", "TEXT", false, 0, null, 1));
        _columnsLog.put("thread", new TableInfo.Column("thread", "TEXT", false, 0, null, 1));
        _columnsLog.put("level", new TableInfo.Column("level", "TEXT", false, 0, null, 1));
        _columnsLog.put("file", new TableInfo.Column("file", "TEXT", false, 0, null, 1));
        _columnsLog.put("function", new TableInfo.Column("function", "TEXT", false, 0, null, 1));
        _columnsLog.put("line", new TableInfo.Column("line", "TEXT", false, 0, null, 1));
        _columnsLog.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
        // Both sets are empty, so the expected table declares no foreign keys and no indices.
        final HashSet _foreignKeysLog = new HashSet(0);
        final HashSet _indicesLog = new HashSet(0);
        final TableInfo _infoLog = new TableInfo("Log", _columnsLog, _foreignKeysLog, _indicesLog);
        final TableInfo _existingLog = TableInfo.read(_db, "Log");
        if (! _infoLog.equals(_existingLog)) {
          return new RoomOpenHelper.ValidationResult(false, "Log(com.miterio.idexpert_c.Room.Log.Entity.Log).\n"
                  + " Expected:\n" + _infoLog + "\n"
                  + " Found:\n" + _existingLog);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3d7df1161cfeff529182f95ff9006dfb", "5e90077d5640d974066fbc3b38428a82");
    // The helper takes the database name from the configuration and uses this delegate as its
    // callback. Schema creation and validation therefore happen when the helper opens the
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, which the builder in
    // LogMigration does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // If execSQL throws, setTransactionSuccessful is skipped, and endTransaction in the finally
    // block rolls the delete back.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Log`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker watches only the Log table name.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Log");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    // Maps LogDao to the type converters its implementation reports as required.
    _typeConverters.put(LogDao.class, LogDao_Impl.getRequiredConverters());
    return _typeConverters;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    // No auto-migration specs, so getAutoMigrations also returns an empty list.
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public LogDao logDao() {
    // Double-checked locking. Once the field is set, the fast path skips the lock. The recheck
    // inside the lock stops two threads that both saw null from each building a LogDao_Impl.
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
