/*
 * Holds one token profile's data (server URL, account, serial, keys, push and FIDO settings) and
 * tracks which profile is currently selected. It can be built from enrolment JSON, from a
 * serial/key/account triple, or from a stored JSON record whose one-letter keys are mapped by fix.
 * When the preference DB_INSTANCE equals 1, selection is delegated to ProfileManager. Otherwise
 * the selected serial is cached in ProfileManager.selectedSn and written, encrypted through
 * SafeManager, under SelectedProfile. getParams builds the form-encoded request body. It picks the
 * push-id upload or the register action by whether a checksum is present, and attaches device
 * details drawn from Build and several settings keys.
 */
package com.miterio.idexpert_c.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SafeManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;
import app.log.ProfileEvent;
import authenticator.Aaid;

public class Profile implements Serializable {
    private static final String TAG = "Profile";
    private String url;
    private String account;
    private String sn;
    private String registerId;
    private String ik;
    private String uuid;
    private String action;
    private String deviceId;
    private String pushId;
    /**
     * Always 3; getParams writes the literal "mobileType=3" rather than reading this field, so a
     * change here must be mirrored there.
     */
    private final int mobileType = 3;
    private String pushKey;
    private String fullName;
    private String pgId;
    private String pgUrl;
    private String serverSeed;
    private String checksum;
    /**
     * Push counts as enabled only when both this and sandEnablePush are true, as isEnablePush
     * combines them.
     */
    private boolean enablePush;
    private boolean sandEnablePush;
    /**
     * Stays 0 unless fix finds key "z".
     */
    private long resetDate = 0;
    //fido
    private  final String FIDO_HOST = "fidoUrl";
    /**
     * Key names looked up by the JSONObject constructor, alongside the constants below; toString
     * prints these names as literal text.
     */
    private  final String FIDO_MODE = "fidoMode";
    private  final String IDE_HOST = "ideHost";
    /**
     * Both are set only when the enrolment JSON carries fidoUrl; fidoName is then derived from sn
     * in the constructor.
     */
    private  String fidoHost ;
    private  String fidoName;
    private boolean isFidoToken = false;
    private String ideHost;
    /**
     * Key name and value for the OTP-protection flag; the value stays 0 when the JSON omits the
     * key.
     */
    private String ENABLE_OTP_PROTECTION ="enableOtpProtection";
    private int enableOtpProtection = 0;
    private  String ENABLE_VERITYPROTECTION ="enableVerifyProtection";
    private int enableVerifyProtection = 0;

    /**
     * -1 means no FIDO mode was supplied, and hasFidoData treats it as absent even if a host is
     * set.
     */
    private int fidoMode = -1;
    private boolean isFidoAllowWeakType = false;

    /**
     * Never filled by either JSON path; it is null until setAaid is called.
     */
    private Aaid aaid = null;
    private int verificationState; //驗證狀態
    private String verificationCode;//驗證碼


    /**
     * Preference key under which setSelected stores the encrypted serial of the selected profile.
     */
    private final String PROFILE_SELECT = "SelectedProfile";
    private final String URL = "url";
    private final String SN = "sn";
    private final String ACCOUNT = "account";
    private final String REGISTER_ID = "registerId";
    private final String IK = "ik";
    private final String PGID = "PGID";
    private final String PGURL = "PGURL";
    private final String SERVER_SEED = "ServerSeed";
    private final String CHECK_SUM = "checkSum";


    public int getMobileType() {
        return mobileType;
    }

    public Profile() {

    }

    /**
     * True only when pgUrl is non-null and non-empty; an empty string counts the same as null.
     */
    public boolean canUseManual() {
        return getPgUrl() != null && getPgUrl().length() > 0;
    }

