package app.model;

/**
 * One row of the Profile table of the profile database (profiledb.ProfileDatabase). Each field is
 * one column, read and bound by app.profile.ProfileDao. ik and pushKey are kept as the Profile
 * holds them.
 */
public class ProfileEntity {
    // Creation time in milliseconds, as text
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
    // 1 for the selected profile, 0 for the others
    public int selectProfile;
    public String ideHost;
    public int fidoAllowWeakType;
    public int enableOtpProtection;
    public int enableVerifyProtection;
    public int verificationState;
    public String verificationCode;
    // Aaid value of the FIDO authenticator, e.g. "0076#0001"
    public String aaid;
    // Epoch seconds; see Profile.getResetDate
    public int resetDate;

    public ProfileEntity() {
    }
}
