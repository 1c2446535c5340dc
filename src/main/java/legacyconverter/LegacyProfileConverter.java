/*
 * Copies each DeprecatedProfile field into a new ProfileEntity one to one, except ik and pushKey,
 * which go through SafeManager.decTransfer with the application's profile key. convertList maps
 * the list through convertSelected in order; a null list gives null, and a null element gives a
 * null entry.
 */
package legacyconverter;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.manager.SafeManager;

import java.util.ArrayList;
import java.util.List;

import app.model.ProfileEntity;
import entity.DeprecatedProfile;

/**
 * Turns rows of the deprecated database into ProfileEntity. The deprecated rows hold ik and
 * pushKey encrypted with the profile key; they are decrypted here, since ProfileEntity holds them
 * as the Profile does. aaid and resetDate did not exist there and stay unset.
 */
public final class LegacyProfileConverter {
    private LegacyProfileConverter() {
    }

    public static List<ProfileEntity> convertList(List<DeprecatedProfile> profiles) {
        if (profiles == null) {
            return null;
        }
        List<ProfileEntity> list = new ArrayList<>();
        for (DeprecatedProfile profile : profiles) {
            list.add(convertSelected(profile));
        }
        return list;
    }

    public static ProfileEntity convertSelected(DeprecatedProfile profile) {
        if (profile == null) {
            return null;
        }
        // A new SafeManager over the default shared preferences is built per profile from
        // IDExpertApplication.appContext, so the application must have set it before any
        // conversion.
        SafeManager safeManager = new SafeManager(PreferenceManager.getDefaultSharedPreferences(IDExpertApplication.appContext));
        ProfileEntity entity = new ProfileEntity();
        // registerTime and index stay as text, unchanged, so converted rows keep their creation
        // time and list order.
        entity.registerTime = profile.registerTime;
        entity.sn = profile.sn;
        entity.ik = decrypt(safeManager, profile.ik);
        entity.account = profile.account;
        entity.registerId = profile.registerId;
        entity.pushKey = decrypt(safeManager, profile.pushKey);
        entity.checkSum = profile.checkSum;
        entity.mobileType = profile.mobileType;
        entity.deviceId = profile.deviceId;
        entity.fidoMode = profile.fidoMode;
        entity.index = profile.index;
        entity.fullName = profile.fullName;
        entity.enablePush = profile.enablePush;
        entity.sandEnablePush = profile.sandEnablePush;
        entity.url = profile.url;
        entity.pushId = profile.pushId;
        entity.pgUrl = profile.pgUrl;
        entity.fidoHost = profile.fidoHost;
        entity.fidoName = profile.fidoName;
        entity.fidoToken = profile.fidoToken;
        // The flag is carried over, so the profile selected in the deprecated database stays
        // selected.
        entity.selectProfile = profile.selectProfile;
        entity.ideHost = profile.ideHost;
        entity.fidoAllowWeakType = profile.fidoAllowWeakType;
        entity.enableOtpProtection = profile.enableOtpProtection;
        entity.enableVerifyProtection = profile.enableVerifyProtection;
        entity.verificationState = profile.verificationState;
        entity.verificationCode = profile.verificationCode;
        return entity;
    }

    // A NULL column stays null.
    private static String decrypt(SafeManager safeManager, String value) {
        if (value == null) {
            return null;
        }
        // The profile key is fetched from IDExpertApplication again for each value.
        return safeManager.decTransfer(value, IDExpertApplication.getProfileKey(), false);
    }
}
