/*
 * Drives the switches of the Settings tab in a set-up MainActivity. Each test starts from an
 * emptied profile database holding one token, reinitialised settings with verification cleared,
 * and the Settings page selected in the bottom navigation. PIN entry goes through answer(), which
 * fills the dialog on top and presses one of its buttons. Results are read from SettingManager and
 * the default shared preferences.
 */
package app.otp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.preference.PreferenceManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.*;
import com.miterio.idexpert_c.model.manager.SettingManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import testsupport.*;

/** The Settings tab: PIN on through the two-step dialog and off again, and the switches that only store a choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private final SettingManager settings = SettingManager.getInstance();
    private View page;

    @Before public void openSettings() {
        Phone.setUp(ctx);
        ProfileDb.emptyDbMode(ctx);
        settings.initPreferences(ctx);
        settings.setVerified(false);
        Phone.addToken(ctx, "A000000001");
        // Selecting R.id.W in the bottom navigation puts the Settings fragment into R.id.y once
        // the looper is drained.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.a)).setSelectedItemId(R.id.W);
        idle();
        page = main.getSupportFragmentManager().findFragmentById(R.id.y).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the PIN field of the dialog on top and presses its button. */
    private static void answer(String pin, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null pin presses the button without typing, for dialogs that only confirm or report.
        if (pin != null) ((EditText) dialog.findViewById(R.id.et_pin)).setText(pin);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test public void pinIsSetInTwoStepsAndTurnedOffAgain() {
        Switch pin = page.findViewById(R.id.i0);
        assertFalse(pin.isChecked());
        pin.performClick();
        // The first entry and its repetition must match before the PIN is stored.
        answer("1234", DialogInterface.BUTTON_POSITIVE);
        answer("1234", DialogInterface.BUTTON_POSITIVE);
        assertTrue(pin.isChecked());
        assertTrue(settings.hasPIN());
        assertTrue(settings.verifyPIN("1234"));

        pin.performClick();
        // Turning the switch off takes only the confirming press.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pin.isChecked());
        assertFalse(settings.hasPIN());
        assertEquals(IDExpertApplication.getProfileKey(), prefs.getString("ProfileKey", null)); // the key is kept without a PIN
    }

    @Test public void aShortPinOrTwoDifferentEntriesSetNothing() {
        Switch pin = page.findViewById(R.id.i0);
        pin.performClick();
        // Three digits are refused with R.string.pin_too_short, and closing that message leaves
        // the switch off.
        answer("123", DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.pin_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pin.isChecked());

        pin.performClick();
        answer("1234", DialogInterface.BUTTON_POSITIVE);
        // Two different entries give R.string.pin_not_match, and no PIN is stored.
        answer("4321", DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.pin_not_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pin.isChecked());
        assertFalse(settings.hasPIN());
    }

    @Test public void switchesStoreScreenshotAutoPushAndNotificationChoices() {
        page.findViewById(R.id.k0).performClick();
        // Each check passes the opposite of the expected value as its default, so a key that was
        // never written fails it.
        assertTrue(prefs.getBoolean("SCREENSHOT", false));
        assertEquals(ctx.getString(R.string.r0), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.f0).performClick();
        assertFalse(prefs.getBoolean("AUTO_GET_PUSH", true));
        page.findViewById(R.id.h0).performClick();
        assertFalse(prefs.getBoolean("checkNotificationPermission", true));
    }
}
