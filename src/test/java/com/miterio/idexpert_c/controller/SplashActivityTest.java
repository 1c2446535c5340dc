/*
 * Checks what application start leaves in the default shared preferences and what the launcher
 * screen does next, under Robolectric. The runner creates the application before each test, so the
 * first test reads fresh-install values. The second test seeds preferences and calls onCreate
 * again to see what a later start keeps or removes. The splash tests build SplashActivity and
 * rewrite Build.FINGERPRINT or Build.TAGS by reflection to look like an emulator or a test-keys
 * build. They then move the main looper's clock forward to see whether MainActivity is started,
 * and when.
 */
package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import androidx.preference.PreferenceManager;
import com.miterio.idexpert_c.R;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** App start (IDExpertApplication.onCreate) and the launcher's gate: splash, emulator block, root warning. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The cast assumes Robolectric builds the app's IDExpertApplication, whose onCreate has
     * already run before each test body.
     */
    private final IDExpertApplication app = (IDExpertApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The real values are captured when the test object is built, so restoreBuild can put them
     * back; JUnit makes a new instance per test, so each test saves its own copy.
     */
    private final String fingerprint = Build.FINGERPRINT, tags = Build.TAGS;

    /**
     * Build fields are static and outlive a test, so without this reset a faked emulator
     * fingerprint or test-keys tag would carry into later tests in the same process.
     */
    @After public void restoreBuild() {
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
    }

    private static void idle(long millis) {
        // Robolectric's paused main looper runs delayed posts only when its clock moves; idleFor
        // advances the clock by millis and runs all that has come due, so idle(0) only drains work
        // already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String started(Activity activity) {
        // getNextStartedActivity consumes the intent it returns, so a second call gives the next
        // start or null; here null means nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test public void appStartWritesDefaultsProfileKeyAndPushId() {
        // Each default passed to getBoolean is the opposite of the expected value, so a missing
        // key fails the assertion; on a normal-size screen orientation starts locked (false).
        assertFalse(prefs.getBoolean("SCREEN_ORIENTATION", true));
        assertTrue(prefs.getBoolean("AUTO_GET_PUSH", false));
        assertTrue(prefs.getBoolean("removePushRecords", false));
        assertNotNull(IDExpertApplication.getProfileKey());
        assertEquals(IDExpertApplication.getProfileKey(), prefs.getString("ProfileKey", null));
        idle(0);                                             // the push cloud reports this installation's id
        // The "" default makes an unset id fail the isEmpty check instead of throwing.
        assertFalse(prefs.getString("PREF_PUSH_ID", "").isEmpty());
    }

    @Test public void laterStartsKeepChoicesDropLegacyRecordsAndMakeNoKeyUnderAPin() {
        // Simulates an earlier install: choices opposite to the fresh defaults, a legacy
        // pushRecords entry without the removePushRecords marker, and a stored profile key.
        prefs.edit().putBoolean("SCREEN_ORIENTATION", true).putBoolean("AUTO_GET_PUSH", false)
                .putString("pushRecords", "[old]").remove("removePushRecords").putString("ProfileKey", "saved-key").commit();
        // Clearing the static key forces onCreate to load it again from preferences instead of
        // keeping the value from the first start.
        IDExpertApplication.setProfileKey(null);
        app.onCreate();
        assertEquals("saved-key", IDExpertApplication.getProfileKey());
        assertTrue(prefs.getBoolean("SCREEN_ORIENTATION", false));
        assertFalse(prefs.getBoolean("AUTO_GET_PUSH", true));
        assertFalse(prefs.contains("pushRecords"));

        prefs.edit().remove("ProfileKey").putString("KeyHash", "00").commit();   // a PIN holds the key now
        IDExpertApplication.setProfileKey(null);
        app.onCreate();
        // With KeyHash present and no ProfileKey, onCreate leaves the key null and writes no new
        // one.
        assertNull(IDExpertApplication.getProfileKey());
        assertFalse(prefs.contains("ProfileKey"));
    }

    /**
     * The xlarge qualifier gives a tablet-size screen, and the default flips so that orientation
     * is left free (true).
     */
    @Test @Config(qualifiers = "xlarge") public void tabletsDefaultToFreeOrientation() {
        assertTrue(prefs.getBoolean("SCREEN_ORIENTATION", false));
    }

    @Test public void splashOpensMainAfterItsDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 1400 ms nothing has started, and 100 ms more brings the clock to 1500 ms, so the
        // splash delay lies in the range (1400, 1500] ms.
        idle(1400);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(100);
        assertEquals(MainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    @Test public void emulatorIsBlockedAndMainNeverOpens() {
        // A fingerprint shaped like an emulator image makes setup show the emulator dialog instead
        // of scheduling MainActivity.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "generic/sdk_gphone64_x86_64/emu64x:15/AE3A/1:userdebug/dev-keys");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.emulator_warning), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog finishes the splash; idling 3000 ms, twice the normal delay, shows
        // that no delayed start of MainActivity is still pending.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertTrue(splash.isFinishing());
        assertNull(started(splash));
    }

    @Test public void rootedDeviceIsWarnedThenContinues() {
        // The test-keys tag is what the launcher's root check reacts to here.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.root_warning), shadowOf(dialog).getMessage().toString());
        idle(3000);
        assertNull(started(splash));                         // nothing opens before the warning is read
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Nothing opened during the 3000 ms before the click, yet MainActivity opens within 1500
        // ms after it, so the splash delay only begins once the warning is dismissed.
        idle(1500);
        assertEquals(MainActivity.class.getName(), started(splash));
    }
}
