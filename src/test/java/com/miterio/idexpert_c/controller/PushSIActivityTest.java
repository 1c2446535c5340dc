/*
 * Drives the single-push answer screen end to end: each test registers a token through Ui, queues
 * a push on the gateway ui.gw, and hands it to PushManager as the push service would before
 * PushSIActivity is built. Taps on the screen send replies, and the tests read the result in three
 * places: the push's status on the gateway, the record kept by RecordManager, and the screen's own
 * state or message. The geofence test also sets the phone's last network location first, because
 * the screen reads that fix after opening. The other-token test shows how gateway error codes
 * become messages.
 */
package com.miterio.idexpert_c.controller;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Verificationa;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** Answering a received push on its own screen: confirm, cancel, expiry, code protection, geofence and the gateway's refusals. */
@RunWith(RobolectricTestRunner.class)
public class PushSIActivityTest {
    /**
     * The rule owns ui.gw, the gateway whose queued pushes change status when the screen replies.
     * Each test reaches it only through this field.
     */
    @Rule
    public final Ui ui = new Ui();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is a shared instance holding the caught push. After a confirm, hasPush() is false
     * because the answer clears it.
     */
    private final PushManager pushes = PushManager.getInstance(app);

    /** The push as the push service catches it, and its screen opened. */
    private PushSIActivity open(GatewayStandIn.Push push) throws Exception {
        // The push is caught before the activity is built, so the screen has a push to show when
        // setup() runs.
        pushes.catchPush(new PushData(push.title, push.content));
        PushSIActivity activity = Robolectric.buildActivity(PushSIActivity.class).setup().get();
        Ui.idle();
        return activity;
    }

    /**
     * The lookup uses a fresh PushData with the same title and content. That it still finds the
     * record shows the lookup goes by those values, not by the object that was caught.
     */
    private static String recorded(GatewayStandIn.Push push) throws Exception {
        return RecordManager.getInstance().getRecord(new PushData(push.title, push.content)).getStatus();
    }

    @Test
    public void confirmedPushIsSignedRecordedAndClosed() throws Exception {
        Profile token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, null);
        Activity activity = open(push);
        // R.id.m is the confirm button. The status "confirmed" asserted below shows this.
        activity.findViewById(R.id.m).performClick();
        Ui.idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen closes a second after the reply
        assertEquals("confirmed", push.status);
        assertEquals("confirm", recorded(push));
        assertFalse(pushes.hasPush());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledAndExpiredPushesAreReportedToTheGateway() throws Exception {
        Profile token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, null);
        // R.id.h is the cancel button. The gateway then reads "cancelled" and the record reads
        // "cancel".
        open(push).findViewById(R.id.h).performClick();
        Ui.idle();
        assertEquals("cancelled", push.status);
        assertEquals("cancel", recorded(push));

