package com.miterio.idexpert_c.Room.IDExpert.Deprecated.Migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.profile.db.ProfileDao;
import app.profile.db.ProfileDaoImpl;

import app.setting.db.SettingDao;
import app.setting.db.SettingDaoImpl;

import app.db.q_2;
import app.db.s_2;

import v1.g_2;
import v1.h_2;

/**
 * Concrete database class: it creates and checks the schema and lazily builds the DAOs for Setting
 * and Profile.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IDExpertMigrationDeprecated_Impl extends IDExpertMigrationDeprecated {
  private volatile SettingDao _settingDao;

  private volatile ProfileDao _profileDao;

  @Override
  protected h_2 h(r1.f_2 configuration) {
    // The 3 equals the end version of MIGRATION_2_3, the last migration registered in getInstance.
    final s_2 _openCallback = new s_2(configuration, new s_2.b_2(3) {
      @Override
      public void a(g_2 _db) {
        _db.q("CREATE TABLE IF NOT EXISTS `Setting` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        // This column set must match both the table MIGRATION_2_3 builds and the expectations in
        // g(): 27 columns, with sn as primary key.
        _db.q("CREATE TABLE IF NOT EXISTS `Profile` (`registerTime` TEXT, `sn` TEXT NOT NULL, `ik` TEXT, `account` TEXT, `registerId` TEXT, `pushKey` TEXT, `checkSum` TEXT, `mobileType` INTEGER NOT NULL DEFAULT 3, `deviceId` TEXT, `fidoMode` INTEGER NOT NULL, `index` TEXT, `fullName` TEXT, `enablePush` INTEGER NOT NULL, `sandEnablePush` INTEGER NOT NULL, `url` TEXT, `pushId` TEXT, `pgUrl` TEXT, `fidoHost` TEXT, `fidoName` TEXT, `fidoToken` INTEGER NOT NULL, `selectProfile` INTEGER NOT NULL, `ideHost` TEXT, `fidoAllowWeakType` INTEGER NOT NULL, `enableOtpProtection` INTEGER NOT NULL DEFAULT 0, `enableVerifyProtection` INTEGER NOT NULL DEFAULT 0, `verificationState` INTEGER NOT NULL DEFAULT 0, `verificationCode` TEXT, PRIMARY KEY(`sn`))");
        _db.q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored text must be the same string as the first hash passed to the s_2 constructor
        // below. INSERT OR REPLACE keeps one row for that id on reruns.
        _db.q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '21171b7dc0f7670527e9af5680c167b8')");
      }

      @Override
      public void b(g_2 _db) {
        // Drops both tables, then passes the database to each callback's b().
        _db.q("DROP TABLE IF EXISTS `Setting`");
        _db.q("DROP TABLE IF EXISTS `Profile`");
        List<q_2.b_2> _callbacks = (List<q_2.b_2>) IDExpertMigrationDeprecated_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(g_2 _db) {
        // Passes the database to each callback's a(). The anonymous callback in getInstance
        // overrides a() to copy profiles from preferences.
        List<q_2.b_2> _callbacks = (List<q_2.b_2>) IDExpertMigrationDeprecated_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // Field a is set before u(_db) and before the callbacks' c() run.
        IDExpertMigrationDeprecated_Impl.this.a = _db;
        IDExpertMigrationDeprecated_Impl.this.u(_db);
        List<q_2.b_2> _callbacks = (List<q_2.b_2>) IDExpertMigrationDeprecated_Impl.this.h;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).c(_db);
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
        // Checks Setting and then Profile against the expected column info. At the first mismatch
        // it returns a failure naming the entity, with the expected and found text. A Setting
        // mismatch stops before Profile is checked.
        final HashMap<String, t1.d_2.a_2> _columnsSetting = new HashMap<String, t1.d_2.a_2>(2);
        _columnsSetting.put("key", new t1.d_2.a_2("key", "TEXT", true, 1, null, 1));
        _columnsSetting.put("value", new t1.d_2.a_2("value", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysSetting = new HashSet(0);
        final HashSet _indicesSetting = new HashSet(0);
        final t1.d_2 _infoSetting = new t1.d_2("Setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final t1.d_2 _existingSetting = t1.d_2.a(_db, "Setting");
        if (! _infoSetting.equals(_existingSetting)) {
          return new s_2.c_2(false, "Setting(com.miterio.idexpert_c.Room.IDExpert.Deprecated.Entity.SettingDeprecated).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        // 27 entries, one per column of the CREATE TABLE above, so adding a column means updating
        // both.
        final HashMap<String, t1.d_2.a_2> _columnsProfile = new HashMap<String, t1.d_2.a_2>(27);
        _columnsProfile.put("registerTime", new t1.d_2.a_2("registerTime", "TEXT", false, 0, null, 1));
        _columnsProfile.put("sn", new t1.d_2.a_2("sn", "TEXT", true, 1, null, 1));
        _columnsProfile.put("ik", new t1.d_2.a_2("ik", "TEXT", false, 0, null, 1));
        _columnsProfile.put("account", new t1.d_2.a_2("account", "TEXT", false, 0, null, 1));
        _columnsProfile.put("registerId", new t1.d_2.a_2("registerId", "TEXT", false, 0, null, 1));
        _columnsProfile.put("pushKey", new t1.d_2.a_2("pushKey", "TEXT", false, 0, null, 1));
        _columnsProfile.put("checkSum", new t1.d_2.a_2("checkSum", "TEXT", false, 0, null, 1));
        // The "3" mirrors DEFAULT 3 on mobileType, and the three protection columns likewise
        // expect "0".
        _columnsProfile.put("mobileType", new t1.d_2.a_2("mobileType", "INTEGER", true, 0, "3", 1));
        _columnsProfile.put("deviceId", new t1.d_2.a_2("deviceId", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoMode", new t1.d_2.a_2("fidoMode", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("index", new t1.d_2.a_2("index", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fullName", new t1.d_2.a_2("fullName", "TEXT", false, 0, null, 1));
        _columnsProfile.put("enablePush", new t1.d_2.a_2("enablePush", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("sandEnablePush", new t1.d_2.a_2("sandEnablePush", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("url", new t1.d_2.a_2("url", "TEXT", false, 0, null, 1));
        _columnsProfile.put("pushId", new t1.d_2.a_2("pushId", "TEXT", false, 0, null, 1));
        _columnsProfile.put("pgUrl", new t1.d_2.a_2("pgUrl", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoHost", new t1.d_2.a_2("fidoHost", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoName", new t1.d_2.a_2("fidoName", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoToken", new t1.d_2.a_2("fidoToken", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("selectProfile", new t1.d_2.a_2("selectProfile", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("ideHost", new t1.d_2.a_2("ideHost", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoAllowWeakType", new t1.d_2.a_2("fidoAllowWeakType", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("enableOtpProtection", new t1.d_2.a_2("enableOtpProtection", "INTEGER", true, 0, "0", 1));
        _columnsProfile.put("enableVerifyProtection", new t1.d_2.a_2("enableVerifyProtection", "INTEGER", true, 0, "0", 1));
        _columnsProfile.put("verificationState", new t1.d_2.a_2("verificationState", "INTEGER", true, 0, "0", 1));
        _columnsProfile.put("verificationCode", new t1.d_2.a_2("verificationCode", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysProfile = new HashSet(0);
        final HashSet _indicesProfile = new HashSet(0);
        final t1.d_2 _infoProfile = new t1.d_2("Profile", _columnsProfile, _foreignKeysProfile, _indicesProfile);
        final t1.d_2 _existingProfile = t1.d_2.a(_db, "Profile");
        if (! _infoProfile.equals(_existingProfile)) {
          return new s_2.c_2(false, "Profile(com.miterio.idexpert_c.Room.IDExpert.Deprecated.Entity.ProfileDeprecated).\n"
                  + " Expected:\n" + _infoProfile + "\n"
                  + " Found:\n" + _existingProfile);
        }
        return new s_2.c_2(true, null);
      }
    }, "21171b7dc0f7670527e9af5680c167b8", "ac25cc621a2b81e5e910b6aaaca9dbf9");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_openCallback)
        .a();
    final h_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  // Always returns a new empty list, whatever map is passed.
  @Override
  public List j(Map map) {
    return new ArrayList();
  }

  @Override
  public Set o() {
    return new HashSet();
  }

  @Override
  protected Map p() {
    HashMap map = new HashMap();
    // Each DAO class maps to the value from emptyProfileList or emptySettingList.
    map.put(ProfileDao.class, ProfileDaoImpl.emptyProfileList());
    map.put(SettingDao.class, SettingDaoImpl.emptySettingList());
    return map;
  }

  @Override
  protected androidx.room.c_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Setting and Profile are the tracked tables, with no shadow tables or views.
    return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "Setting","Profile");
  }

  @Override
  public ProfileDao profileDao() {
    // Double-checked creation. The volatile field lets the unlocked read return a DAO only after
    // it was assigned, and the second check inside the lock stops two threads from each building
    // one.
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        if(_profileDao == null) {
          _profileDao = new ProfileDaoImpl(this);
        }
        return _profileDao;
      }
    }
  }

  @Override
  public SettingDao settingDao() {
    // Same pattern as profileDao, and both lock on this instance.
    if (_settingDao != null) {
      return _settingDao;
    } else {
      synchronized(this) {
        if(_settingDao == null) {
          _settingDao = new SettingDaoImpl(this);
        }
        return _settingDao;
      }
    }
  }
}
