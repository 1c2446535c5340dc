/*
 * Exercises every way RegisterActivity adds a token, with the preferences MainActivity would leave
 * set in setUp so the guide stays hidden. scan() opens the screen, taps the camera button, checks
 * that ScannerActivity was started for a result, and feeds back the registration JSON as its
 * "data" extra. The screen then registers with the gateway (UserRegister), asks for protection
 * when the code demands it, and saves a Profile in ProfileManager. Other tests cover the offline
 * IK entry, the texts for gateway refusals and HTTP statuses, the FIDO path stopping at the SDK
 * licence, and the guide dialogs.
 */
package com.miterio.idexpert_c.controller;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Verificationa;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.Ui;

/** Adding a token: the guide, scanned registration code, protection chosen, IK typed in, server refusals, FIDO. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public final Ui ui = new Ui();
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The shared ProfileManager, where each test finds the token the screen saved, or checks that
     * none was saved.
     */
    private final ProfileManager pm = ProfileManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // what MainActivity and the permission screen leave before they open this screen
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("READ_DONE_PERMISSION", true)
                .putBoolean("DONT_ASK_REGISTER_GUIDE", true).putString("PREF_DEVICE_ID", "A1B2C3D4E5").apply();
    }

    /** Opens the screen, taps the camera button and hands back what the scanner read. */
    private RegisterActivity scan(JSONObject qr) {
        // The camera button is R.id.C. Its tap must start ScannerActivity for a result, or the
        // assertion below fails before any result is delivered.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        activity.findViewById(R.id.C).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("data", qr.toString()));
        // This waits a second so the registration started by the result can reach the gateway and
        // show its dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void scannedCodeRegistersTheTokenAndReturnsOk() throws Exception {
        JSONObject qr = ui.gw.issueRegistration("alice");
        // The device name holds '&' and an apostrophe, and the deviceName field must end with
        // ",<name>" exactly as set.
        Settings.Global.putString(ctx.getContentResolver(), Settings.Global.DEVICE_NAME, "Tom & Jerry's phone");
        RegisterActivity activity = scan(qr);
        assertEquals(ctx.getString(R.string.h), Ui.message());
        assertTrue(ui.gw.last("UserRegister").fields.get("deviceName").endsWith(",Tom & Jerry's phone"));
        Ui.press(BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Profile token = pm.getSelectProfile();
        assertEquals(qr.getString("sn"), token.getSn());
        assertEquals(ui.gw.pgUrl(), token.getPgUrl());
        // The push key is compared without regard to case, so upper and lower case forms of the
        // same key both pass.
        assertTrue(ui.gw.device(token.getSn()).pushKey.equalsIgnoreCase(token.getPushKey()));
        assertTrue(token.isEnablePush());
    }

    @Test
    public void protectedTokenOffersFingerprintOrACodeTypedTwice() throws Exception {
        JSONObject qr = ui.gw.issueRegistration("bob").put("enableOtpProtection", 1);
        scan(qr);
        // Protection offers two choices: q3 at index 0 (fingerprint) and r3 at index 1 (code).
        assertArrayEquals(new CharSequence[]{ctx.getString(R.string.q3), ctx.getString(R.string.r3)}, shadowOf(Ui.dialog()).getItems());
        Ui.pick(1);
        Ui.type(R.id.et_pin, "1234");
        Ui.press(BUTTON_POSITIVE);
        // The second entry must repeat the first. When it does not, pin_not_match is shown and no
        // UserRegister request is sent.
        Ui.type(R.id.et_pin, "4321");
        Ui.press(BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.pin_not_match), Ui.message());
        Ui.press(BUTTON_POSITIVE);
        assertNull(ui.gw.last("UserRegister"));

        RegisterActivity activity = scan(qr);
        Ui.pick(1);
        Ui.type(R.id.et_pin, "1234");
        Ui.press(BUTTON_POSITIVE);
        Ui.type(R.id.et_pin, "1234");
        Ui.press(BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.h), Ui.message());
        Profile token = pm.getProfile(qr.getString("sn"));
        // Choosing a code gives state 2 and stores its encrypt_sha digest, not the code itself.
        // Choosing fingerprint, below, gives state 1.
        assertEquals(2, token.getVerificationState());
        assertEquals(new Verificationa(activity, null).encrypt_sha("1234"), token.getVerificationCode());

        JSONObject other = ui.gw.issueRegistration("bob").put("enableVerifyProtection", 1);
        scan(other);
        Ui.pick(0);
        assertEquals(ctx.getString(R.string.h), Ui.message());
        assertEquals(1, pm.getProfile(other.getString("sn")).getVerificationState());
    }

    @Test
    public void typedIkAddsATokenAndBadInputIsNamed() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each entry pairs the typed IK with the message expected after OK in the dialog that
        // R.id.g opens. The invalid ones leave no token.
        String[][] entries = {{"", ctx.getString(R.string.ik_empty)}, {"01234567890", ctx.getString(R.string.ik_invalid)},
                {"0123456789ABCD", ctx.getString(R.string.ik_length_invalid)},
                // check digit 8: the weighted digit sum of serial and device id is a multiple of 16
                {"01234567898", ctx.getString(R.string.h)}};
        for (String[] entry : entries) {
            activity.findViewById(R.id.g).performClick();
            Ui.idle();
            Ui.type(R.id.et_ik, entry[0]);
            Ui.press(BUTTON_POSITIVE);
            assertEquals(entry[1], Ui.message());
        }
        // The valid 11-character entry adds a token with the first ten characters as serial, a
        // default account name and a 32-character ik. No gateway request is made.
        Profile token = pm.getSelectProfile();
        assertEquals("0123456789", token.getSn());
        assertEquals("Token 0", token.getAccount());
        assertEquals(32, token.getIk().length());
        assertTrue(ui.gw.requests().isEmpty());
    }

    @Test
    public void serverRefusalsShowTheirTexts() throws Exception {
        // Each refusal code is paired by index with its text, and the dialog's title is the code
        // itself.
        int[] codes = {4321, 66003, 66203};
        int[] texts = {R.string.error_4321, R.string.error_66003, R.string.error_66203};
        for (int i = 0; i < codes.length; i++) {
            ui.gw.failNext("UserRegister", codes[i]);
            scan(ui.gw.issueRegistration("carol"));
            assertEquals(String.valueOf(codes[i]), Ui.title());
            assertEquals(ctx.getString(texts[i]), Ui.message());
        }
        // statusNext sets the HTTP status of the next UserRegister reply. A 500 shows I2, and a
        // 200 reply in this setup shows a3.
        ui.gw.statusNext("UserRegister", 500);
        scan(ui.gw.issueRegistration("carol"));
        assertEquals(ctx.getString(R.string.I2), Ui.message());
        ui.gw.statusNext("UserRegister", 200);
        scan(ui.gw.issueRegistration("carol"));
        assertEquals(ctx.getString(R.string.a3), Ui.message());
        // None of the refusals or statuses above leaves a profile behind.
        assertTrue(pm.getProfileList().isEmpty());
    }

    @Test
    public void fidoTokenStopsAtTheSdkLicence() throws Exception {
        // fidoUrl points at the gateway and fidoMode is 3, so registration goes through the FIDO
        // SDK. The SDK stops at its licence with error 254, and no profile is saved.
        scan(ui.gw.issueRegistration("dave").put("fidoUrl", ui.gw.baseUrl()).put("fidoMode", 3));
        Ui.pick(1); // the pattern authenticator
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ctx.getString(R.string.fido_error_title, 254), Ui.title());
        assertTrue(Ui.message().startsWith(ctx.getString(R.string.fido_error_fido_cgexception) + "\n[License is not working"));
        assertTrue(pm.getProfileList().isEmpty());
    }

    /** The guide's step on screen. */
    private static AlertDialog guide() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void guidePress(int button) {
        guide().getButton(button).performClick();
        Ui.idle();
    }

    /** Picks the row of the guide's list with this text. */
    private void guidePick(int text) {
        ListView rows = guide().getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by their text, and every matching row is clicked. If no row
            // matches, nothing is clicked and the guide stays where it was.
            if (ctx.getString(text).equals(rows.getItemAtPosition(i))) rows.performItemClick(null, i, i);
        }
        Ui.idle();
    }

    @Test
    public void guideLeadsToTheCameraOrTheIkAndCanBeToldNotToAskAgain() throws Exception {
        // This test alone turns the guide back on, undoing setUp, so the first screen built opens
        // it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("DONT_ASK_REGISTER_GUIDE", false).apply();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();   // a first registration
        Ui.idle();
        guidePress(BUTTON_POSITIVE);
        guidePick(R.string.guide_method_portal);
        guidePick(R.string.guide_state_online);
        guidePress(BUTTON_POSITIVE);
        assertEquals(ScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // R.id.I opens the More menu. Its first item reopens the guide, and this path ends in the
        // IK dialog instead of the camera.
        activity.findViewById(R.id.I).performClick();       // More: read the guide
        Ui.pick(0);
        guidePress(BUTTON_POSITIVE);
        guidePick(R.string.guide_method_email);
        guidePick(R.string.guide_source_ik);
        guidePress(BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.input_ik_title), Ui.title());

        Robolectric.buildActivity(RegisterActivity.class).setup();
        Ui.idle();
        guidePress(BUTTON_NEUTRAL);                          // don't ask again
        AlertDialog last = guide();
        // After the neutral "don't ask again", a newly built screen opens no guide. The latest
        // dialog is therefore still the same object.
        Robolectric.buildActivity(RegisterActivity.class).setup();
        Ui.idle();
        assertSame(last, guide());
    }
}
