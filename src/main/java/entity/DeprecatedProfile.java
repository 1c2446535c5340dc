package entity;

/**
 * One row of the Profile table of the deprecated database (CGIDExpertApp.db, schema version 3).
 * Each field is one column, read and bound by ProfileDaoImpl. ik and pushKey hold the values
 * encrypted with the profile key.
 */
public class DeprecatedProfile {
    public String registerTime;
    public String sn;
    public String ik;
    public String account;
    public String registerId;
    public String pushKey;
    public String checkSum;
    public int mobileType;
    public String deviceId;
    public int fidoMode;
    // 1-based list position as text
    public String index;
    public String fullName;
    public int enablePush;
    public int sandEnablePush;
    public String url;
    public String pushId;
    public String pgUrl;
    public String fidoHost;
    public String fidoName;
    public int fidoToken;
    public int selectProfile;
    public String ideHost;
    public int fidoAllowWeakType;
    public int enableOtpProtection;
    public int enableVerifyProtection;
    public int verificationState;
    public String verificationCode;

    public DeprecatedProfile() {
    }
}
