/*
 * Defines the Room database over a Setting and a Profile table and moves stored profiles into it.
 * getInstance saves the context in appContext, builds one shared instance and runs one query so
 * that the file is opened at once. On a fresh file, the create callback reads profiles from
 * preferences and inserts them in one transaction, recording the outcome under DB_INSTANCE. On an
 * older file, MIGRATION_1_2 and then MIGRATION_2_3 rebuild Profile with the added columns.
 * MIGRATION_1_2 reads appContext, so getInstance must set it before the file is opened.
 */
package com.miterio.idexpert_c.Room.IDExpert.Deprecated.Migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import androidx.preference.PreferenceManager;

import app.log.AppLogger;
import app.profile.db.ProfileDao;
import app.setting.db.SettingDao;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SafeManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Abstract because IDExpertMigrationDeprecated_Impl supplies the DAO instances, the open helper
 * and the invalidation tracker.
 */
public abstract class IDExpertMigrationDeprecated extends RoomDatabase {
    public abstract SettingDao settingDao();
    public abstract ProfileDao profileDao();

    /**
     * Built by the first getInstance call and returned unchanged by every later call.
     */
    private static IDExpertMigrationDeprecated INSTANCE;
    /**
     * MIGRATION_1_2 reads this to load profiles from preferences, so it has to hold a context
     * before the database file is opened.
     */
    public static Context appContext;

