/*
 * Drives URLRegisterActivity with ACTION_VIEW intents on cgide links whose payload is a
 * registration record issued by the Ui rule's gateway (ui.gw) and sealed by linkData. One test
 * follows a good link through the greeting text, the confirm button, the success dialog and the
 * move to MainActivity with the new profile selected. The other test makes the gateway refuse
 * UserRegister and expects a single error dialog, then opens a link whose data cannot be unsealed.
 * Ui.idle, Ui.message, Ui.title and Ui.press drain the looper and read and answer the dialog
 * shown.
 */
package com.miterio.idexpert_c.controller;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.util.HexUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** Registration by a cgide:// link: the greeting, the confirmed registration and its refusal. */
@RunWith(RobolectricTestRunner.class)
public class URLRegisterActivityTest {
    /**
     * The rule supplies ui.gw, which issues registrations, records registered devices and injects
     * failures.
     */
    @Rule
    public final Ui ui = new Ui();
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built; apply updates the in-memory preferences at once, so
        // the activity reads true even though the disk write is asynchronous.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("READ_DONE_PERMISSION", true).apply();
    }

    /** The registration data as the server puts it in a link, sealed under the app's key. */
    private String linkData(JSONObject qr) throws Exception {
        // The key bytes are the hex of three pieces joined in order: string resource j, a fixed
        // hex run, then string resource P3.
        return GatewayStandIn.seal(qr, HexUtils.hexStrToBytes(ctx.getString(R.string.j) + "10905D8A9C9D6B8D9A9102" + ctx.getString(R.string.P3)), true);
    }

    private URLRegisterActivity open(String link) {
        // Runs the full create, start and resume lifecycle on the VIEW intent, then drains queued
        // work so the greeting is filled in before the test reads it.
        URLRegisterActivity activity = Robolectric.buildActivity(URLRegisterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Ui.idle();
        return activity;
    }

    @Test
    public void linkGreetsTheUserAndConfirmRegistersTheToken() throws Exception {
        JSONObject qr = ui.gw.issueRegistration("alice");
        URLRegisterActivity activity = open("cgide://register?data=" + linkData(qr));
        // The short serial is taken from the profile the activity built from the link, so the
        // expected greeting does not depend on how the serial is shortened.
        String shortSn = activity.register.getProfile().getShortSn();
        assertEquals(ctx.getString(R.string.W2, "alice", shortSn), ((TextView) activity.findViewById(R.id.p0)).getText().toString());

        // The registration reply is handled through the main looper, so Ui.idle must run before
        // the result dialog can be read.
        activity.findViewById(R.id.d).performClick();
        Ui.idle();
        assertEquals(ctx.getString(R.string.h), Ui.message());
        Ui.press(BUTTON_POSITIVE);
        // Pressing OK starts MainActivity; the registered profile is then the selected one and
        // carries the pushId the gateway stored for that serial.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Profile token = ProfileManager.getInstance().getSelectProfile();
        assertEquals(qr.getString("sn"), token.getSn());
        assertEquals(ui.gw.device(token.getSn()).pushId, token.getPushId());
    }

    @Test
    public void refusedLinkShowsOneDialogAndAnUnreadableOneCloses() throws Exception {
        // Only the next UserRegister call fails, with code 4321, which then shows as the dialog
        // title.
        ui.gw.failNext("UserRegister", 4321);
        URLRegisterActivity activity = open("cgide://" + linkData(ui.gw.issueRegistration("bob"))); // the form without "data="
        // Counting the dialogs before the click shows the refusal adds exactly one dialog.
        int before = ShadowDialog.getShownDialogs().size();
        activity.findViewById(R.id.d).performClick();
        Ui.idle();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("4321", Ui.title());
        assertEquals(ctx.getString(R.string.u0), Ui.message());
        Ui.press(BUTTON_POSITIVE);
        // Dismissing the refusal finishes the activity, and no profile is kept.
        assertTrue(activity.isFinishing());
        assertTrue(ProfileManager.getInstance().getProfileList().isEmpty());

        // Data that cannot be unsealed makes the activity finish during setup, before any button
        // is pressed.
        assertTrue(open("cgide://register?data=bm90IGVuY3J5cHRlZA").isFinishing());
    }
}
