package profiledb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import androidx.preference.PreferenceManager;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;

import java.util.List;

import app.log.AppLogger;
import app.profile.SettingDao;

/**
 * Database class for the profile store (table Profile). getInstance builds one shared instance.
 * When the database file is first created, the profiles of the previous store are copied into it
 * and DB_INSTANCE records the outcome, as the deprecated database does.
 */
public abstract class ProfileDatabase extends RoomDatabase {
    public static final String DB_NAME = "CGIDExpertProfile.db";

    // The 29 columns in the order the values are bound below
    private static final String INSERT_PROFILE = "INSERT INTO Profile (`registerTime`,`sn`,`ik`,`account`,`registerId`,`pushKey`,`checkSum`,`mobileType`,`deviceId`,`fidoMode`,`index`,`fullName`,`enablePush`,`sandEnablePush`,`url`,`pushId`,`pgUrl`,`fidoHost`,`fidoName`,`fidoToken`,`selectProfile`,`ideHost`,`fidoAllowWeakType`,`enableOtpProtection`,`enableVerifyProtection`,`verificationState`,`verificationCode`,`aaid`,`resetDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static ProfileDatabase INSTANCE;

    public abstract SettingDao profileDao();

    public static synchronized ProfileDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context, ProfileDatabase.class, DB_NAME)
                    .allowMainThreadQueries()
                    .addCallback(new RoomDatabase.Callback() {
                        @Override
                        public void onCreate(SupportSQLiteDatabase db) {
                            super.onCreate(db);
                            copyProfiles(context, db);
                        }
                    })
                    .build();
        }
        return INSTANCE;
    }

    /**
     * Copies the profiles that ProfileManager reads from the previous store (the deprecated
     * database, or the preference list when that one is not in use) into the new Profile table.
     * The rows are written here with plain SQL, because the database is still being opened and
     * ProfileManager has no helper yet. DB_INSTANCE becomes 1 after all rows are written, 0 on an
     * SQLException and -1 on any other exception.
     */
    private static void copyProfiles(Context context, SupportSQLiteDatabase db) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            ProfileManager profileManager = ProfileManager.getInstance();
            profileManager.setPreferences(context);
            List<Profile> profileList = profileManager.getProfileListDeprecated();
            Profile selectProfile = profileManager.getSelectProfileDeprecated();
            long registerTime = System.currentTimeMillis();
            for (int i = 0; i < profileList.size(); i++) {
                Profile profile = profileList.get(i);
                boolean selected = selectProfile != null && profile.getSn().equals(selectProfile.getSn());
                db.execSQL(INSERT_PROFILE, new Object[]{
                        String.valueOf(registerTime + i + 1),
                        profile.getSn(),
                        profile.getIk(),
                        profile.getAccount(),
                        profile.getRegisterId(),
                        profile.getPushKey(),
                        profile.getChecksum(),
                        profile.getMobileType(),
                        profile.getDeviceId(),
                        profile.getFidoMode(),
                        String.valueOf(i + 1),
                        profile.getFullName(),
                        profile.isEnablePush() ? 1 : 0,
                        profile.isSandEnablePush() ? 1 : 0,
                        profile.getUrl(),
                        profile.getPushId(),
                        profile.getPgUrl(),
                        profile.getFidoHost(),
                        profile.getFidoName(),
                        profile.isFidoToken() ? 1 : 0,
                        selected ? 1 : 0,
                        profile.getIdeHost(),
                        profile.isFidoAllowWeakType() ? 1 : 0,
                        profile.getEnableOtpProtection(),
                        profile.getEnableVerifyProtection(),
                        profile.getVerificationState(),
                        profile.getVerificationCode(),
                        profile.getAaid() != null ? profile.getAaid().getValue() : null,
                        (int) profile.getResetDate()});
            }
            preferences.edit().putInt(ProfileManager.DB_INSTANCE, 1).apply();
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, AppLogger.INFO, "Profile DB Instance SUCCESS");
        } catch (SQLException sqlE) {
            preferences.edit().putInt(ProfileManager.DB_INSTANCE, 0).apply();
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, sqlE);
            FirebaseCrashlytics.getInstance().recordException(sqlE);
        } catch (Exception e) {
            preferences.edit().putInt(ProfileManager.DB_INSTANCE, -1).apply();
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
