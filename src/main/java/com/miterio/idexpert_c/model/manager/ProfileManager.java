/*
 * Keeps the app's profiles in one of two backends behind the same methods. When the int preference
 * DB_INSTANCE equals 1, each operation goes to the ProfileDatabaseHelper DAO. Any other value, or
 * no value, sends it to a JSON list in SharedPreferences under ProfileList, which reload reads and
 * save writes after passing it through SafeManager.decTransfer with the profile key. toDBProfile
 * and toProfile map between Profile and ProfileEntity. getInstance hands out a single instance,
 * and setPreferences has to run before the backend-switching methods, because they read
 * preferences.
 */
package com.miterio.idexpert_c.model.manager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.log.AppLogger;
import app.log.ProfileEvent;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.data.Profile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import profiledb.ProfileDatabaseHelper;

import legacydb.LegacyDatabase;

import legacyconverter.LegacyProfileConverter;

import app.model.ProfileEntity;

import authenticator.Aaid;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {
    /**
     * Preference key whose int picks the backend: 1 means the database, while a stored value other
     * than 1 is logged as a database error and the list backend is used.
     */
    public static final String DB_INSTANCE = "DB_INSTANCE";
    public static final String DB_ENC_INSTANCE = "DB_ENC_INSTANCE";
    /**
     * Static and created lazily by whichever method first needs it, then shared by every later
     * call.
     */
    private static ProfileDatabaseHelper database = null;
    /**
     * Legacy store, opened only by the two Deprecated getters.
     */
    private static LegacyDatabase databaseDeprecated = null;
    private static ProfileManager profileManager;
    private final String PROFILE_LIST = "ProfileList";
    private final String PROFILE_SELECT = "SelectedProfile";
    /**
     * Cache of the last list read or written in the preferences backend; most list-path methods
     * overwrite it from reload first, so it is not read as the source of truth.
     */
    private List<Profile> profileList;
    /**
     * Null until setPreferences runs; save and reload both go through it.
     */
    private SafeManager safeManager = null;
    private SharedPreferences preferences;
    public String selectedSn = null;

    private ProfileManager() {
    }

    /**
     * Same decTransfer call as encrypt but with the direction flag false; reload uses it to turn
     * the stored string back into JSON.
     */
    private String decode(final String value) {
        return safeManager.decTransfer(value, IDExpertApplication.getProfileKey(), false);
    }

    /**
     * Direction flag true; save applies it to the serialized JSON before storing it.
     */
    private String encrypt(final String value) {
        return safeManager.decTransfer(value, IDExpertApplication.getProfileKey(), true);
    }

    /**
     * Pairs the JSON object at index i with the Profile at index i and lets Profile.fix patch that
     * profile from the raw object. With three stored objects, each of the three parsed profiles is
     * patched in place. Both lists come from the same string in reload, so their lengths match. A
     * JSON parse error discards everything and returns an empty list.
     */
    private ArrayList<Profile> fixList(ArrayList<Profile> profileArrayList, String json) {
        try {
            JSONArray profiles = new JSONArray(json);
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject cur = profiles.getJSONObject(i);
                Profile org = profileArrayList.get(i);
                org.fix(cur);
                profileArrayList.set(i, org);
            }
            return profileArrayList;
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Lazily creates the single instance; static synchronized, so two threads racing on the first
     * call cannot both construct one.
     */
    public static synchronized ProfileManager getInstance() {
        if (profileManager == null) {
            profileManager = new ProfileManager();
        }
        return profileManager;
    }

    /**
     * Serializes the whole list with a plain Gson, transforms it, and replaces the stored value;
     * apply writes to disk asynchronously.
     */
    private synchronized void save(List<Profile> profileList) {
        Gson gson = new Gson();
        String json = encrypt(gson.toJson(profileList));
        preferences
                .edit()
                .putString(PROFILE_LIST, json)
                .apply();
    }

    public synchronized Profile add(Profile profile) {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        // A missing key reads as 0, so only an explicitly stored 1 selects the database branch.
        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }

            ProfileEntity dbProfile = toDBProfile(profile);
            // The list is read back only to log its size; the method returns the argument it was
            // given.
            database.dao.saveProfile(dbProfile);

            // 使用 database 取出 profileList
            List<ProfileEntity> tempList = database.dao.getAll();
            int size = tempList.size();
            String message = String.format("Profile Size: %d", size);
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, message);
        } else {
            // Reached when the key exists but does not hold 1; this is logged, and the list
            // backend still handles the call.
            if (preferences.contains(DB_INSTANCE)) { // db運作異常
                AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: add");
            }
            // Reloads before appending, so the save covers what is stored now rather than a stale
            // cache; no sn check is made, so an existing sn is appended a second time.
            profileList = reload();
            profileList.add(profile);
            save(profileList);

            int size = profileList.size();
            String message = String.format("Profile Size: %d", size);
            AppLogger.getInstance().log(AppLogger.LogCategory.PROFILE, 1, message);
        }

        return profile;
    }

    public synchronized List<Profile> deleteProfile(Profile profile) {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        List<Profile> tempList;

                int version = preferences.getInt(DB_INSTANCE, 0);
                if (version == 1) {
                    if (database == null) {
                        database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
                    }
                    // 從資料庫刪除指定的Profile
                    database.dao.deleteBySn(profile.getSn());
                    // 使用 database 取出 profileList
                    List<ProfileEntity> pes = database.dao.getAll();
                    // Returns the rows left after the delete, mapped back to Profile, so the
                    // caller receives the refreshed list.
                    tempList = new ArrayList<>();
                    for (ProfileEntity pe : pes) {
                        tempList.add(toProfile(pe));
                    }

                    int size = tempList.size();
                    String message = String.format("Profile Size: %d", size);
                    AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, message);

                } else {
                    if (preferences.contains(DB_INSTANCE)) { // db運作異常
                        AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: deleteProfile");
                    }
                    // 取出 preferences 裡面的 profileList
                    profileList = reload();
                    // 遍歷 profileList 移除指定之 profile
                    for (int i = 0; i < profileList.size(); i++) {
                        Profile limp = profileList.get(i);
                        if (!profile.getSn().equals(limp.getSn())) {
                            // 非指定的 profile
                            continue;
                        }

                        // Removes only the first entry whose sn matches and stops; if nothing
                        // matches, the list is saved unchanged.
                        profileList.remove(i);
                        break;
                    }

                    save(profileList);

                    // Once the last profile is gone, both the list and the selection keys are
                    // removed, so a later reload finds no stored list and returns an empty one.
                    if (profileList.isEmpty()) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove(PROFILE_LIST);
                        editor.remove(PROFILE_SELECT);
                        editor.apply();
                    }
                    tempList = profileList;

                    int size = profileList.size();
                    String message = String.format("Profile Size: %d", size);
                    AppLogger.getInstance().log(AppLogger.LogCategory.PROFILE, 1, message);
                }

        return tempList;
    }

    public Profile getProfile(String sn) {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }

            // An unknown sn presumably gives a null row here, and toProfile turns null into null.
            ProfileEntity pe = database.dao.getBySn(sn);
            return toProfile(pe);
        } else {
            if (preferences.contains(DB_INSTANCE)) { // db運作異常
                AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: getProfile");
            }
            // 遍歷 profileList 取指定之 profile
            profileList = reload();
            for (int i = 0; i < profileList.size(); i++) {
                Profile limp = profileList.get(i);
                if (!sn.equals(limp.getSn())) {
                    // 非指定的 profile
                    continue;
                }

                return limp;
            }
        }

        // Reached only when the list backend holds no profile with this sn.
        return null;
    }

    public List<Profile> getProfileList() {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }

            List<ProfileEntity> pes = database.dao.getAll();
            List<Profile> list = new ArrayList<>();
            for (ProfileEntity pe : pes) {
                list.add(toProfile(pe));
            }

            return list;
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            AppLogger.getInstance().log(AppLogger.LogCategory.PROFILE_LIST, 1, "DB ERROR: getProfileList");
        }

        // Also replaces the cached profileList as a side effect.
        profileList = reload();
        return profileList;
    }

    public List<Profile> getProfileListDeprecated() {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && databaseDeprecated == null) {
            databaseDeprecated = new LegacyDatabase(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (databaseDeprecated == null) {
                databaseDeprecated = new LegacyDatabase(IDExpertApplication.appContext);
            }

            // Legacy rows are converted to ProfileEntity first, so the same toProfile mapping
            // serves both databases.
            List<ProfileEntity> pes = LegacyProfileConverter.convertList(databaseDeprecated.dao.getAllProfiles());
            List<Profile> list = new ArrayList<>();
            for (ProfileEntity pe : pes) {
                list.add(toProfile(pe));
            }

            return list;
        }

        // Unlike the other methods, this fallback records the error through Crashlytics instead of
        // AppLogger.
        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("DB ERROR: getProfileList"));
        }

        profileList = reload();
        return profileList;
    }

    public int getProfileListSize() {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }

            List<ProfileEntity> list = database.dao.getAll();
            return list.size();
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: getProfileListSize");
        }

        // Delegates to getProfileList, which checks the version again; when the key is present but
        // not 1, a second error is logged there before the list is reloaded.
        return getProfileList().size();
    }

    public Profile getSelectProfile() {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        // The database branch returns the DAO's selected row as a Profile; a null row gives null
        // through toProfile.
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }
            // 從 db 取出目前選取的 profile
            return toProfile(database.dao.getSelected());
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: getSelectProfile");
        }

        profileList = reload();
        // In the list backend, Profile.isSelected decides selection against the preferences, and
        // the first profile that matches is returned.
        for (Profile profile : profileList) {
            if (profile.isSelected(preferences)) {
                return profile;
            }
        }

        // With no selected match, the first stored profile is the default; for example, three
        // unselected profiles return the first, and an empty list returns null.
        if (!profileList.isEmpty() && profileList.get(0) != null) {
            return profileList.get(0);
        }

        return null;
    }

    public Profile getSelectProfileDeprecated() {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && databaseDeprecated == null) {
            databaseDeprecated = new LegacyDatabase(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (databaseDeprecated == null) {
                databaseDeprecated = new LegacyDatabase(IDExpertApplication.appContext);
            }
            // 從 db 取出目前選取的 profile
            return toProfile(LegacyProfileConverter.convertSelected(databaseDeprecated.dao.getSelectedProfile()));
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("DB ERROR: getSelectProfile"));
        }

        // Same list fallback as getSelectProfile: first selected match, otherwise the first entry,
        // otherwise null.
        profileList = reload();
        for (Profile profile : profileList) {
            if (profile.isSelected(preferences)) {
                return profile;
            }
        }

        if (!profileList.isEmpty() && profileList.get(0) != null) {
            return profileList.get(0);
        }

        return null;
    }

    /**
     * Order follows getProfileList, so it matches whichever backend is active.
     */
    public List<String> getSnList() {
        List<String> list = new ArrayList<>();
        List<Profile> profiles = getProfileList();
        for (Profile profile : profiles) {
            list.add(profile.getSn());
        }

        return list;
    }

    public boolean isDuplicate(Profile profile) {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }

            // The database branch treats a profile as a duplicate on sn alone.
            return database.dao.getBySn(profile.getSn()) != null;
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: isDuplicate");
        }

        profileList = reload();
        for (int i = 0; i < profileList.size(); i++) {
            Profile limp = profileList.get(i);
            // The list branch compares with Profile.equals rather than by sn.
            if (profile.equals(limp)) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<Profile> reload() {
        // No stored string means nothing was saved or deleteProfile cleared the list; the cache is
        // reset and a separate empty list is returned.
        String cur = preferences.getString(PROFILE_LIST, null);
        if(cur == null){
            profileList = new ArrayList<>();
            return new ArrayList<>();
        }

        // The decoded JSON is parsed into ArrayList<Profile>; TypeToken keeps the element type,
        // which erasure would otherwise lose.
        String json = decode(cur);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Profile>>() {
        }.getType();
        ArrayList<Profile> profiles = gson.fromJson(json, type);
        // An empty array is returned as is, which also keeps the get(0) check below from throwing.
        if (profiles.size() == 0) {
            return profiles;
        }


        // Only the first profile's pushKey is checked; when it is null, every entry goes through
        // fixList to be patched from the raw JSON.
        if (profiles.get(0).getPushKey() == null) {
            return fixList(profiles, json);
        }
        return profiles;

    }

    /**
     * Binds the default shared preferences and builds the SafeManager over them; calling it again
     * replaces both.
     */
    public void setPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        safeManager = new SafeManager(preferences);
    }

    /**
     * Writes the selection to the database DAO whatever DB_INSTANCE holds; the list backend is not
     * touched.
     */
    public synchronized void setSelectProfile(String sn) {
        if (database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        database.dao.selectProfile(sn);
    }

    /**
     * An existing row with the same sn supplies the registerTime, index and selectProfile values. This way an
     * update targets that row and keeps its order and selection. Booleans are stored as 1 or 0.
     */
    public ProfileEntity toDBProfile(Profile profile) {
        if (profile == null) {
            return null;
        }

        if (database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        ProfileEntity dbProfile = new ProfileEntity();
        // The lookup runs before any field is copied, so a new sn leaves registerTime, index and
        // selectProfile at ProfileEntity's defaults.
        ProfileEntity orgProfile = database.dao.getBySn(profile.getSn());
        if (orgProfile != null) {
            dbProfile.registerTime = orgProfile.registerTime;
        }

        dbProfile.sn = profile.getSn();
        dbProfile.ik = profile.getIk();
        dbProfile.account = profile.getAccount();
        dbProfile.registerId = profile.getRegisterId();
        dbProfile.pushKey = profile.getPushKey();
        dbProfile.checkSum = profile.getChecksum();
        dbProfile.mobileType = profile.getMobileType();
        dbProfile.deviceId = profile.getDeviceId();
        dbProfile.fidoMode = profile.getFidoMode();
        if (orgProfile != null) {
            dbProfile.index = orgProfile.index;
        }
        dbProfile.fullName = profile.getFullName();
        dbProfile.enablePush = profile.isEnablePush() ? 1 : 0;
        dbProfile.sandEnablePush = profile.isSandEnablePush() ? 1 : 0;
        dbProfile.url = profile.getUrl();
        dbProfile.pushId = profile.getPushId();
        dbProfile.pgUrl = profile.getPgUrl();
        dbProfile.fidoHost = profile.getFidoHost();
        dbProfile.fidoName = profile.getFidoName();
        dbProfile.fidoToken = profile.isFidoToken() ? 1 : 0;
        if (orgProfile != null) {
            dbProfile.selectProfile = orgProfile.selectProfile;
        }
        dbProfile.ideHost = profile.getIdeHost();
        dbProfile.fidoAllowWeakType = profile.isFidoAllowWeakType() ? 1 : 0;
        dbProfile.resetDate = (int) profile.getResetDate();
        dbProfile.enableOtpProtection = profile.getEnableOtpProtection();
        dbProfile.enableVerifyProtection = profile.getEnableVerifyProtection();
        dbProfile.verificationState = profile.getVerificationState();
        dbProfile.verificationCode = profile.getVerificationCode();
        // A null aaid leaves the column at its default instead of storing a value.
        if (profile.getAaid() != null) {
            dbProfile.aaid = profile.getAaid().getValue();
        }

        return dbProfile;
    }

    /**
     * Null in gives null out. Only a stored value of exactly 1 maps to true. index and
     * selectProfile are not carried into Profile.
     */
    public Profile toProfile(ProfileEntity entity) {
        if (entity == null) {
            return null;
        }

        Profile profile = new Profile();
        profile.setSn(entity.sn);
        profile.setIk(entity.ik);
        profile.setAccount(entity.account);
        profile.setRegisterId(entity.registerId);
        profile.setPushKey(entity.pushKey);
        profile.setChecksum(entity.checkSum);
        profile.setDeviceId(entity.deviceId);
        profile.setFidoMode(entity.fidoMode);
        profile.setFullName(entity.fullName);
        profile.setEnablePush(entity.enablePush == 1);
        profile.setSandEnablePush(entity.sandEnablePush == 1);
        profile.setUrl(entity.url);
        profile.setPushId(entity.pushId);
        profile.setPgUrl(entity.pgUrl);
        profile.setFidoHost(entity.fidoHost);
        profile.setFidoName(entity.fidoName);
        profile.setFidoToken(entity.fidoToken == 1);
        profile.setIdeHost(entity.ideHost);
        profile.setFidoAllowWeakType(entity.fidoAllowWeakType == 1);
        profile.setResetDate(entity.resetDate);
        profile.setEnableOtpProtection(entity.enableOtpProtection);
        profile.setEnableVerifyProtection(entity.enableVerifyProtection);
        profile.setVerificationState(entity.verificationState);
        profile.setVerificationCode(entity.verificationCode);
        // Parses only a stored value, so a null column leaves the Profile's aaid unset.
        if (entity.aaid != null) {
            profile.setAaid(Aaid.parse(entity.aaid));
        }

        return profile;
    }

    public synchronized ProfileEvent updateProfile(Profile profile) {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }
            ProfileEntity dbProfile = toDBProfile(profile);
            database.dao.updateProfile(dbProfile);
            return ProfileEvent.UPDATE_PROFILE;
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: updateProfile");
        }

        profileList = reload();
        for (int i = 0; i < profileList.size(); i++) {
            Profile limp = profileList.get(i);
            if (!profile.getSn().equals(limp.getSn())) {
                // 非指定的 profile
                continue;
            }

            // Replaces the whole entry, so every field now comes from the caller's object.
            profileList.set(i, profile);
            break;
        }

        save(profileList);
        // In the list branch an unknown sn leaves the list unchanged, yet it is still saved and
        // UPDATE_PROFILE is returned.
        return ProfileEvent.UPDATE_PROFILE;
    }

    /**
     * In the DB branch, index becomes the 1-based list position as text, so the third profile
     * gets "3". A selected row must already exist, because getSelected() is dereferenced.
     */
    public synchronized void updateProfileList(List<Profile> profileList) {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }
            List<ProfileEntity> pes = new ArrayList<>();
            int count = 0;
            String sn = database.dao.getSelected().sn;
            for (Profile p : profileList) {
                ProfileEntity pe = toDBProfile(p);
                pe.index = String.valueOf(++count);
                // Only the previously selected sn is forced to 1; other rows keep the
                // selectProfile that toDBProfile copied from their existing rows.
                if (pe.sn.equals(sn)) {
                    pe.selectProfile = 1;
                }

                pes.add(pe);
            }

            // Every mapped row is written in a single saveProfiles call after the loop.
            database.dao.saveProfiles(pes);
            return;
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: updateProfileList");
        }

        // The caller's list object itself becomes the cache, not a copy.
        this.profileList = profileList;
        save(profileList);
    }

    public synchronized ProfileEvent updateProfilePushId(String sn, String newPushId) {
        // 先檢查當前的資料庫版本是新或舊，再決定接下來的所有操作對象
        if (!preferences.contains(DB_INSTANCE) && database == null) {
            database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
        }

        int version = preferences.getInt(DB_INSTANCE, 0);
        if (version == 1) {
            if (database == null) {
                database = new ProfileDatabaseHelper(IDExpertApplication.appContext);
            }
            ProfileEntity dbProfile = database.dao.getBySn(sn);
            // An unknown sn changes nothing in the database branch, but UPDATE_PROFILE_PUSH_ID is
            // still returned.
            if (dbProfile != null) {
                dbProfile.pushId = newPushId;
                database.dao.updateProfile(dbProfile);
            }

            return ProfileEvent.UPDATE_PROFILE_PUSH_ID;
        }

        if (preferences.contains(DB_INSTANCE)) { // db運作異常
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: updateProfilePushId");
        }

        profileList = reload();
        for (int i = 0; i < profileList.size(); i++) {
            Profile limp = profileList.get(i);
            if (!sn.equals(limp.getSn())) {
                // 非指定的 profile
                continue;
            }

            // Only pushId changes; the rest of the profile is saved as it was reloaded.
            limp.setPushId(newPushId);
            profileList.set(i, limp);
            break;
        }

        save(profileList);
        return ProfileEvent.UPDATE_PROFILE_PUSH_ID;
    }
}