    /**
     * Both constructors call this, so each new profile starts with a fresh random UUID; fix may
     * later overwrite it from key "o".
     */
    public void createUUID() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Copies one-letter keys onto fields, each optional, so absent keys leave the current values
     * untouched. For example {"j":"h","k":"alice"} changes only url and account. A value of the
     * wrong type makes getString or getBoolean throw JSONException, leaving fields assigned before
     * it already changed. pgId, serverSeed and the FIDO and protection fields are not mapped here.
     */
    public void fix(JSONObject dataJson) throws JSONException {
        if (dataJson.has("A")) {
            enablePush = dataJson.getBoolean("A");
        }
        if (dataJson.has("B")) {
            sandEnablePush = dataJson.getBoolean("B");
        }
        if (dataJson.has("j")) {
            url = dataJson.getString("j");
        }
        if (dataJson.has("k")) {
            account = dataJson.getString("k");
        }
        if (dataJson.has("l")) {
            sn = dataJson.getString("l");
        }
        if (dataJson.has("m")) {
            registerId = dataJson.getString("m");
        }
        if (dataJson.has("n")) {
            ik = dataJson.getString("n");
        }
        if (dataJson.has("o")) {
            uuid = dataJson.getString("o");
        }
        if (dataJson.has("q")) {
            deviceId = dataJson.getString("q");
        }
        if (dataJson.has("r")) {
            pushId = dataJson.getString("r");
        }
        if (dataJson.has("t")) {
            pushKey = dataJson.getString("t");
        }
        if (dataJson.has("u")) {
            fullName = dataJson.getString("u");
        }
        if (dataJson.has("y")) {
            checksum = dataJson.getString("y");
        }
        if (dataJson.has("w")) {
            pgUrl = dataJson.getString("w");
        }
        if (dataJson.has("z")) {
            resetDate = dataJson.getInt("z");
        }

    }

    /**
     * uuid is generated before any key is read, and every key is optional, so unread fields keep
     * their defaults (null strings, fidoMode -1, protection flags 0).
     */
    public Profile(JSONObject profileJson) throws JSONException {
        createUUID();
        if (profileJson.has(URL)) {
            url = profileJson.getString(URL);
        }
        if (profileJson.has(ACCOUNT)) {
            account = profileJson.getString(ACCOUNT);
        }
        if (profileJson.has(SN)) {
            sn = profileJson.getString(SN);
        }
        if (profileJson.has(REGISTER_ID)) {
            registerId = profileJson.getString(REGISTER_ID);
        }
        if (profileJson.has(IK)) {
            ik = profileJson.getString(IK);
        }
        if (profileJson.has(CHECK_SUM)) {
            checksum = profileJson.getString(CHECK_SUM);
        }
        if (profileJson.has(PGURL)) {
            pgUrl = profileJson.getString(PGURL);
        }
        if (profileJson.has(PGID)) {
            pgId = profileJson.getString(PGID);
        }
        if (profileJson.has(SERVER_SEED)) {
            serverSeed = profileJson.getString(SERVER_SEED);
        }
        if (profileJson.has(FIDO_HOST)) {
            fidoHost = profileJson.getString(FIDO_HOST);
            // Relies on sn having been read above; with sn "AB123" the name becomes "AB123#000",
            // and with no sn key it becomes "null#000".
            fidoName = sn + "#000";
        }
        if (profileJson.has(FIDO_MODE)) {
            fidoMode = profileJson.getInt(FIDO_MODE);
        }
        if (profileJson.has(IDE_HOST)) {
            ideHost = profileJson.getString(IDE_HOST);
        }
        if (profileJson.has(ENABLE_OTP_PROTECTION)) {
            enableOtpProtection = profileJson.getInt(ENABLE_OTP_PROTECTION);
        }
        if (profileJson.has(ENABLE_VERITYPROTECTION)) {
            enableVerifyProtection = profileJson.getInt(ENABLE_VERITYPROTECTION);
        }



    }

    /**
     * url and registerId start as empty strings rather than null, so valueEmpty's url check sees
     * length 0; the display name defaults to the account.
     */
    public Profile(String sn, String ik, String account) {
        this.ik = ik;
        createUUID();
        this.account = account;
        this.fullName = account;
        this.sn = sn;
        url = "";
        registerId = "";
    }