        // A validity of 0 means the push has already lapsed when its screen opens. The screen
        // shows V2 and reports "timeout" with no tap.
        GatewayStandIn.Push late = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 0, null);
        open(late);
        assertEquals(app.getString(R.string.V2), Ui.message());
        assertEquals("timeout", late.status);
    }

    @Test
    public void codeProtectedTokenConfirmsOnlyWithItsCode() throws Exception {
        // The digest comes from encrypt_sha on a throwaway activity, and this is the form the
        // token keeps. Verification state 2 together with this digest makes the token
        // code-protected.
        String digest = new Verificationa(Robolectric.buildActivity(Activity.class).setup().get(), null).encrypt_sha("1234");
        Profile token = Ui.register(ui.gw.issueRegistration("alice").put("enableVerifyProtection", 1), 2, digest);
        GatewayStandIn.Push push = ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, null);
        Activity activity = open(push);
        activity.findViewById(R.id.m).performClick();
        // A wrong code shows M3 and sends nothing, so the push stays "pending". The next try has
        // to tap confirm again to reopen the code dialog.
        Ui.type(R.id.et_pin, "9999");
        Ui.press(BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.M3), Ui.message());
        Ui.press(BUTTON_POSITIVE);
        assertEquals("pending", push.status);

        activity.findViewById(R.id.m).performClick();
        Ui.type(R.id.et_pin, "1234");
        Ui.press(BUTTON_POSITIVE);
        assertEquals("confirmed", push.status);
    }

    @Test
    public void otherTokenOfTheAccountIsFetchedAndRefusalsAreNamed() throws Exception {
        Profile token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
        String elsewhere = ui.gw.issueRegistration("alice").getString("sn"); // registered on another phone
        // Each code is paired by index with the message text it should produce.
        int[] codes = {66001, 66002, 66003, 66303};
        int[] texts = {R.string.g2, R.string.h2, R.string.i2, R.string.x0};
        for (int i = 0; i < codes.length; i++) {
            // Each round first catches a fresh push for this phone's own token. It then opens a
            // push addressed to the serial registered elsewhere, which the screen refuses by
            // naming that serial (k2).
            pushes.catchPush(new PushData("Push Logon", ui.gw.queuePush(token.getSn(), "Push Logon", "Sign in?", 60, null).content));
            open(ui.gw.queuePush(elsewhere, "Push Logon", "Sign in?", 60, null));
            // The serial is shown split after its fifth character; A000000001, for example,
            // becomes A0000-00001.
            assertEquals(app.getString(R.string.k2, elsewhere.substring(0, 5) + "-" + elsewhere.substring(5)), Ui.message());
            // Only the next get_unverified_push call fails, so each round arms the refusal again
            // just before OK asks the gateway for this token's push.
            ui.gw.failNext("get_unverified_push", codes[i]);
            Ui.press(BUTTON_POSITIVE);
            assertEquals(token.getSn(), ui.gw.last("get_unverified_push").fields.get("sn"));
            assertEquals(app.getString(texts[i]), Ui.message());
            Ui.press(BUTTON_POSITIVE);
        }
    }

    /** The operator's push limited to a 1 km fence round the office, as the gateway sends it in otherInfo. */
    private GatewayStandIn.Push geofenced(Profile token) throws Exception {
        return ui.gw.queueFencedPush(token.getSn(), "Push Logon", "Sign in?", 25.0330, 121.5654, 1);
    }

    /** The phone's latest network fix: location on and allowed. */
    private void at(double lat, double lon) {
        // Granting the permission and turning both providers on lets the screen read the fix. The
        // fix's time is set to now so it is current when read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Test
    public void geofencedPushIsConfirmedWithTheFixInsideAndCancelledOutside() throws Exception {
        Profile token = Ui.register(ui.gw.issueRegistration("alice"), 0, null);
        GatewayStandIn.Push push = geofenced(token);
        at(25.0335, 121.5650);                               // some 60 m from the office
        Activity activity = open(push);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the fix is read half a second on
        activity.findViewById(R.id.m).performClick();
        Ui.idle();
        assertEquals("confirmed", push.status);
        // The coordinates are sent as the double's own text. The 121.5650 set above therefore
        // arrives as "121.565".
        assertEquals("25.0335", ui.gw.last("receive_confirm_msg_challenge").fields.get("lat"));
        assertEquals("121.565", ui.gw.last("receive_confirm_msg_challenge").fields.get("lon"));
        // This lets the first screen's one-second close run before the second fenced push is
        // caught and opened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        GatewayStandIn.Push far = geofenced(token);
        at(24.1477, 120.6736);                               // another city
        open(far);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // With the fix outside the fence, the screen cancels by itself half a second after
        // opening. It sends the fix with cancel_confirm_msg and shows e2, with no tap.
        assertEquals("cancelled", far.status);
        assertEquals("24.1477", ui.gw.last("cancel_confirm_msg").fields.get("lat"));
        assertEquals(app.getString(R.string.e2), Ui.message());
    }
}
