/*
 * Backs ProfileDatabase with a Room open helper that builds the Profile table and the
 * room_master_table row on a new file, then runs the registered callbacks. On every open it also
 * records the connection and starts the invalidation tracker. Before use, onValidateSchema
 * compares the live Profile table with a 29-column description and refuses the open on any
 * mismatch. The identity hash goes both into room_master_table and to RoomOpenHelper, so both uses
 * must stay the same string. profileDao hands every caller the same DAO for this database
 * instance.
 */
package profiledb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.profile.ProfileDao;
import app.profile.SettingDao;

/**
 * Concrete database class for ProfileDatabase: it creates and checks the schema (version 1, table
 * Profile with 29 columns and sn as primary key) and lazily builds the DAO.
 */
public final class ProfileDatabase_Impl extends ProfileDatabase {
    /**
     * RoomOpenHelper compares this value with the one stored in room_master_table when it opens an
     * existing file, so the schema and this string must change together.
     */
    private static final String IDENTITY_HASH = "42307476ad1f0bf2a6600d67a522fdef";

    /**
     * Volatile so that the unlocked first read in profileDao sees a DAO fully built by another
     * thread.
     */
    private volatile SettingDao _profileDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version written to the file; raising it needs a migration path for
        // files that already exist, and none is supplied here.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The column set must match the expectations in onValidateSchema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Profile` (`registerTime` TEXT, `sn` TEXT NOT NULL, `ik` TEXT, `account` TEXT, `registerId` TEXT, `pushKey` TEXT, `checkSum` TEXT, `mobileType` INTEGER NOT NULL DEFAULT 3, `deviceId` TEXT, `fidoMode` INTEGER NOT NULL, `index` TEXT, `fullName` TEXT, `enablePush` INTEGER NOT NULL, `sandEnablePush` INTEGER NOT NULL, `url` TEXT, `pushId` TEXT, `pgUrl` TEXT, `fidoHost` TEXT, `fidoName` TEXT, `fidoToken` INTEGER NOT NULL, `selectProfile` INTEGER NOT NULL, `ideHost` TEXT, `fidoAllowWeakType` INTEGER NOT NULL, `enableOtpProtection` INTEGER NOT NULL DEFAULT 0, `enableVerifyProtection` INTEGER NOT NULL DEFAULT 0, `verificationState` INTEGER NOT NULL DEFAULT 0, `verificationCode` TEXT, `aaid` TEXT, `resetDate` INTEGER NOT NULL, PRIMARY KEY(`sn`))");
                // room_master_table keeps one row, id 42, holding the identity hash; INSERT OR
                // REPLACE keeps it a single row if creation runs again.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only Profile is dropped; callbacks hear of the destructive migration after the
                // table is gone.
                _db.execSQL("DROP TABLE IF EXISTS `Profile`");
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onDestructiveMigration(_db);
                    }
                }
            }

            // Runs only for a newly created file and after createAllTables, so the profile copy
            // registered in ProfileDatabase inserts into a Profile table that exists and is empty.
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // ProfileDatabase.getInstance adds the callback that copies the previous profiles.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set and the tracker set up before the callbacks run, so an onOpen
                // callback can already query through this instance.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Full-text-search sync triggers are removed before a migration; this schema
                // declares no FTS table.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column holds name, SQLite type, NOT NULL flag, primary-key position and
                // default as SQL text; for example mobileType is INTEGER, not null, position 0,
                // default "3", matching DEFAULT 3 in createAllTables.
                final HashMap<String, TableInfo.Column> _columnsProfile = new HashMap<String, TableInfo.Column>(29);
                _columnsProfile.put("registerTime", new TableInfo.Column("registerTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Position 1 makes sn the only primary-key column, as PRIMARY KEY(`sn`) declares.
                _columnsProfile.put("sn", new TableInfo.Column("sn", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("ik", new TableInfo.Column("ik", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("account", new TableInfo.Column("account", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("registerId", new TableInfo.Column("registerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("pushKey", new TableInfo.Column("pushKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("checkSum", new TableInfo.Column("checkSum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("mobileType", new TableInfo.Column("mobileType", "INTEGER", true, 0, "3", TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("fidoMode", new TableInfo.Column("fidoMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The name index must be back-quoted in SQL, as createAllTables and the insert in
                // ProfileDatabase do; the column is TEXT, and that insert stores strings such as
                // "1".
                _columnsProfile.put("index", new TableInfo.Column("index", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("fullName", new TableInfo.Column("fullName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("enablePush", new TableInfo.Column("enablePush", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("sandEnablePush", new TableInfo.Column("sandEnablePush", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("pushId", new TableInfo.Column("pushId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("pgUrl", new TableInfo.Column("pgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("fidoHost", new TableInfo.Column("fidoHost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("fidoName", new TableInfo.Column("fidoName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("fidoToken", new TableInfo.Column("fidoToken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("selectProfile", new TableInfo.Column("selectProfile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("ideHost", new TableInfo.Column("ideHost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("fidoAllowWeakType", new TableInfo.Column("fidoAllowWeakType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("enableOtpProtection", new TableInfo.Column("enableOtpProtection", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("enableVerifyProtection", new TableInfo.Column("enableVerifyProtection", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("verificationState", new TableInfo.Column("verificationState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("verificationCode", new TableInfo.Column("verificationCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsProfile.put("aaid", new TableInfo.Column("aaid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // NOT NULL with no default, so every insert has to bind a value; the copy in
                // ProfileDatabase binds the reset date cast to int.
                _columnsProfile.put("resetDate", new TableInfo.Column("resetDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The expected sets of foreign keys and indices are empty.
                final TableInfo _infoProfile = new TableInfo("Profile", _columnsProfile, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // Describes the Profile table as the file actually holds it, for comparison with
                // the expected description.
                final TableInfo _existingProfile = TableInfo.read(_db, "Profile");
                // A difference in any column's type, nullability, key position or default fails
                // the open, and the message prints both descriptions side by side.
                if (!_infoProfile.equals(_existingProfile)) {
                    return new RoomOpenHelper.ValidationResult(false, "Profile(app.model.ProfileEntity).\n"
                            + " Expected:\n" + _infoProfile + "\n"
                            + " Found:\n" + _existingProfile);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The SQLite open helper comes from the factory in the Room configuration, built with the
        // database name and the callback above.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only Profile is tracked, with no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "Profile");
    }

    @Override
    public void clearAllTables() {
        // Room skips this check when main-thread queries are allowed, which the builder in
        // ProfileDatabase turns on.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction; if it throws, setTransactionSuccessful is not
            // reached and endTransaction rolls it back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Profile`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Keys the DAO interface to the converter classes ProfileDao lists, so Room can check that
        // each of them was handed to the builder.
        final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
        _typeConverters.put(SettingDao.class, ProfileDao.getRequiredConverters());
        return _typeConverters;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs: version 1 is the only schema.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations, for the same reason.
        return new ArrayList<Migration>();
    }

    @Override
    public SettingDao profileDao() {
        // Fast path without locking once the DAO exists; the second null check inside the lock
        // stops two threads from each building one.
        if (_profileDao != null) {
            return _profileDao;
        } else {
            synchronized (this) {
                if (_profileDao == null) {
                    // Built once per database instance and then shared, for example by
                    // ProfileDatabaseHelper.
                    _profileDao = new ProfileDao(this);
                }
                return _profileDao;
            }
        }
    }
}