    /**
     * Prints the FIDO key-name constants as text and leaves out the protection flags, aaid,
     * resetDate and the verification fields.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "url='" + url + '\'' +
                ", account='" + account + '\'' +
                ", sn='" + sn + '\'' +
                ", registerId='" + registerId + '\'' +
                ", ik='" + ik + '\'' +
                ", uuid='" + uuid + '\'' +
                ", action='" + action + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", pushId='" + pushId + '\'' +
                ", mobileType=" + mobileType +
                ", pushKey='" + pushKey + '\'' +
                ", fullName='" + fullName + '\'' +
                ", pgId='" + pgId + '\'' +
                ", pgUrl='" + pgUrl + '\'' +
                ", serverSeed='" + serverSeed + '\'' +
                ", checksum='" + checksum + '\'' +
                ", enablePush=" + enablePush +
                ", sandEnablePush=" + sandEnablePush +
                ", FIDO_HOST=" + FIDO_HOST +
                ", FIDO_MODE=" + FIDO_MODE +
                ", IDE_HOST=" + IDE_HOST +
                ", fidoHost=" + fidoHost +
                ", fidoName=" + fidoName +
                ", isFidoToken=" + isFidoToken +
                ", ideHost=" + ideHost +
                ", fidoMode=" + fidoMode +

                '}';
    }

    /**
     * Two profiles are equal when their full serials match or their shortened serials match. So
     * "ABCDE12345FGHIJ" and "ABCDE99999FGHIJ" compare equal, as both shorten to "ABCDE-FGHIJ". A
     * null argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        String sn;
        String shortSn;

        if (obj == null) {
            return false;
        }
        Profile profile = (Profile) obj;
        sn = profile.getSn();
        shortSn = profile.getShortSn();
        if (this.sn.equals(sn) || getShortSn().equals(shortSn)) {
            isEqual = true;
        }
        return isEqual;
    }

    public Profile getSelectedProfile(SharedPreferences preferences) {
        Profile result = null;
        boolean instanceDB;
        String encodeProfile;
        SafeManager safeManager;
        String profileSn;
        Gson gson;
        Profile oldProfile;

        // With the flag at 1, ProfileManager owns the selection and the preference value is never
        // read.
        instanceDB = preferences.getInt("DB_INSTANCE", 0) == 1;
        if (instanceDB) {
            return ProfileManager.getInstance().getSelectProfile();
        }
        // The flag present with any other value is logged as a DB error, then the method falls
        // back to the preference store.
        if (preferences.contains("DB_INSTANCE")) {
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: getSelectedProfile");
        }

        // A missing key yields null; otherwise the text is decrypted and parsed by Gson into a
        // whole Profile.
        encodeProfile = preferences.getString(PROFILE_SELECT, null);
        if (encodeProfile != null) {
            safeManager = new SafeManager(preferences);
            profileSn = this.decode(safeManager, encodeProfile);
            gson = new Gson();
            try {
                oldProfile = gson.fromJson(profileSn, com.miterio.idexpert_c.model.data.Profile.class);
                // Gson ignores JSON names that match no field, so a record written with one-letter
                // keys parses with pushKey still null; fix then rereads the same text through
                // JSONObject to fill the fields.
                if (oldProfile != null && oldProfile.pushKey == null) {
                    result = this.fixProfile(profileSn, oldProfile);
                } else {
                    result = oldProfile;
                }
            } catch (JsonSyntaxException e) {
                // 資料格式錯誤時回傳 null
            }
        }
        return result;
    }

    /**
     * A JSON parse failure is only printed, and the profile is returned with whatever Gson had
     * already set.
     */
    private Profile fixProfile(String sn, Profile profile) {
        try {
            profile.fix(new JSONObject(sn));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profile;
    }

    /**
     * Uses the application profile key with the direction flag false; encrypt passes the same key
     * with true.
     */
    private String decode(SafeManager safeManager, String value) {
        return safeManager.decTransfer(value, IDExpertApplication.getProfileKey(), false);
    }

    /**
     * Form-encodes a value as UTF-8, for example "A B,C" becomes "A+B%2CC". If the charset is
     * rejected, the raw value is logged and returned unchanged.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 3, e.toString());
            return value;
        }
    }


    /**
     * Both branches return SELECT_PROFILE, so the result is never null.
     */
    public ProfileEvent setSelected(SharedPreferences preferences) {
        ProfileEvent result = null;
        boolean instanceDB;
        SafeManager safeManager;
        String profile;

        instanceDB = preferences.getInt("DB_INSTANCE", 0) == 1;
        if (instanceDB) {
            ProfileManager.getInstance().setSelectProfile(this.sn);
            result = ProfileEvent.SELECT_PROFILE;
        } else {
            if (preferences.contains("DB_INSTANCE")) {
                AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: setSelected");
            }

            // The in-memory serial is set before persisting, so getSelectedSn returns it at once
            // without decrypting. apply() writes the preference asynchronously.
            ProfileManager.getInstance().selectedSn = this.sn;
            safeManager = new SafeManager(preferences);
            profile = this.encrypt(safeManager, this.sn);
            preferences.edit().putString(PROFILE_SELECT, profile).apply();
            result = ProfileEvent.SELECT_PROFILE;
        }
        return result;
    }

    private String encrypt(SafeManager safeManager, String value) {
        return safeManager.decTransfer(value, IDExpertApplication.getProfileKey(), true);
    }


    /**
     * Resolves the selected serial in this order: the DB manager when the flag is 1, the cached
     * selectedSn, then the decrypted preference value. With nothing stored, it uses the serial of
     * the first entry in the profile list; a null or empty list gives null.
     */
    public String getSelectedSn(SharedPreferences preferences) {
        String profileSn = null;
        Profile profile;
        boolean instanceDB;
        String encodeProfile;
        SafeManager safeManager;
        List<Profile> profileList;

        instanceDB = preferences.getInt("DB_INSTANCE", 0) == 1;
        if (instanceDB) {
            profile = ProfileManager.getInstance().getSelectProfile();
            return profile != null ? profile.getSn() : null;
        }
        if (preferences.contains("DB_INSTANCE")) {
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, "DB ERROR: getSelectedSn");
        }

        if (ProfileManager.getInstance().selectedSn != null) {
            return ProfileManager.getInstance().selectedSn;
        }
        encodeProfile = preferences.getString(PROFILE_SELECT, null);
        if (encodeProfile == null) {
            profileList = ProfileManager.getInstance().getProfileList();
            if (profileList != null && profileList.isEmpty() == false) {
                profile = profileList.get(0);
                if (profile != null)
                    profileSn = profile.getSn();
            }
            return profileSn;
        }
        safeManager = new SafeManager(preferences);
        profileSn = decode(safeManager, encodeProfile);
        return profileSn;
    }

