/*
 * Drives the OTP tab of a freshly set-up MainActivity under Robolectric and checks what it shows
 * and stores. Each test starts from one token added to an emptied profile database and a cleared
 * static set of verified codes, so no verification carries over between tests. Taps go through
 * tap(), which waits a second and then drains the main looper, and dialogs are read back through
 * ShadowAlertDialog. Shown codes are checked against a local TOTP computed from the profile's push
 * key. Step advances are read from the shared-preference entry keyed by the token's serial number
 * plus "_timestamp".
 */
package app.otp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.*;
import androidx.preference.PreferenceManager;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Verificationa;
import java.nio.ByteBuffer;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.*;

/** The OTP tab: the code of the profile's push key, hidden behind a verification code, at most two codes ahead, and in a PiP window. */
@RunWith(RobolectricTestRunner.class)
public class OtpDetailFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private Profile profile;
    private ActivityController<MainActivity> controller;

    @Before public void openOtp() {
        Phone.setUp(ctx);
        ProfileDb.emptyDbMode(ctx);
        // The field is static, so a code verified in one test would otherwise still count in the
        // next one.
        OtpDetailFragment.verifiedCodes = null;              // as at process start
        profile = Phone.addToken(ctx, "A000000001");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs whatever the activity's setup queued on the main looper before any test reads the
        // tab.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work such as showing a dialog is
        // done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        // R.id.j is the view that shows the code and also takes the taps.
        return ((TextView) controller.get().findViewById(R.id.j)).getText().toString();
    }

    /** Taps the code; the fragment takes one tap a second (wall clock). */
    private void tap() throws InterruptedException {
        // Without this wait a second tap within the same second would be ignored, and the dialog
        // lookups after it would find the earlier dialog.
        Thread.sleep(1000);
        controller.get().findViewById(R.id.j).performClick();
        idle();
    }

    private void tapAndEnter(String code) throws InterruptedException {
        // The tap must open the verification dialog with its PIN field; the positive button then
        // submits the entered code.
        tap();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pin)).setText(code);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** RFC 6238 with HMAC-SHA256 and 30 s steps. */
    private static String totp(String hexKey, long step) throws Exception {
        // The leading "10" keeps hex keys that begin with zeros intact: for "00ab" the number
        // 0x1000ab yields bytes {0x10,0x00,0xab}, and the key starts at offset 1, giving
        // {0x00,0xab}; without it BigInteger would drop the zeros.
        byte[] key = new java.math.BigInteger("10" + hexKey, 16).toByteArray();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, 1, key.length - 1, "RAW"));
        // The counter is the step number as 8 big-endian bytes, the ByteBuffer default order.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low 4 bits of the last byte pick an offset, and the 4 bytes there, with the top bit
        // masked off, form a non-negative 31-bit number.
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // Keeps the last six decimal digits and pads with zeros, so 4321 becomes "004321".
        return String.format("%06d", bin % 1000000);
    }

    @Test public void showsTheCurrentCodeOfThePushKey() throws Exception {
        // Step numbers are taken before and after the read, so a 30-second boundary crossed during
        // the test still leaves the shown code in the accepted set.
        long before = System.currentTimeMillis() / 30000;
        // The code is read only after the activity has been paused and resumed.
        controller.pause().resume();
        String code = shown();
        Set<String> expected = new HashSet<>();
        for (long step = before; step <= System.currentTimeMillis() / 30000; step++) expected.add(totp(profile.getPushKey(), step));
        assertTrue(code, expected.contains(code));
    }

    @Test public void aProtectedCodeShowsOnlyAfterTheRightVerificationCode() throws Exception {
        MainActivity main = controller.get();
        profile.setEnableOtpProtection(1);
        profile.setVerificationState(2);
        // The stored verification code is the hash encrypt_sha makes of "2580", so only entering
        // "2580" should unlock the code.
        profile.setVerificationCode(new Verificationa(main, new CommonUI(main)).encrypt_sha("2580"));
        ProfileManager.getInstance().updateProfile(profile);
        controller.pause().resume();
        // Until a code is verified, R.string.P is shown in place of the OTP.
        assertEquals(ctx.getString(R.string.P), shown());

        // A wrong code brings up the R.string.M3 message, and the tab keeps hiding the OTP.
        tapAndEnter("1111");
        assertEquals(ctx.getString(R.string.M3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.pause().resume();
        assertEquals(ctx.getString(R.string.P), shown());

        // After the right code the tab shows six digits; the exact value is not checked here.
        tapAndEnter("2580");
        controller.pause().resume();
        assertTrue(shown(), shown().matches("\\d{6}"));
    }

    @Test public void nextCodeGoesAtMostTwoStepsAhead() throws Exception {
        // Each press of "next password" is expected to move the step stored under this key.
        String key = profile.getSn() + "_timestamp";
        long[] stored = new long[3];
        for (int i = 0; i < 3; i++) {
            tap();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // "next password"
            idle();
            stored[i] = prefs.getLong(key, 0);
        }
        // With stored[0] = s the three values are s, s+1, s+1: the second press advances once, the
        // third is refused with R.string.n2.
        assertEquals(stored[0] + 1, stored[1]);
        assertEquals(stored[1], stored[2]);
        assertEquals(ctx.getString(R.string.n2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The PiP window's action: the broadcast its button sends, as last set by the PiP page. */
    private PendingIntent pipAction() {
        // FLAG_NO_CREATE returns the PendingIntent already registered for request code 0 with this
        // action and package, or null when none exists, so nothing new is created.
        return PendingIntent.getBroadcast(ctx, 0, new Intent("otpControl").setPackage(ctx.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    @Test public void pipOptionShowsTheCodeInAPipWindowWhoseButtonGoesAtMostTwoAhead() throws Exception {
        tap();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // "picture in picture"
        idle();
        // Choosing the PiP item puts the activity into picture-in-picture mode.
        assertTrue(controller.get().isInPictureInPictureMode());
        // The home does not take the PiP window's new size itself, so the system relaunches it, now in PiP.
        ActivityInfo home = ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, MainActivity.class), 0);
        assertEquals(0, home.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE);
        // The relaunch is replayed by hand: saved state, teardown, then a new controller created
        // from that state that enters PiP before it starts.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).create(state);
        controller.get().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        controller.start().postCreate(state).resume().visible();
        idle();
        // The relaunched home hosts OtpPipFragment in R.id.y and shows a six-digit code in
        // R.id.s0.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.y) instanceof OtpPipFragment);
        String code = ((TextView) controller.get().findViewById(R.id.s0)).getText().toString();
        assertTrue(code, code.matches("\\d{6}"));

        String key = profile.getSn() + "_timestamp";
        long[] stored = new long[3];
        for (int i = 0; i < 3; i++) {
            // Each send delivers the button's broadcast as a press in the PiP window would.
            pipAction().send();
            idle();
            stored[i] = prefs.getLong(key, 0);
        }
        // Same limit as the tab: one advance, then a refusal, here shown as a toast.
        assertEquals(stored[0] + 1, stored[1]);
        assertEquals(stored[1], stored[2]);
        assertEquals(ctx.getString(R.string.n2), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(pipAction()).getSavedIntent().getIntExtra("controlType", 0));   // the spent icon, which does nothing
    }
}
