package testsupport;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;

/** ProfileManager in its database mode, holding no profiles. */
public final class ProfileDb {
    private ProfileDb() {
    }

    /**
     * A new process builds the profile DB on its first ProfileManager call, which sets DB_INSTANCE. That DB is
     * a process-wide singleton with no way to re-point it, so a later test finds it bound to an earlier test's
     * file while its own preferences lack DB_INSTANCE: the mode is then set here and the old rows removed.
     */
    public static ProfileManager emptyDbMode(Context context) {
        ProfileManager pm = ProfileManager.getInstance();
        pm.setPreferences(context);
        pm.getProfileListSize();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(ProfileManager.DB_INSTANCE, 1).apply();
        for (Profile profile : pm.getProfileList()) {
            pm.deleteProfile(profile);
        }
        return pm;
    }

    public static Profile token(String sn) {
        Profile profile = new Profile(sn, "ik-" + sn, "user-" + sn);
        profile.setPushKey("3132333435363738393031323334353637383930313233343536373839303132");
        return profile;
    }
}
