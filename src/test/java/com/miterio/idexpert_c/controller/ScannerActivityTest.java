/*
 * Feeds texts into ScannerActivity as if its camera had read them, and checks where each one
 * leads. The text reaches the activity's own callback, taken by reflection from its CameraUtils.
 * The static MainActivity.qrCodeLaunch decides the mode. When set, a first-generation code fetches
 * a push and opens PushSIActivity, a second-generation URL fetches the request into the PSG
 * preferences and opens PushVerifyActivity, and registration JSON registers a token on the spot.
 * When cleared, any text is handed back to the caller as the result.
 */
package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.util.Camera.CameraUtils;
import com.miterio.idexpert_c.model.util.PushVerify.PushSecondGeneration;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** The camera scanner: what it does with a scanned text, in a QR launch and for the registration screen. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    @Rule
    public final Ui ui = new Ui();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The token registered in setUp. QR fetches are expected to go out under its serial and
     * account.
     */
    private Profile token;

    @Before
    public void setUp() throws Exception {
        // Ui prepares the camera before any scanner is built.
        Ui.camera(app);
        token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
        // The flag is static, so its value carries over between builds. setUp sets it for every
        // test, and the last test clears it itself.
        MainActivity.qrCodeLaunch = true; // as MainActivity leaves it for the QR shortcut
    }

    /** The scanner opened, and what its camera reports passed to the callback it gave the camera. */
    private ScannerActivity scanned(String text) throws Exception {
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // cameraInterface is private. Reading it from the activity's cameraUtils gives the exact
        // callback the scanner handed its camera.
        Field callback = CameraUtils.class.getDeclaredField("cameraInterface");
        callback.setAccessible(true);
        ((CameraUtils.CameraInterface) callback.get(activity.cameraUtils)).onResponse(text);
        // One second lets the fetch answer and the next screen start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void scannedFirstGenerationCodeOpensThePushItFetched() throws Exception {
        // The push is queued under agent code 4711, which the scanned code below carries so the
        // scanner can fetch it.
        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, "4711");
        String code = new JSONObject().put("pgUrl", ui.gw.baseUrl().substring("https://".length())).put("agentCode", "4711").toString();
        assertEquals(PushSIActivity.class.getName(), started(scanned(code)));
        assertEquals(push.pgId, PushManager.getInstance(app).getPush().getPgId());
        assertEquals(token.getSn(), ui.gw.last("get_qrcode_push").fields.get("sn"));
    }

    @Test
    public void secondGenerationCodeRegistrationCodeAndRegisterScreenUse() throws Exception {
        GatewayStandIn.QrVerify qr = ui.gw.queueQrVerify("Web Bank", new JSONObject().put("PC_Name", "PC-7"));
        // an empty "pg" leaves the gateway to the token's own push gateway
        assertEquals(PushVerifyActivity.class.getName(), started(scanned("https://idexpert.example/verify?pg=&qrId=" + qr.qrId)));
        // The scan leaves the request's qrId in the PSG preferences, which a fresh
        // PushSecondGeneration reads back.
        assertEquals(qr.qrId, new PushSecondGeneration(app, null).getData(PushSecondGeneration.PSG_Data.PSG_QRID));
        // The gateway saw the request made with the account of the token registered in setUp.
        assertEquals("alice", qr.account);

        JSONObject registration = ui.gw.issueRegistration("bob");
        // In a QR launch, registration JSON is registered directly, showing h, and the new token
        // becomes the selected one.
        scanned(registration.toString());
        assertEquals(app.getString(R.string.h), Ui.message());
        assertEquals(registration.getString("sn"), ProfileManager.getInstance().getSelectProfile().getSn());

        MainActivity.qrCodeLaunch = false; // opened by the registration screen
        ScannerActivity activity = scanned("any text");
        // With the flag cleared, the scanner finishes with RESULT_OK and the text unchanged in the
        // "data" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("any text", shadowOf(activity).getResultIntent().getStringExtra("data"));
    }
}
