package com.miterio.idexpert_c.model.util.PushVerify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.util.SendDataTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gateway.GatewayStandIn;
import testsupport.Ui;

/** J12: a first-generation QR push is fetched from the push gateway; SendDataTask's failure branches reach PFG_Alert. */
@RunWith(RobolectricTestRunner.class)
public class PushFirstGenerationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each PFG_Alert is stored as its code, a space and its message, so the last assertion
     * compares the whole ordered list at once.
     */
    private final List<String> alerts = new ArrayList<>();
    private JSONObject fetched;
    private GatewayStandIn gw;

    @Before
    public void setUp() throws Exception {
        gw = Ui.gateway(ctx, 0);
        // AsyncTask work runs inline; its onPostExecute waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        gw.close();
    }

    @Test
    public void qrPushIsFetchedForTheAgentCodeAndFailuresAreAlerted() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the push service hands the app its push id
        String pushId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PREF_PUSH_ID", null);
        Profile profile = new Profile(gw.issueRegistration("alice"));
        profile.setDeviceId("A1B2C3D4E5");
        profile.setPushId(pushId);
        // Sends the profile's parameters, built after the push id was set, to the profile's URL;
        // with the inline executor this request is done before the push is queued.
        new SendDataTask(profile.getUrl(), profile.getParams(null, null, ctx)).execute();
        // The last argument is the agent code; only a getQRCodePush call for that same code finds
        // this push.
        GatewayStandIn.Push push = gw.queuePush(profile.getSn(), "Push Logon", "Sign in?", 60, "AG1");

        // Only the success and alert callbacks record anything; failures and loading changes are
        // ignored by this test.
        PushFirstGeneration pfg = new PushFirstGeneration(ctx, new PushFirstGeneration.PushFirstGenerationInterface() {
            @Override public void PFG_onSuccess(JSONObject response) { fetched = response; }
            @Override public void PFG_onFailure(int code, String message) { }
            @Override public void PFG_Loading(Boolean b, int titleResId, int msgResId) { }
            @Override public void PFG_Alert(int code, String title, String message) { alerts.add(code + " " + message); }
        });
        pfg.getQRCodePush(gw.pgUrl(), profile, "AG1");
        // Runs the queued onPostExecute, which fills fetched through PFG_onSuccess.
        shadowOf(Looper.getMainLooper()).idle();
        PushData data = new PushData(fetched.getString("pushTitle"), fetched.getString("pushContent"));
        assertEquals(push.pgId, data.getPgId());
        assertEquals(gw.pgUrl(), data.getUrl());
        assertEquals(pushId, gw.last("get_qrcode_push").fields.get("pushId"));

        // No push is queued under AG2, which yields alert 66003 with its resource text.
        pfg.getQRCodePush(gw.pgUrl(), profile, "AG2");
        // statusNext only affects the next get_qrcode_push reply; because the call above has
        // already completed inline, this 500 hits the following request and gives code -1.
        gw.statusNext("get_qrcode_push", 500);
        pfg.getQRCodePush(gw.pgUrl(), profile, "AG1");
        // A forced 200 reply makes the next request end in code -3, the Result Empty alert.
        gw.statusNext("get_qrcode_push", 200);
        pfg.getQRCodePush(gw.pgUrl(), profile, "AG1");
        // One idle delivers the three pending onPostExecute calls in the order the requests were
        // made, matching the order in the expected list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("66003 " + ctx.getString(R.string.match_failed_error_66003),
                "-1 Error:Http error:500(-1)", "-3 Error:Result Empty(-3)"), alerts);
    }
}
