/*
 * Reads both kinds of QR code locally, with no gateway: a first-generation code is JSON with
 * pgUrl, agentCode and an AES-encrypted token list, and a second-generation code is a URL whose
 * query carries pg and qrId. It also checks what PushSecondGeneration stores in shared preferences
 * and how gateway error codes map to texts. The callbacks are dynamic proxies that record only the
 * alert methods, so both generations write to the same alerts list. tokenList builds the encrypted
 * list the way the first-generation reader is expected to decrypt it.
 */
package com.miterio.idexpert_c.model.util.PushVerify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static testsupport.ProfileDb.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.util.HexUtils;
import com.miterio.idexpert_c.model.util.push.PushVerifyError;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ProfileDb;

/** J12/J13/J17: what the QR codes carry, read locally, and the texts shown when they fail. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeContentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> alerts = new ArrayList<>();

    /**
     * Builds a proxy for any callback interface: a method whose name ends in _Alert appends its
     * first and last arguments joined by a space, for example (-1, title, message) becomes "-1
     * message"; every call, recorded or not, returns null.
     */
    private <T> T alerts(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().endsWith("_Alert")) alerts.add(args[0] + " " + args[args.length - 1]);
            return null;
        }));
    }

    /** The token list the gateway puts in a first-generation QR code: AES-CBC under the app's resource key. */
    private String tokenList(String json) throws Exception {
        // the middle part of the key is held by PushFirstGeneration itself
        byte[] key = HexUtils.hexStrToBytes(ctx.getString(R.string.j) + "10905D8A9C9D6B8D9A9102" + ctx.getString(R.string.P3));
        // The IV is fixed here; it ends up as the first 16 bytes of the encoded list, ahead of the
        // ciphertext.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Going to hex and back to bytes only concatenates IV and ciphertext; the Base64 result
        // has no line breaks because of NO_WRAP.
        String hex = HexUtils.bytesToHex(iv) + HexUtils.bytesToHex(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(HexUtils.hexStrToBytes(hex), Base64.NO_WRAP);
    }

    @Test
    public void firstGenerationCodeGivesGatewayAgentAndSelectsTheListedToken() throws Exception {
        // The store starts empty, then gets two tokens, of which the first is selected.
        ProfileManager pm = ProfileDb.emptyDbMode(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        pm.add(token("A000000001")).setSelected(prefs);
        pm.add(token("B000000002"));
        PushFirstGeneration pfg = new PushFirstGeneration(ctx, alerts(PushFirstGeneration.PushFirstGenerationInterface.class));

        // The list names Z999999999, which has no profile, and B000000002, which has one; reading
        // the code moves the selection from A000000001 to B000000002.
        Map<String, String> qr = pfg.analyzeQRCode("{\"pgUrl\":\"https://pg.example/PS\",\"agentCode\":\"Q9\",\"tokenList\":\""
                + tokenList("[\"Z999999999\",\"B000000002\"]") + "\"}");
        assertEquals("https://pg.example/PS", qr.get("pgUrl"));
        assertEquals("Q9", qr.get("agentCode"));
        assertEquals("B000000002", pm.getSelectProfile().getSn());

        // A missing pgUrl gives code -1 and an empty agentCode code -2, both with the not-found
        // text; text that is not JSON gives -1 with the decode-failed text, as the assertion below
        // lists.
        assertNull(pfg.analyzeQRCode("{\"agentCode\":\"Q9\"}"));
        assertNull(pfg.analyzeQRCode("{\"pgUrl\":\"https://pg.example/PS\",\"agentCode\":\"\"}"));
        assertNull(pfg.analyzeQRCode("not json"));
        String notFound = ctx.getString(R.string.match_failed_not_found);
        assertEquals(List.of("-1 " + notFound, "-2 " + notFound, "-1 " + ctx.getString(R.string.match_failed_decode_failed)), alerts);
    }

    @Test
    public void secondGenerationCodeGivesGatewayLabelAndQrIdAndItsDataIsStoredEncrypted() {
        PushSecondGeneration psg = new PushSecondGeneration(ctx, alerts(PushSecondGeneration.PushSecondGenerationInterface.class));
        // Both values come from the URL's query parameters.
        Map<String, String> qr = psg.analyzeQRCode("https://idexpert.example/verify?pg=eu-1&qrId=Q1");
        assertEquals("eu-1", qr.get("pg"));
        assertEquals("Q1", qr.get("qrId"));
        // A missing pg or qrId is reported as not found and a URL of another kind as a decode
        // failure; these alerts carry a null code, which prints as "null".
        assertNull(psg.analyzeQRCode("https://idexpert.example/verify?qrId=Q1"));
        assertNull(psg.analyzeQRCode("https://idexpert.example/verify?pg=eu-1"));
        assertNull(psg.analyzeQRCode("mailto:x"));
        String notFound = ctx.getString(R.string.match_failed_not_found);
        assertEquals(List.of("null " + notFound, "null " + notFound, "null " + ctx.getString(R.string.match_failed_decode_failed)), alerts);

        String data = "{\"challenge\":\"c1\",\"application\":\"VPN\",\"timeStamp\":1700000000}";
        // The expected timestamp below equals the timeStamp field inside data, not the longer
        // seventh argument.
        psg.setData("alice", "3132", "A000000001", data, "https://pg.example/PS", "Q1", "1700000000123", "c1", false, "");
        assertEquals("1700000000", psg.getData(PushSecondGeneration.PSG_Data.PSG_TIMESTAMP));
        assertEquals(data, psg.getData(PushSecondGeneration.PSG_Data.PSG_DATA));
        assertEquals("A000000001", psg.getData(PushSecondGeneration.PSG_Data.PSG_SN));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The preference holds something other than the plain serial number, while getData still
        // returns it in the clear; PSG_ISFIDO is read with default true so the assertion only
        // passes if false was really written.
        assertNotEquals("A000000001", prefs.getString("PSG_SN", null));
        assertEquals(false, prefs.getBoolean("PSG_ISFIDO", true));
    }

    @Test
    public void gatewayCodesMapToTheirTexts() {
        // Known gateway codes map to their own texts and ignore the message; an unknown code such
        // as 500 is formatted as "Error:" plus message plus the code in brackets.
        assertEquals(ctx.getString(R.string.match_failed_error_66001), MatchFailed.getMessage(ctx, 66001, "x"));
        assertEquals(ctx.getString(R.string.match_failed_error_66303), MatchFailed.getMessage(ctx, 66303, "x"));
        assertEquals("Error:busy(500)", MatchFailed.getMessage(ctx, 500, "busy"));
        // PushVerifyError constants hold string resource ids, so they are compared by the text
        // each id resolves to.
        assertEquals(ctx.getString(R.string.I2), ctx.getString(PushVerifyError.HTTP_ERROR.getString()));
        assertEquals(ctx.getString(R.string.a3), ctx.getString(PushVerifyError.DATA_IS_EMPTY_ERROR.getString()));
    }
}
