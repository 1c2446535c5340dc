/*
 * Implements the abstract database for schema version 3. createOpenHelper gives Room a
 * RoomOpenHelper whose delegate builds both tables on a new file. The delegate also passes create,
 * open and destructive-migration events to the registered callbacks and checks the actual Setting
 * and Profile tables against the expected columns. profileDao and settingDao each build their DAO
 * once, on first use. clearAllTables empties both tables in one transaction, and the invalidation
 * tracker watches the same two tables.
 */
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

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IDExpertMigrationDeprecated_Impl extends IDExpertMigrationDeprecated {
  // volatile, so that the unlocked first check in settingDao sees either null or a fully built
  // instance; _profileDao below is used the same way by profileDao.
  private volatile SettingDao _settingDao;

  private volatile ProfileDao _profileDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) declares schema version 3. A new file gets createAllTables and then onCreate,
    // and a file at version 1 or 2 goes through MIGRATION_1_2 and MIGRATION_2_3. The two strings
    // passed at the end are compared with the hash kept in room_master_table, and a mismatch makes
    // the open fail.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // One row per key, with key as the primary key and value allowed to be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Setting` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        // This column set must match both the table MIGRATION_2_3 builds and the expectations in
        // onValidateSchema(): 27 columns, with sn as primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Profile` (`registerTime` TEXT, `sn` TEXT NOT NULL, `ik` TEXT, `account` TEXT, `registerId` TEXT, `pushKey` TEXT, `checkSum` TEXT, `mobileType` INTEGER NOT NULL DEFAULT 3, `deviceId` TEXT, `fidoMode` INTEGER NOT NULL, `index` TEXT, `fullName` TEXT, `enablePush` INTEGER NOT NULL, `sandEnablePush` INTEGER NOT NULL, `url` TEXT, `pushId` TEXT, `pgUrl` TEXT, `fidoHost` TEXT, `fidoName` TEXT, `fidoToken` INTEGER NOT NULL, `selectProfile` INTEGER NOT NULL, `ideHost` TEXT, `fidoAllowWeakType` INTEGER NOT NULL, `enableOtpProtection` INTEGER NOT NULL DEFAULT 0, `enableVerifyProtection` INTEGER NOT NULL DEFAULT 0, `verificationState` INTEGER NOT NULL DEFAULT 0, `verificationCode` TEXT, PRIMARY KEY(`sn`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored text must be the same string as the first hash passed to the RoomOpenHelper constructor
        // below. INSERT OR REPLACE keeps one row for that id on reruns.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '21171b7dc0f7670527e9af5680c167b8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both tables, then passes the database to each callback's onDestructiveMigration().
        _db.execSQL("DROP TABLE IF EXISTS `Setting`");
        _db.execSQL("DROP TABLE IF EXISTS `Profile`");
        // mCallbacks holds the callbacks registered through addCallback and is null when none were
        // added.
        List<RoomDatabase.Callback> _callbacks = (List<RoomDatabase.Callback>) IDExpertMigrationDeprecated_Impl.this.mCallbacks;
        if (_callbacks != null) {
          // The size is read once before the loop instead of on each pass.
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Passes the database to each callback's onCreate(). The anonymous callback in getInstance
        // overrides onCreate() to copy profiles from preferences.
        List<RoomDatabase.Callback> _callbacks = (List<RoomDatabase.Callback>) IDExpertMigrationDeprecated_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Field mDatabase is set before internalInitInvalidationTracker(_db) and before the callbacks'
        // onOpen() run.
        IDExpertMigrationDeprecated_Impl.this.mDatabase = _db;
        IDExpertMigrationDeprecated_Impl.this.internalInitInvalidationTracker(_db);
        List<RoomDatabase.Callback> _callbacks = (List<RoomDatabase.Callback>) IDExpertMigrationDeprecated_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step, so DBUtil can remove FTS sync triggers before tables are
        // dropped or renamed.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes name, type, not-null flag, position in the primary key (0 when not
        // part of it), default value and origin. For example, key is TEXT, not null and first in
        // the primary key.
        final HashMap<String, TableInfo.Column> _columnsSetting = new HashMap<String, TableInfo.Column>(2);
        _columnsSetting.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columnsSetting.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysSetting = new HashSet(0);
        final HashSet _indicesSetting = new HashSet(0);
        final TableInfo _infoSetting = new TableInfo("Setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final TableInfo _existingSetting = TableInfo.read(_db, "Setting");
        // TableInfo.read reads the live table from SQLite. Any difference from the expected set
        // returns a failed result carrying both descriptions, and Room then refuses to open the
        // database.
        if (! _infoSetting.equals(_existingSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "Setting(com.miterio.idexpert_c.Room.IDExpert.Deprecated.Entity.SettingDeprecated).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        final HashMap<String, TableInfo.Column> _columnsProfile = new HashMap<String, TableInfo.Column>(27);
        _columnsProfile.put("registerTime", new TableInfo.Column("registerTime", "TEXT", false, 0, null, 1));
        _columnsProfile.put("sn", new TableInfo.Column("sn", "TEXT", true, 1, null, 1));
        _columnsProfile.put("ik", new TableInfo.Column("ik", "TEXT", false, 0, null, 1));
        _columnsProfile.put("account", new TableInfo.Column("account", "TEXT", false, 0, null, 1));
        _columnsProfile.put("registerId", new TableInfo.Column("registerId", "TEXT", false, 0, null, 1));
        _columnsProfile.put("pushKey", new TableInfo.Column("pushKey", "TEXT", false, 0, null, 1));
        _columnsProfile.put("checkSum", new TableInfo.Column("checkSum", "TEXT", false, 0, null, 1));
        // Declares the default "3", matching DEFAULT 3 in createAllTables.
        _columnsProfile.put("mobileType", new TableInfo.Column("mobileType", "INTEGER", true, 0, "3", 1));
        _columnsProfile.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoMode", new TableInfo.Column("fidoMode", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("index", new TableInfo.Column("index", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fullName", new TableInfo.Column("fullName", "TEXT", false, 0, null, 1));
        _columnsProfile.put("enablePush", new TableInfo.Column("enablePush", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("sandEnablePush", new TableInfo.Column("sandEnablePush", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsProfile.put("pushId", new TableInfo.Column("pushId", "TEXT", false, 0, null, 1));
        _columnsProfile.put("pgUrl", new TableInfo.Column("pgUrl", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoHost", new TableInfo.Column("fidoHost", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoName", new TableInfo.Column("fidoName", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoToken", new TableInfo.Column("fidoToken", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("selectProfile", new TableInfo.Column("selectProfile", "INTEGER", true, 0, null, 1));
        _columnsProfile.put("ideHost", new TableInfo.Column("ideHost", "TEXT", false, 0, null, 1));
        _columnsProfile.put("fidoAllowWeakType", new TableInfo.Column("fidoAllowWeakType", "INTEGER", true, 0, null, 1));
        // These four columns are the ones MIGRATION_2_3 appends. Each is not null with default 0
        // except verificationCode, which may be null.
        _columnsProfile.put("enableOtpProtection", new TableInfo.Column("enableOtpProtection", "INTEGER", true, 0, "0", 1));
        _columnsProfile.put("enableVerifyProtection", new TableInfo.Column("enableVerifyProtection", "INTEGER", true, 0, "0", 1));
        _columnsProfile.put("verificationState", new TableInfo.Column("verificationState", "INTEGER", true, 0, "0", 1));
        _columnsProfile.put("verificationCode", new TableInfo.Column("verificationCode", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysProfile = new HashSet(0);
        final HashSet _indicesProfile = new HashSet(0);
        final TableInfo _infoProfile = new TableInfo("Profile", _columnsProfile, _foreignKeysProfile, _indicesProfile);
        final TableInfo _existingProfile = TableInfo.read(_db, "Profile");
        // The same comparison as for Setting. A Profile table left with a different column set,
        // type, nullability or key by a migration fails here.
        if (! _infoProfile.equals(_existingProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "Profile(com.miterio.idexpert_c.Room.IDExpert.Deprecated.Entity.ProfileDeprecated).\n"
                  + " Expected:\n" + _infoProfile + "\n"
                  + " Found:\n" + _existingProfile);
        }
        // Reached only when both tables match what is expected.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "21171b7dc0f7670527e9af5680c167b8", "ac25cc621a2b81e5e910b6aaaca9dbf9");
    // The file name comes from the builder's configuration and the callback is the RoomOpenHelper
    // above. The helper only opens the file when a database is first requested.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List getAutoMigrations(Map map) {
    // An empty list, so the only migration path is the pair registered through addMigrations.
    return new ArrayList();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    return new HashSet();
  }

  @Override
  protected Map getRequiredTypeConverters() {
    // Room checks that a converter exists for each class listed here.
    HashMap map = new HashMap();
    // Each DAO class maps to the value from its getRequiredConverters.
    map.put(ProfileDao.class, ProfileDaoImpl.getRequiredConverters());
    map.put(SettingDao.class, SettingDaoImpl.getRequiredConverters());
    return map;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, which getInstance does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or, if one delete
      // throws, the finally block rolls back both. The tables themselves remain.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Setting`");
      _db.execSQL("DELETE FROM `Profile`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views. Only Setting and
    // Profile are watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Setting","Profile");
  }

  @Override
  public ProfileDao profileDao() {
    // The fast path skips the lock once the DAO exists. The re-check inside synchronized keeps two
    // threads from each building a ProfileDaoImpl.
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
    // The same double-checked creation as profileDao, giving one SettingDaoImpl per database
    // instance.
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