    // Schema 1 -> 2: adds fidoAllowWeakType and fills it from the stored profiles
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Every step runs in one transaction. If any step throws, the finally block ends it
            // without setTransactionSuccessful, so SQLite rolls back and the old Profile table
            // stays as it was.
            database.beginTransaction();
            try {
            // SELECT * copies the 22 old columns by position into the first 22 columns of
            // Profile_temp and appends 1 as fidoAllowWeakType. This only works while the old
            // table's column order matches the declaration below.
            final String INSTANCE_INSERT_TEMP = "INSERT INTO Profile_temp SELECT *,1 FROM Profile";
                // The new layout is the old 22 columns plus fidoAllowWeakType, still keyed by sn.
                database.execSQL("CREATE TABLE IF NOT EXISTS Profile_temp (registerTime TEXT, sn TEXT NOT NULL, ik TEXT, account TEXT, registerId TEXT, pushKey TEXT, checkSum TEXT, mobileType INTEGER NOT NULL DEFAULT 3, deviceId TEXT, fidoMode INTEGER NOT NULL DEFAULT -1, `index` TEXT, fullName TEXT, enablePush INTEGER NOT NULL DEFAULT 0, sandEnablePush INTEGER NOT NULL DEFAULT 0, url TEXT, pushId TEXT, pgUrl TEXT, fidoHost TEXT, fidoName TEXT, fidoToken INTEGER NOT NULL DEFAULT 0, selectProfile INTEGER NOT NULL DEFAULT 0, ideHost TEXT, fidoAllowWeakType INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(sn))");
                database.execSQL(INSTANCE_INSERT_TEMP);

                // The values come from ProfileManager's preference store, not from the Profile
                // table; setPreferences is given appContext before reload reads the list.
                ProfileManager profileManager = ProfileManager.getInstance();
                profileManager.setPreferences(appContext);
                List<Profile> profileList = profileManager.reload();
                SharedPreferences tempPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                SafeManager safeManager = new SafeManager(tempPreferences);
                for(Profile profile : profileList) {
                    // Gives 1 only when the profile is a FIDO token and also allows the weak type.
                    // For example, token true and weak false gives 0, and token false gives 0
                    // whatever the weak flag is.
                    int fidoToken = profile.isFidoToken() ? (profile.isFidoAllowWeakType() ? 1 : 0) : 0;
                    // ik and pushKey are decrypted with the profile key in the same way the create
                    // callback stores them, so the WHERE clause below compares like with like.
                    String ik = safeManager.decTransfer(profile.getIk(), IDExpertApplication.getProfileKey(), true);
                    String pushKey = safeManager.decTransfer(profile.getPushKey(), IDExpertApplication.getProfileKey(), true);
                    // A row changes only when sn, ik and pushkey all match. Rows with no match
                    // keep the 1 from the copy, and under SQL rules a null ik or pushKey never
                    // compares equal, so such rows keep 1 too. pushkey still finds the pushKey
                    // column because SQLite ignores case in column names.
                    String INSTANCE_UPDATE_TEMP = "UPDATE Profile_temp SET fidoAllowWeakType = ? WHERE sn = ? AND ik = ? AND pushkey = ?";
                    database.execSQL(INSTANCE_UPDATE_TEMP,
                            new Object[]{fidoToken, profile.getSn(), ik, pushKey});
                }
                // Profile must be dropped first, because the rename needs the name to be free.
                final String DROP_TABLE_PROF = "DROP TABLE Profile";
                database.execSQL(DROP_TABLE_PROF);
                final String RENAME_PROF = "ALTER TABLE Profile_temp RENAME TO Profile";
                database.execSQL(RENAME_PROF);
                database.setTransactionSuccessful();
            }
            catch (Exception e) {
                // The failure is logged and reported, then rethrown after the rollback, so the
                // migration and the open of the database fail instead of going on with a
                // half-built table.
                AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
                FirebaseCrashlytics.getInstance().recordException(e);
                throw new RuntimeException(e);
            }
            finally {
                database.endTransaction();
            }
        }
    };

    // Schema 2 -> 3: adds the protection and verification columns
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.beginTransaction();
            try {
                // SELECT * copies the 23 columns left by MIGRATION_1_2 by position and appends 0,
                // 0, 0 and null for enableOtpProtection, enableVerifyProtection, verificationState
                // and verificationCode, which gives 27 columns.
                final String INSTANCE_INSERT_TEMP = "INSERT INTO Profile_temp SELECT *,0,0,0,null FROM Profile";
                database.execSQL("CREATE TABLE IF NOT EXISTS Profile_temp (registerTime TEXT, sn TEXT NOT NULL, ik TEXT, account TEXT, registerId TEXT, pushKey TEXT, checkSum TEXT, mobileType INTEGER NOT NULL DEFAULT 3, deviceId TEXT, fidoMode INTEGER NOT NULL DEFAULT -1, `index` TEXT, fullName TEXT, enablePush INTEGER NOT NULL DEFAULT 0, sandEnablePush INTEGER NOT NULL DEFAULT 0, url TEXT, pushId TEXT, pgUrl TEXT, fidoHost TEXT, fidoName TEXT, fidoToken INTEGER NOT NULL DEFAULT 0, selectProfile INTEGER NOT NULL DEFAULT 0, ideHost TEXT, fidoAllowWeakType INTEGER NOT NULL DEFAULT 0, enableOtpProtection INTEGER NOT NULL DEFAULT 0, enableVerifyProtection INTEGER NOT NULL DEFAULT 0, verificationState INTEGER NOT NULL DEFAULT 0, verificationCode TEXT, PRIMARY KEY(sn))");
                database.execSQL(INSTANCE_INSERT_TEMP);
                // The same drop-then-rename order as MIGRATION_1_2 frees the name Profile for
                // Profile_temp.
                final String DROP_TABLE_PROF = "DROP TABLE Profile";
                database.execSQL(DROP_TABLE_PROF);
                final String RENAME_PROF = "ALTER TABLE Profile_temp RENAME TO Profile";
                database.execSQL(RENAME_PROF);
                database.setTransactionSuccessful();
            }
            catch (Exception e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
                FirebaseCrashlytics.getInstance().recordException(e);
                // Rethrown so that Room stops opening the database instead of keeping the old
                // layout.
                throw new RuntimeException(e);
            }
            finally {
                database.endTransaction();
            }
        }
    };

    /**
     * Every call overwrites appContext, but only the first call builds the database. Later calls
     * return the cached instance, and their context is used only for appContext.
     */
    public static IDExpertMigrationDeprecated getInstance(Context context) {
        appContext = context;
        if (INSTANCE == null) {
            // Room finds IDExpertMigrationDeprecated_Impl by this class's name.
            // allowMainThreadQueries lets the getMaxIndex call below, and later DAO calls, run
            // even when the caller is the main thread.
            INSTANCE = Room.databaseBuilder(context, IDExpertMigrationDeprecated.class, "CGIDExpertApp.db")
                    .allowMainThreadQueries()
                    // on creation, copies the profiles kept in preferences into the new database
                    .addCallback(new RoomDatabase.Callback() {
                        @Override
                        public void onCreate(SupportSQLiteDatabase db) {
                            super.onCreate(db);
                            SharedPreferences tempPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            // All inserts share one transaction, so a failure on any single
                            // profile rolls back the inserts of every profile.
                            db.beginTransaction();
                            try {
                                ProfileManager profileManager = ProfileManager.getInstance();
                                profileManager.setPreferences(context);
                                List<Profile> profileList = profileManager.getProfileListDeprecated();
                                Profile selectProfile = profileManager.getSelectProfileDeprecated();
                                SafeManager safeManager = new SafeManager(tempPreferences);
                                // Starts at the current time in milliseconds and grows by 1 before
                                // each profile, so values are distinct and follow list order. At a
                                // start of 1000, the first profile gets "1001" and the second gets
                                // "1002".
                                Long registerTime = (new Date()).getTime();
                                int profLen = profileList.size();
                                for (int i = 0; i < profLen; i++) {
                                    final Map<String, Object> profileMap = new HashMap<>();
                                    Profile profile = profileList.get(i);
                                    registerTime = new BigDecimal(registerTime).add(BigDecimal.valueOf(1)).longValue();
                                    profileMap.put("registerTime", String.valueOf(registerTime));
                                    String profile_sn = profile.getSn();
                                    profileMap.put("sn", profile_sn);
                                    // ik and pushKey are stored decrypted with the profile key;
                                    // MIGRATION_1_2 decrypts the same way before matching rows.
                                    profileMap.put("ik", safeManager.decTransfer(profile.getIk(), IDExpertApplication.getProfileKey(), true));
                                    profileMap.put("account", profile.getAccount());
                                    profileMap.put("registerId", profile.getRegisterId());
                                    profileMap.put("pushKey", safeManager.decTransfer(profile.getPushKey(), IDExpertApplication.getProfileKey(), true));
                                    profileMap.put("checkSum", profile.getChecksum());
                                    profileMap.put("mobileType", profile.getMobileType());
                                    profileMap.put("deviceId", profile.getDeviceId());
                                    profileMap.put("fidoMode", profile.getFidoMode());
                                    // The 1-based list position as text: the third profile gets
                                    // "3".
                                    profileMap.put("index", String.valueOf(i + 1));
                                    profileMap.put("fullName", profile.getFullName());
                                    profileMap.put("enablePush", profile.isEnablePush() ? 1 : 0);
                                    profileMap.put("sandEnablePush", profile.isSandEnablePush() ? 1 : 0);
                                    profileMap.put("url", profile.getUrl());
                                    profileMap.put("pushId", profile.getPushId());
                                    profileMap.put("pgUrl", profile.getPgUrl());
                                    profileMap.put("fidoHost", profile.getFidoHost());
                                    profileMap.put("fidoName", profile.getFidoName());
                                    profileMap.put("fidoToken", profile.isFidoToken() ? 1 : 0);
                                    // Only the profile whose sn equals the selected one gets 1. With
                                    // no selected profile, or one without an sn, every profile
                                    // gets 0.
                                    if (selectProfile != null && selectProfile.getSn() != null && selectProfile.getSn().equals(profile_sn))
                                        profileMap.put("selectProfile", 1);
                                    else
                                        profileMap.put("selectProfile", 0);
                                    profileMap.put("ideHost", profile.getIdeHost());
                                    // The columns this map leaves out, such as enableOtpProtection
                                    // and verificationCode, take their defaults from the table
                                    // that createAllTables made.
                                    profileMap.put("fidoAllowWeakType", profile.isFidoAllowWeakType() ? 1 : 0);

                                    // Column list and placeholders; the values are bound as arguments
                                    final StringBuilder stringBuilderNames = new StringBuilder();
                                    final StringBuilder stringBuilderValues = new StringBuilder();
                                    final List<Object> bindArgs = new ArrayList<>();
                                    // HashMap order is unspecified, but each name, placeholder and
                                    // bind value is appended in the same pass, so the nth column
                                    // always pairs with the nth value. With two entries the result
                                    // reads ('sn','ik') VALUES (?,?).
                                    for (Map.Entry<String, Object> entry : profileMap.entrySet()) {
                                        if (stringBuilderNames.length() > 0)
                                            stringBuilderNames.append(",");
                                        // Each name is quoted, which matters for index, an SQL
                                        // keyword.
                                        stringBuilderNames.append("'").append(entry.getKey()).append("'");
                                        if (stringBuilderValues.length() > 0)
                                            stringBuilderValues.append(",");
                                        stringBuilderValues.append("?");
                                        bindArgs.add(entry.getValue());
                                    }
                                    final String INSTANCE_INSERT = "INSERT INTO Profile (%s) VALUES (%s)";
                                    // A duplicate or null sn breaks the PRIMARY KEY or NOT NULL
                                    // rule on sn and throws SQLException, which rolls back every
                                    // profile inserted so far.
                                    db.execSQL(String.format(INSTANCE_INSERT,
                                            stringBuilderNames,
                                            stringBuilderValues),
                                            bindArgs.toArray());
                                }
                                // Written before setTransactionSuccessful; apply saves the
                                // preference in the background.
                                tempPreferences.edit().putInt("DB_INSTANCE", 1).apply();
                                AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB Instance SUCCESS");
                                db.setTransactionSuccessful();
                            } catch (SQLException sqlE) {
                                // This handler must come before the general Exception one because
                                // SQLException is its subclass. It records 0, while any other
                                // failure records -1. Neither handler rethrows, so creation
                                // finishes with an empty Profile table after the rollback.
                                tempPreferences.edit().putInt("DB_INSTANCE", 0).apply();
                                AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, sqlE);
                                FirebaseCrashlytics.getInstance().recordException(sqlE);
                            } catch (Exception e) {
                                tempPreferences.edit().putInt("DB_INSTANCE", -1).apply();
                                AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
                                FirebaseCrashlytics.getInstance().recordException(e);
                            } finally {
                                db.endTransaction();
                            }
                        }
                    })
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build();

            // Room opens the file only on first use. This query forces the open now, which runs
            // createAllTables and the create callback on a new file, or the migrations on an older
            // one, while appContext is current.
            INSTANCE.profileDao().getMaxIndex();
        }
        return INSTANCE;
    }

}