    /**
     * True when any of url, sn, ik or account is an empty string; all four must be non-null, since
     * length() is called on each.
     */
    public Boolean valueEmpty() {
        return url.length() == 0 || sn.length() == 0 || ik.length() == 0 || account.length() == 0;
    }

    /**
     * @param location         定位
     * @param error            錯誤訊息
     * @param context          取得字串資源與裝置名稱用
     * @return 發送用的參數字串
     */
    public String getParams(Location location, String error, Context context) {
        // account, pushId, sn, registerId and deviceId are concatenated as they are; only
        // deviceName, fidoErrorMsg and record pass through encodeParam.
        String params = "";
        String lat = "";
        String lon = "";
        String fidoError = "";
        byte[] hmacValue;
        String challenge = "";

        /*
         * 1. 有 checksum: action=offlineUploadPushId
         *    參數 account, pushId, motpSn, mobileType=3, deviceName, lat, lon, fidoErrorMsg, record
         * 2. 沒有 checksum: action=UserRegister
         *    參數 account, registerId, deviceId, pushId, mobileType=3, motpSn, deviceName, lat, lon, fidoErrorMsg
         * lat 和 lon 取自傳入的 Location，沒有定位時為 0
         */
        if (hasChecksum()) { //offlineUploadPushId
            params = "action=" + "offlineUploadPushId" + "&" +
                    "account=" + this.account + "&" +
                    "pushId=" + this.pushId + "&" +
                    "motpSn=" + this.sn + "&" +
                    "mobileType=3&" +
                    "deviceName=" + encodeParam(this.getDeviceInfo(context));
            // A null location sends lat=0 and lon=0 rather than omitting the fields.
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
            } else {
                lat = "0";
                lon = "0";
            }
            params += ("&lat=" + lat + "&lon=" + lon);
            // A null error becomes an empty fidoErrorMsg value, so the parameter is always
            // present.
            if (null != error) {
                fidoError = error;
            }
            params += "&fidoErrorMsg=" + encodeParam(fidoError);

            //產生record
            challenge = context.getString(R.string.H3) + "I9gb6TTHZXjV2TSu";
            // The string built from resource H3 plus the fixed suffix is the HMAC key and the
            // serial is the message. The 32-byte digest is Base64-encoded without line breaks and
            // then URL-encoded, because Base64 output may contain +, / and =.
            hmacValue = com.miterio.idexpert_c.model.data.Profile.hmacSHA256(challenge, this.sn);
            if (null != hmacValue) {
                challenge = Base64.encodeToString(hmacValue, Base64.NO_WRAP);
                challenge = encodeParam(challenge);
            } else {
                // When the HMAC fails, the record parameter is still sent, but empty.
                challenge = "";
            }
            params += "&record=" + challenge;
            return params;
        } else {  //UserRegister
            // The register branch sends registerId and deviceId in place of the record signature.
            params = "action=" + "UserRegister" + "&" +
                    "account=" + this.account + "&" +
                    "registerId=" + this.registerId + "&" +
                    "deviceId=" + this.deviceId + "&" +
                    "pushId=" + this.pushId + "&" +
                    "mobileType=3&" +
                    "motpSn=" + this.sn + "&" +
                    "deviceName=" + encodeParam(this.getDeviceInfo(context));
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
            } else {
                lat = "0";
                lon = "0";
            }
            params += ("&lat=" + lat + "&lon=" + lon);
            if (null != error) {
                fidoError = error;
            }
            params += "&fidoErrorMsg=" + encodeParam(fidoError);

        }
        return params;
    }

    /**
     * @return Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, device name
     */
    public String getDeviceInfo(Context context) {
        String deviceInfo = Build.BRAND + "," +
                Build.MODEL + "," +
                Build.VERSION.RELEASE + getDeviceName(context);
        return deviceInfo;
    }

    /**
     * @return 藍芽名稱或是設備名稱，前面加上逗號；都取不到時為空字串
     */
    public String getDeviceName(Context context) {
        // Tries five settings sources in a fixed order and returns the first non-null one with a
        // leading comma. An empty but non-null value still wins and yields just ",". Any exception
        // is logged at debug level and the empty string is returned.
        String deviceName = "";
        String name = null;
        try {
            // 取得裝置名稱
            // 避免取得到空
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (null != name) {
                deviceName = "," + name;
                return deviceName;
            }
            name = Settings.System.getString(context.getContentResolver(), "bluetooth_name");
            if (null != name) {
                deviceName = "," + name;
                return deviceName;
            }
            name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            if (null != name) {
                deviceName = "," + name;
                return deviceName;
            }
            name = Settings.System.getString(context.getContentResolver(), "device_name");
            if (null != name) {
                deviceName = "," + name;
                return deviceName;
            }
            name = Settings.Secure.getString(context.getContentResolver(), "lock_screen_owner_info");
            if (null != name) {
                deviceName = "," + name;
                return deviceName;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return deviceName;
    }


    /**
     * FIDO data counts as present only when fidoHost is non-empty and fidoMode is not -1; either
     * missing gives false.
     */
    public boolean hasFidoData() {
        if (null == this.fidoHost || this.fidoHost.length() <= 0 || this.fidoMode == -1) {
            return false;
        } else {
            return true;
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getIk() {
        return ik;
    }

    public void setIk(String ik) {
        this.ik = ik;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPgId() {
        return pgId;
    }

    public void setPgId(String pgId) {
        this.pgId = pgId;
    }

    public String getPgUrl() {
        return pgUrl;
    }

    public void setPgUrl(String pgUrl) {
        this.pgUrl = pgUrl;
    }

    public String getServerSeed() {
        return serverSeed;
    }

    public void setServerSeed(String serverSeed) {
        this.serverSeed = serverSeed;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Decides which action getParams builds: offlineUploadPushId when true, UserRegister when
     * false or empty.
     */
    public boolean hasChecksum() {
        if (null == this.checksum || this.checksum.length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the AND of both flags, whereas isSandEnablePush below reports the second flag alone.
     */
    public boolean isEnablePush() {
        return enablePush && sandEnablePush;
    }

    public void setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
    }

    public boolean isSandEnablePush() {
        return sandEnablePush;
    }

    public void setSandEnablePush(boolean sandEnablePush) {
        this.sandEnablePush = sandEnablePush;
    }

    /**
     * Serials shorter than 10 characters are returned unchanged. Longer ones keep the first and
     * last five around a hyphen, e.g. "1234567890AB" becomes "12345-890AB" and "ABCDEFGHIJ"
     * becomes "ABCDE-FGHIJ". equals relies on this form.
     */
    public String getShortSn() {
        String head;
        String tail;
        String result;

        if (this.sn.length() < 10) {
            result = this.sn;
        } else {
            head = this.sn.substring(0, 5);
            tail = this.sn.substring(this.sn.length() - 5);
            result = head + "-" + tail;
        }
        return result;
    }
    /**
     * Compares against the full selected profile first and falls back to the selected serial only
     * when no profile could be loaded or parsed.
     */
    public boolean isSelected(SharedPreferences preferences) {
        boolean result = false;
        Profile profile;
        String profileSn;

        profile = this.getSelectedProfile(preferences);
        if (profile != null) {
            result = this.sn.equals(profile.getSn());
        } else {
            profileSn = this.getSelectedSn(preferences);
            if (profileSn != null) {
                result = this.sn.equals(profileSn);
            }
        }
        return result;
    }

    /**
     * The key and message are taken as UTF-8 bytes and the 32-byte digest is returned. Any failure
     * is logged, reported to Crashlytics, and yields null, which callers must check.
     */
    public static byte[] hmacSHA256(String key, String value) {
        try {
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key =
                    new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            sha256HMAC.init(secret_key);
            return sha256HMAC.doFinal(value.getBytes("UTF-8"));
        } catch (Exception e) {
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 3, e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Defaults to false and is set only through setFidoToken; neither JSON path reads it.
     */
    public boolean isFidoToken() {
        return isFidoToken;
    }

    public void setFidoToken(boolean fidoToken) {
        isFidoToken = fidoToken;
    }

    public String getFidoHost() {
        return fidoHost;
    }

    public void setFidoHost(String fidoHost) {
        this.fidoHost = fidoHost;
    }

    public String getFidoName() {
        return fidoName;
    }

    public void setFidoName(String fidoName) {
        this.fidoName = fidoName;
    }

    public String getIdeHost() {
        return ideHost;
    }

    public void setIdeHost(String ideHost) {
        this.ideHost = ideHost;
    }

    public int getFidoMode() {
        return fidoMode;
    }

    public void setFidoMode(int fidoMode) {
        this.fidoMode = fidoMode;
    }

    public int getEnableOtpProtection() {
        return enableOtpProtection;
    }

    public void setEnableOtpProtection(int enableOtpProtection) {
        this.enableOtpProtection = enableOtpProtection;
    }

    public int getEnableVerifyProtection() {
        return enableVerifyProtection;
    }

    public void setEnableVerifyProtection(int enableVerifyProtection) {
        this.enableVerifyProtection = enableVerifyProtection;
    }

    /**
     * Defaults to false; only the setter changes it.
     */
    public boolean isFidoAllowWeakType() {
        return isFidoAllowWeakType;
    }

    public void setFidoAllowWeakType(boolean fidoAllowWeakType) {
        isFidoAllowWeakType = fidoAllowWeakType;
    }

    public Aaid getAaid() {
        return aaid;
    }

    public void setAaid(Aaid aaid) {
        this.aaid = aaid;
    }

    /**
     * Holds the value fix reads from key "z", otherwise 0.
     */
    public long getResetDate() {
        return resetDate;
    }

    public void setResetDate(long resetDate) {
        this.resetDate = resetDate;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Defaults to 0 until set; no JSON path fills this or the verification code.
     */
    public int getVerificationState() {
        return verificationState;
    }

    public void setVerificationState(int verificationState) {
        this.verificationState = verificationState;
    }
}
