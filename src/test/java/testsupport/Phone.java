package testsupport;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** A phone as the app meets it: an ANDROID_ID, network time on, notifications allowed; tokens added as the app adds them. */
public final class Phone {
    public static final String ANDROID_ID = "0123456789abcdef";
    /** The device ID the app derives from ANDROID_ID (SHA-1, bytes 5-9, check nibble), worked out by hand. */
    public static final String DEVICE_ID = "6955085216";

    private Phone() {
    }

    public static void setUp(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ShadowApplication app = Shadows.shadowOf((android.app.Application) context.getApplicationContext());
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A registered token for this device, added and selected as Register does. */
    public static Profile addToken(Context context, String sn) {
        Profile profile = ProfileDb.token(sn);
        profile.setDeviceId(DEVICE_ID);
        ProfileManager.getInstance().add(profile).setSelected(PreferenceManager.getDefaultSharedPreferences(context));
        return profile;
    }
}
