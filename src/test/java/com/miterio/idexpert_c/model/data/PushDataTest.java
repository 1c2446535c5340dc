/*
 * Tests PushData built two ways: from a title and a raw payload string, as when a push arrives,
 * and from a stored JSON object holding title and message, as when history is read back. The first
 * test checks the parsed fields, the reply bodies from confirmData, cancelData and
 * confirmWithFidoResponse, and the detail text from getLocalize. Its expected signature is
 * computed here with HmacSHA256 over the challenge using the hex key, which ties PushData to that
 * algorithm and to hex output. The second test checks how getLocalize orders and limits extra
 * otherInfo keys, and how it falls back to an HTML message when otherInfo is empty.
 */
package com.miterio.idexpert_c.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.util.HexUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5/J18: a push payload, the reply bodies built from it and the detail text shown for it. */
@RunWith(RobolectricTestRunner.class)
public class PushDataTest {
    /**
     * Hex text of the HMAC key, turned into bytes by HexUtils.hexStrToBytes here; PushData must
     * derive the same bytes for the signatures to match.
     */
    private static final String KEY = "3132333435363738393031323334353637383930313233343536373839303132";
    /**
     * The request time in milliseconds; the payload sends it in seconds ("1700000000"), and
     * getRequestTime turns it back into 1_700_000_000_000.
     */
    private static final long REQUEST = 1_700_000_000_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static JSONObject payload(JSONObject otherInfo) throws Exception {
        return new JSONObject().put("sn", "A000000001").put("account", "alice").put("vt", 60)
                .put("Url", "https://pg.example/PS").put("PG_ID", "PG1").put("challenge", "c1").put("message", "Sign in?")
                .put("requestTime", String.valueOf(REQUEST / 1000)).put("otherInfo", otherInfo);
    }

    private String time(int resId, long millis) {
        // Uses the JVM's default time zone, so the expected line matches PushData only if PushData
        // formats in that same zone and pattern.
        return ctx.getString(resId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)));
    }

    @Test
    public void pushIsParsedAndItsRepliesCarryTheSignedChallenge() throws Exception {
        JSONObject otherInfo = new JSONObject().put("Application", "VPN").put("Account", "alice")
                .put("Client_IP", "10.0.0.1").put("PC_Name", "PC1").put("Redirect_Url", "https://r.example")
                .put("GeoFence", new JSONArray().put(new JSONObject().put("markName", "HQ").put("lat", 25.0).put("radius", 1)));
        // agentCode and uafRequest sit at the payload's top level, not inside otherInfo; the
        // history push below has no uafRequest and isFidoPush is false there.
        PushData push = new PushData("Push Logon", payload(otherInfo).put("agentCode", "Q9").put("uafRequest", "dWFm").toString());
        assertEquals("alice", push.getAcct());
        assertEquals(REQUEST, push.getRequestTime());
        assertEquals("timeout", push.getStatus());          // unanswered
        assertTrue(push.isFidoPush());
        assertEquals("HQ", push.getGeoFence().get(0).markName);
        assertEquals("https://r.example", push.getRedirect_Url());
        // A known title maps to a string resource, while an unknown title such as "Other" below is
        // returned unchanged.
        assertEquals(ctx.getString(R.string.push_logon_title), push.getTitle(ctx));

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexUtils.hexStrToBytes(KEY), "HmacSHA256"));
        String signature = HexUtils.bytesToHex(mac.doFinal("c1".getBytes(StandardCharsets.UTF_8)));
        Location location = new Location("gps");
        location.setLatitude(25.5);
        location.setLongitude(121.25);
        // The confirm body's field order is operation, challenge, signature, pg_id, then lat and
        // lon from the location; cancelData given null has only operation and pg_id.
        assertEquals("operation=receive_confirm_msg_challenge&challenge=c1&signature=" + signature
                + "&pg_id=PG1&lat=25.5&lon=121.25", push.confirmData(KEY, location));
        assertEquals("operation=cancel_confirm_msg&pg_id=PG1", push.cancelData(null));
        // uafResponse and context go between the signature and pg_id, and a null location adds no
        // coordinates.
        assertEquals("operation=receive_confirm_msg_challenge&challenge=c1&signature=" + signature
                + "&uafResponse=UAF&context=CTX&pg_id=PG1", push.confirmWithFidoResponse("CTX", KEY, "UAF", null));

        // Line order is application, account, request time, PC name, client IP, agent code, then
        // redirect URL; GeoFence is not printed, and every line ends with a newline.
        assertEquals(ctx.getString(R.string.s) + ": VPN\n" + ctx.getString(R.string.i) + ": alice\n"
                + time(R.string.c2, REQUEST) + "\n" + ctx.getString(R.string.z2) + ": PC1\n"
                + ctx.getString(R.string.S) + ": 10.0.0.1\n" + ctx.getString(R.string.J2) + ": Q9\n"
                + ctx.getString(R.string.y2) + ": https://r.example\n", push.getLocalize(ctx, false));

        // History form: the payload is the message string with isManual true; with no answer
        // recorded the status reads "not arrived", and the receive time equals the request time.
        PushData history = new PushData(new JSONObject().put("title", "Other").put("message", payload(otherInfo).put("isManual", true).toString()));
        assertEquals("not arrived", history.getStatus());
        assertEquals(REQUEST, history.getReceiveTime());
        assertTrue(history.isManual());
        assertFalse(history.isFidoPush());
        assertEquals("Other", history.getTitle(ctx));
    }

    @Test
    public void detailTextShowsTheRequestTimeWhenConfirmedAtMostSixMoreLinesAndTheLegacyMessage() throws Exception {
        // With true passed to getLocalize, Request_Time is shown first under label n3, ahead of
        // the request-time line.
        JSONObject otherInfo = new JSONObject().put("Request_Time", "2000-01-01 00:00:00");
        String[] keys = {"Zeta", "alpha", "Beta_Name", "gamma", "Delta", "epsilon", "Eta"};
        // Each of the seven extra keys maps to its own first letter, so "Beta_Name" gives "B".
        for (String key : keys) otherInfo.put(key, key.substring(0, 1));
        PushData push = new PushData("Push Logon", payload(otherInfo).toString());
        // Worked case: of seven extra keys only six print, sorted without regard to case (alpha,
        // Beta Name, Delta, epsilon, Eta, gamma); Zeta is dropped, underscores become spaces, and
        // the last line has no trailing newline.
        assertEquals(ctx.getString(R.string.n3) + ": 2000-01-01 00:00:00\n" + time(R.string.c2, REQUEST) + "\n"
                + "alpha: a\nBeta Name: B\nDelta: D\nepsilon: e\nEta: E\ngamma: g", push.getLocalize(ctx, true));

        // Empty otherInfo plus an HTML message: the paragraph tags are removed, each <br /> starts
        // a line, Application and Account get their localized labels, and the message's own
        // request-time line is replaced by the payload time with a leading space.
        PushData legacy = new PushData("Push Logon", payload(new JSONObject()).put("message",
                "<p>Application: VPN<br />Account: alice<br />Request time: 2023-11-14</p>").toString());
        assertEquals(ctx.getString(R.string.s) + ": VPN\n" + ctx.getString(R.string.i) + ": alice\n "
                + time(R.string.c2, REQUEST) + "\n", legacy.getLocalize(ctx, false));
    }
}
