/*
 * Tests VerifyPINActivity against a SettingManager set up on an empty profile database with PIN
 * 1234 and the verified flag cleared. The static profile key is saved and then set to null, so a
 * pass proves the activity restored that exact key rather than finding it still in memory. Each
 * test opens the activity and then either types into field R.id.w and clicks R.id.i, or lets
 * Robolectric's biometric shadows show and accept a prompt. Success means the activity finishes
 * with RESULT_OK and settings.isVerified() is true.
 */
package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.EditText;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.manager.SettingManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import testsupport.ProfileDb;

/** The PIN gate: a wrong PIN is refused, the right one (typed, or kept for the fingerprint) unlocks the profile key and returns RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPINActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void wrongPinIsRefusedAndTheRightOneUnlocks() throws Exception {
        // emptyDbMode and initPreferences give a fresh state whose profile key is captured on the
        // next line, before the key is cleared.
        ProfileDb.emptyDbMode(ctx);
        SettingManager settings = SettingManager.getInstance();
        settings.initPreferences(ctx);
        String key = IDExpertApplication.getProfileKey();
        settings.setPIN("1234");
        settings.setVerified(false);
        IDExpertApplication.setProfileKey(null);             // after a restart only the PIN holds the key

        VerifyPINActivity activity = Robolectric.buildActivity(VerifyPINActivity.class).setup().get();
        EditText pin = activity.findViewById(R.id.w);
        // A wrong PIN brings up the M3 dialog while the activity stays open and neither the
        // verified flag nor the key changes.
        pin.setText("0000");
        activity.findViewById(R.id.i).performClick();
        assertEquals(ctx.getString(R.string.M3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertFalse(settings.isVerified());
        assertNull(IDExpertApplication.getProfileKey());

        // The spaces around the right PIN are accepted, so the input is trimmed before it is
        // compared.
        pin.setText(" 1234 ");
        activity.findViewById(R.id.i).performClick();
        // The right PIN finishes the activity with RESULT_OK and brings back the key saved before
        // it was cleared.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(settings.isVerified());
        assertEquals(key, IDExpertApplication.getProfileKey());
    }

    @Test public void enrolledFingerprintUnlocksThroughTheBiometricPrompt() throws Exception {
        ProfileDb.emptyDbMode(ctx);
        SettingManager settings = SettingManager.getInstance();
        settings.initPreferences(ctx);
        String key = IDExpertApplication.getProfileKey();
        settings.setPIN("1234");
        settings.enableFingerPrint("1234");                  // as the Settings tab turns it on
        settings.setVerified(false);
        IDExpertApplication.setProfileKey(null);
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(true);   // a finger is enrolled

        VerifyPINActivity activity = Robolectric.buildActivity(VerifyPINActivity.class).setup().get();
        // The prompt is posted, so the looper has to run before ShadowBiometricPrompt has a
        // current prompt to read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.s1), String.valueOf(ShadowBiometricPrompt.getCurrentPrompt().getTitle()));
        // Accepting the biometric session unlocks the same key with no PIN typed, relying on the
        // PIN passed to enableFingerPrint.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(settings.isVerified());
        assertEquals(key, IDExpertApplication.getProfileKey());
    }

    /**
     * Fingerprint unlock is switched on in settings, but with no enrolled finger no prompt is
     * shown and the typed PIN still unlocks.
     */
    @Test public void withoutAnEnrolledFingerNoPromptShowsAndThePinStillUnlocks() throws Exception {
        ProfileDb.emptyDbMode(ctx);
        SettingManager settings = SettingManager.getInstance();
        settings.initPreferences(ctx);
        settings.setPIN("1234");
        settings.enableFingerPrint("1234");
        settings.setVerified(false);
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(false);   // no finger enrolled

        VerifyPINActivity activity = Robolectric.buildActivity(VerifyPINActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper has run, so a null current prompt means none was requested rather than one
        // still being queued.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        ((EditText) activity.findViewById(R.id.w)).setText("1234");
        activity.findViewById(R.id.i).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(settings.isVerified());
    }
}
