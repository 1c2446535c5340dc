/*
 * Runs FidoClientActivity end to end under Robolectric with the keystore provider from testsupport
 * and a network hook that serves the trusted-facets list only for APP_ID. setUp signs the package
 * with a fixed certificate, derives the matching facet id and fills a FidoAuthenticators with
 * every authenticator marked allowed. start() builds the intent extras, installs the callback
 * FidoValidator reports to and launches the activity; the pattern dialog or the biometric prompt
 * callback is then driven by hand. Results arrive in the result and resultAaid fields, and
 * responses are checked by decoding their JSON and walking their TLV assertions with item() and
 * value().
 */
package com.miterio.fidouaf.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.fidouaf.authenticator.pattern.PatternDialogFragment;
import com.miterio.fidouaf.authenticator.pattern.PatternLockView;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.idexpert_c.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import app.fido.client.AbstractAuthenticatorClient;
import app.fido.client.AuthenticatorClient;
import app.fido.client.FidoAuthenticators;
import app.fido.storage.AuthenticatorConfig;
import testsupport.AndroidKeyStoreProvider;
import x2.IntentHelper;
import z2.FidoValidator;

/**
 * The FIDO UAF client behind the licence check: the licence check (LicenseManager) can never pass, so
 * these tests fill the allowed-authenticator map as loadAllowedAuthenticators does after it, and hand the
 * activity the intent and callback that CgFidoClient.uafOperation would.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoClientActivityTest {
    /**
     * App ID of most requests; the network hook serves the facets list only for this exact string.
     */
    static final String APP_ID = "https://fido.example/v1/ide/facets";
    static final String USER = "SN01#000";
    /**
     * Aaids of the pattern and biometric authenticators, named in the request policies below.
     */
    static final String PATTERN = "0076#0003";
    static final String BIOMETRIC = "0076#0001";
    /**
     * URL-safe Base64 without padding or line breaks, the form challenges, key ids and transaction
     * content take here.
     */
    static final int B64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    Application app;
    String facetId;
    String facets;
    FidoAuthenticators authenticators;
    /**
     * Set by the callback start() installs; null until the activity reports.
     */
    UafOperationResult result;
    /**
     * Only the without-aaid callback fills this field.
     */
    String resultAaid;

    @Before
    public void setUp() throws Exception {
        // Makes the "AndroidKeyStore" type available, which keyStore() and the authenticators
        // load.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        byte[] cert = "test signing certificate".getBytes(StandardCharsets.UTF_8);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(cert)};
        // The facet id is the SHA-1 of the signing certificate, Base64 without padding, after the
        // apk-key-hash prefix.
        facetId = "android:apk-key-hash:" + Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert), Base64.NO_WRAP | Base64.NO_PADDING);
        // The hook reads this field at each call, so changing it later changes what is served.
        facets = "{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"" + facetId + "\"]}]}";
        IntentHelper.netManager = (url, postData, callback) -> {
            if (APP_ID.equals(url)) {
                callback.onSuccess(facets);
            } else {
                // Any other URL fails, which a request with another app ID turns into
                // GET_FACET_ID_FROM_RP_FAIL.
                callback.onFailure("code = 404");
            }
        };
        // A secure keyguard and a biometric manager that can authenticate, so both authenticator
        // kinds are usable.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        FidoClientConfig config = new FidoClientConfig();
        config.getAuthenticator().getBiometricAuthenticator().setAllowWeakType(true);
        authenticators = new FidoAuthenticators(app, config);
        // Each authenticator reloads its store and is put in the allowed map under its aaid, as
        // the licence-gated loading would.
        for (AuthenticatorClient client : authenticators.authenticators.values()) {
            client.reloadStore();
            authenticators.allowedAuthenticators.put(client.getAuthenticator().aaid, client);
        }
        // The activity reads this static, so it must be set before any activity starts.
        FidoClientActivity.fidoAuthenticators = authenticators;
    }

    @After
    public void tearDown() {
        // All hooks are statics; clearing them keeps callbacks, authenticators and the network
        // hook from reaching the next test.
        AndroidKeyStoreProvider.uninstall();
        FidoValidator.operationCallback = null;
        FidoValidator.operationWithoutAaidCallback = null;
        FidoClientActivity.fidoAuthenticators = null;
        IntentHelper.netManager = null;
    }

    @Test
    public void patternRegistrationReturnsSignedAssertionAndStoresKey() throws Exception {
        String challenge = challenge(32);
        FidoClientActivity activity = start(reg(APP_ID, USER, challenge, PATTERN, "s1"), PATTERN);
        // Nodes 0,1,2,5 are drawn twice: once to set the pattern and once to confirm it.
        drawRegistration(activity, 0, 1, 2, 5);

        assertEquals(0, result.errorCode);
        JsonObject response = uafResponse();
        assertEquals("Reg", response.getAsJsonObject("header").get("op").getAsString());
        String fcParams = response.get("fcParams").getAsString();
        // fcParams is Base64url JSON carrying this request's app ID, challenge and facet id.
        JsonObject fc = JsonParser.parseString(new String(Base64.decode(fcParams, Base64.URL_SAFE), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(APP_ID, fc.get("appID").getAsString());
        assertEquals(challenge, fc.get("challenge").getAsString());
        assertEquals(facetId, fc.get("facetID").getAsString());

        JsonObject assertion = response.getAsJsonArray("assertions").get(0).getAsJsonObject();
        assertEquals("UAFV1TLV", assertion.get("assertionScheme").getAsString());
        // The top-level item holds the registration data, whose key-registration item is checked
        // for the aaid, the hash of fcParams, the public key and the key id.
        byte[] reg = value(item(Base64.decode(assertion.get("assertion").getAsString(), Base64.URL_SAFE), 0x3E01));
        byte[] krd = item(reg, 0x3E03);
        assertEquals(PATTERN, new String(value(item(value(krd), 0x2E0B)), StandardCharsets.US_ASCII));
        assertArrayEquals(sha256(fcParams.getBytes(StandardCharsets.US_ASCII)), value(item(value(krd), 0x2E0A)));
        PublicKey key = publicKey(value(item(value(krd), 0x2E0C)));
        // The signature covers the whole key-registration item, header included, and verifies with
        // the key it carries.
        assertTrue(verifies(key, krd, value(item(value(item(reg, 0x3E08)), 0x2E06))));

        String keyId = Base64.encodeToString(value(item(value(krd), 0x2E09)), B64URL);
        AbstractAuthenticatorClient pattern = (AbstractAuthenticatorClient) authenticators.getAuthenticator(PATTERN);
        // The key id in the assertion is the one the authenticator stored for APP_ID and USER,
        // with counter 0.
        assertEquals(keyId, pattern.getKeyId(APP_ID, USER));
        assertEquals(0, pattern.store.findEntry(APP_ID, USER).counter);
        // The pattern is stored per key id as its node digits joined, so 0,1,2,5 gives "0125".
        assertEquals("0125", patternPrefs().getString(keyId, null));
        // The keystore entry under the key's alias holds the same public key.
        assertEquals(key, keyStore().getCertificate(aliasOf(keyId)).getPublicKey());
    }

    @Test
    public void patternAuthenticationSignsWithRegisteredKeyAndRaisesCounter() throws Exception {
        String keyId = registerPattern(USER);
        String tx = "Pay 100";
        // An empty aaid on the intent makes start() install the without-aaid callback, so
        // resultAaid tells which authenticator the policy chose.
        FidoClientActivity activity = start(auth(APP_ID, challenge(16), "{\"aaid\":[\"" + PATTERN + "\"],\"keyIDs\":[\"" + keyId + "\"]}", tx), "");
        PatternDialogFragment dialog = dialog(activity);
        // The dialog shows the transaction text decoded.
        assertEquals(tx, dialog.transactionTextView.getText().toString());
        draw(activity, 0, 1, 2, 5);

        assertEquals(0, result.errorCode);
        assertEquals(PATTERN, resultAaid);
        JsonObject response = uafResponse();
        byte[] authAssertion = value(item(Base64.decode(response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion").getAsString(), Base64.URL_SAFE), 0x3E02));
        byte[] signed = item(authAssertion, 0x3E04);
        assertArrayEquals(Base64.decode(keyId, Base64.URL_SAFE), value(item(value(signed), 0x2E09)));
        // The counter travels as 4 little-endian bytes, here 1 after the registration's 0.
        assertArrayEquals(new byte[]{1, 0, 0, 0}, value(item(value(signed), 0x2E0D)));
        // The signed data carries the SHA-256 of the transaction text's UTF-8 bytes.
        assertArrayEquals(sha256(tx.getBytes(StandardCharsets.UTF_8)), value(item(value(signed), 0x2E10)));
        PublicKey key = keyStore().getCertificate(aliasOf(keyId)).getPublicKey();
        assertTrue(verifies(key, signed, value(item(authAssertion, 0x2E06))));
        assertEquals(1, ((AbstractAuthenticatorClient) authenticators.getAuthenticator(PATTERN)).store.findEntry(APP_ID, USER).counter);
    }

    @Test
    public void deregistrationRemovesKeyEntryAndPattern() throws Exception {
        String keyId = registerPattern(USER);
        // Two users under the same app ID leave two keys in the keystore.
        String otherKeyId = registerPattern("other#000");
        start("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"" + APP_ID + "\"},"
                + "\"authenticators\":[{\"aaid\":\"" + PATTERN + "\",\"keyID\":\"" + keyId + "\"}]}]", "");

        assertEquals(0, result.errorCode);
        // The deregistration answers with one empty object; only USER's key and pattern entry are
        // removed.
        assertEquals("[{}]", result.message);
        assertFalse(authenticators.getAuthenticator(PATTERN).isRegistered(APP_ID, USER));
        assertEquals(1, keyStore().size());
        assertNull(patternPrefs().getString(keyId, null));

        // What CgFidoClient.deregister (FidoHelper.deregisterAll) runs for a profile's app ID and user.
        authenticators.getAuthenticator(PATTERN).removeKey(APP_ID, "other#000");
        assertFalse(authenticators.getAuthenticator(PATTERN).isRegistered(APP_ID, "other#000"));
        assertEquals(0, keyStore().size());
        assertNull(patternPrefs().getString(otherKeyId, null));

        // An aaid no authenticator has is a protocol error.
        start("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"" + APP_ID + "\"},"
                + "\"authenticators\":[{\"aaid\":\"bad\",\"keyID\":\"" + keyId + "\"}]}]", "");
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, result.errorCode);
    }

    @Test
    public void biometricRegistrationAndAuthenticationGoThroughThePromptCallback() throws Exception {
        FidoClientActivity activity = start(reg(APP_ID, USER, challenge(32), BIOMETRIC, "s1"), BIOMETRIC);
        // The biometric authenticator waits for the prompt, so nothing is reported until its
        // callback is called.
        assertNull(result);
        promptCallback(activity).onAuthenticationSucceeded(promptResult());
        // Drains the work the success callback posted before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result.errorCode);
        assertTrue(authenticators.getAuthenticator(BIOMETRIC).isRegistered(APP_ID, USER));

        String keyId = authenticators.getAuthenticator(BIOMETRIC).getKeyId(APP_ID, USER);
        activity = start(auth(APP_ID, challenge(16), "{\"aaid\":[\"" + BIOMETRIC + "\"],\"keyIDs\":[\"" + keyId + "\"]}", null), "");
        promptCallback(activity).onAuthenticationSucceeded(promptResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result.errorCode);
        assertEquals(BIOMETRIC, resultAaid);
        assertEquals(1, ((AbstractAuthenticatorClient) authenticators.getAuthenticator(BIOMETRIC)).store.findEntry(APP_ID, USER).counter);

        // The user cancels the prompt: USER_CANCELLED, and the key made for this registration is gone.
        activity = start(reg(APP_ID, "other#000", challenge(32), BIOMETRIC, "s1"), BIOMETRIC);
        promptCallback(activity).onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "取消");
        assertEquals(ErrorCode.USER_CANCELLED.id, result.errorCode);
        // Only the key of the first biometric registration remains.
        assertEquals(1, keyStore().size());
        assertFalse(authenticators.getAuthenticator(BIOMETRIC).isRegistered(APP_ID, "other#000"));
    }

    @Test
    public void registrationRequestRules() throws Exception {
        String ok = challenge(32);
        // Each run changes one field of an otherwise valid registration: empty username, a 7- or
        // 65-byte challenge, an aaid of the form ABCD#000G, empty serverData, an http app ID.
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(reg(APP_ID, "", ok, PATTERN, "s1"), PATTERN));
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(reg(APP_ID, USER, challenge(7), PATTERN, "s1"), PATTERN));
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(reg(APP_ID, USER, challenge(65), PATTERN, "s1"), PATTERN));
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(reg(APP_ID, USER, ok, "ABCD#000G", "s1"), PATTERN));
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(reg(APP_ID, USER, ok, PATTERN, ""), PATTERN));
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(reg("http://fido.example/v1/ide/facets", USER, ok, PATTERN, "s1"), PATTERN));
        String one = reg(APP_ID, USER, ok, PATTERN, "s1");
        // Dropping one copy's closing bracket and the other's opening one gives [{...},{...}], an
        // array of two requests, which is refused.
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(one.substring(0, one.length() - 1) + "," + one.substring(1), PATTERN));
        // The hook fails for this URL, so no facets list is obtained.
        assertEquals(ErrorCode.GET_FACET_ID_FROM_RP_FAIL.id, run(reg("https://other.example/facets", USER, ok, PATTERN, "s1"), PATTERN));
        // With the intent naming aaid 0076#9001 instead of the request's aaid, USER_NOT_ENROLLED
        // is reported.
        assertEquals(ErrorCode.USER_NOT_ENROLLED.id, run(reg(APP_ID, USER, ok, PATTERN, "s1"), "0076#9001"));
        facets = facets.replace(facetId, "android:apk-key-hash:someoneElse");
        // The served list no longer holds this app's facet id.
        assertEquals(ErrorCode.UNTRUSTED_FACET_ID.id, run(reg(APP_ID, USER, ok, PATTERN, "s1"), PATTERN));
        // None of the refused requests left a key behind.
        assertEquals(0, keyStore().size());
    }

    @Test
    public void authenticationAndIntentRules() throws Exception {
        String keyId = registerPattern(USER);
        // The registration's app ID and user may not register twice.
        assertEquals(ErrorCode.USER_ENROLLED_ALREADY.id, run(reg(APP_ID, USER, challenge(32), PATTERN, "s1"), PATTERN));
        // A policy naming a key this device does not hold, or an accepted set of two criteria, matches no authenticator.
        String unknownKey = Base64.encodeToString(new byte[32], B64URL);
        assertEquals(ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, run(auth(APP_ID, challenge(16), "{\"aaid\":[\"" + PATTERN + "\"],\"keyIDs\":[\"" + unknownKey + "\"]}", null), ""));
        assertEquals(ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, run(auth(APP_ID, challenge(16), "{\"aaid\":[\"" + PATTERN + "\"]},{\"aaid\":[\"" + BIOMETRIC + "\"]}", null), ""));
        // The policy picks the authenticator, but no key is held for this app ID (an empty one is the facet id).
        assertEquals(ErrorCode.KEY_DISAPPEARED_PERMANENTLY.id, run(auth("", challenge(16), "{\"aaid\":[\"" + PATTERN + "\"]}", null), ""));
        // A result type is no request; without a facet id nothing is processed.
        Bundle bad = extras(auth(APP_ID, challenge(16), "{\"aaid\":[\"" + PATTERN + "\"],\"keyIDs\":[\"" + keyId + "\"]}", null), "");
        bad.putString("UAFIntentType", UAFIntentType.UAF_OPERATION_RESULT.name());
        // A bundle typed as a result instead of an operation is refused as a protocol error.
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, run(bad));
        // Without signatures on the package no facet id can be derived.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        assertEquals(ErrorCode.GET_FACET_ID_FAIL.id, run(reg(APP_ID, USER, challenge(32), PATTERN, "s1"), PATTERN));
    }

    @Test
    public void patternDialogRules() throws Exception {
        FidoClientActivity activity = start(reg(APP_ID, USER, challenge(32), PATTERN, "s1"), PATTERN);
        PatternDialogFragment dialog = dialog(activity);
        // Three nodes are one short of the minimum of four the hint names.
        draw(activity, 0, 1, 2);
        dialog.okButton.performClick();
        assertEquals(app.getString(R.string.cg_pattern_least_node_number_message, 4), dialog.hintTextView.getText().toString());
        draw(activity, 0, 1, 2, 5);
        dialog.okButton.performClick();
        // The confirming draw 0,1,2,4 differs from 0,1,2,5, so the hint changes and nothing is
        // reported yet.
        draw(activity, 0, 1, 2, 4);
        assertEquals(app.getString(R.string.cg_pattern_not_same), dialog.hintTextView.getText().toString());
        assertNull(result);
        // A matching confirmation completes the registration.
        draw(activity, 0, 1, 2, 5);
        assertEquals(0, result.errorCode);
        String keyId = authenticators.getAuthenticator(PATTERN).getKeyId(APP_ID, USER);

        // Five wrong patterns lock the dialog; the right one is then ignored.
        activity = start(auth(APP_ID, challenge(16), "{\"aaid\":[\"" + PATTERN + "\"],\"keyIDs\":[\"" + keyId + "\"]}", null), "");
        dialog = dialog(activity);
        for (int i = 0; i < 5; i++) {
            draw(activity, 3, 4, 5, 6);
        }
        // The lock message carries 5 and 60, and a non-zero lock_time is stored in the pattern
        // preferences.
        assertEquals(app.getString(R.string.cg_pattern_lock_message, 5, 60), dialog.hintTextView.getText().toString());
        assertNotEquals(0L, patternPrefs().getLong("lock_time", 0));
        draw(activity, 0, 1, 2, 5);
        assertNull(result);

        // Cancelling a registration ends it with USER_CANCELLED and deletes the new key.
        activity = start(reg(APP_ID, "other#000", challenge(32), PATTERN, "s1"), PATTERN);
        dialog(activity).cancelImageView.performClick();
        // Drains the posted cancel handling before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.USER_CANCELLED.id, result.errorCode);
        assertEquals(1, keyStore().size());
    }

    // ---- helpers ----

    String registerPattern(String user) throws Exception {
        FidoClientActivity activity = start(reg(APP_ID, user, challenge(32), PATTERN, "s1"), PATTERN);
        drawRegistration(activity, 0, 1, 2, 5);
        assertEquals(0, result.errorCode);
        return authenticators.getAuthenticator(PATTERN).getKeyId(APP_ID, user);
    }

    /**
     * Draws the pattern, presses OK to move to confirmation, then draws it again.
     */
    void drawRegistration(FidoClientActivity activity, Integer... nodes) {
        draw(activity, nodes);
        dialog(activity).okButton.performClick();
        draw(activity, nodes);
    }

    static String challenge(int bytes) {
        // Every byte is 7 and only the length matters to the tests; 32 bytes encode to 43
        // characters.
        byte[] b = new byte[bytes];
        Arrays.fill(b, (byte) 7);
        return Base64.encodeToString(b, B64URL);
    }

    static String reg(String appId, String user, String challenge, String aaid, String serverData) {
        // One Reg request in a one-element array with a single criterion naming aaid; the
        // arguments are pasted in unescaped.
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"" + appId + "\",\"serverData\":\"" + serverData + "\"},"
                + "\"challenge\":\"" + challenge + "\",\"username\":\"" + user + "\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}}]";
    }

    static String auth(String appId, String challenge, String criteria, String tx) {
        // A given transaction is text/plain with Base64url content of its UTF-8 bytes; without one
        // the field is left out.
        String transaction = tx == null ? "" : ",\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\""
                + Base64.encodeToString(tx.getBytes(StandardCharsets.UTF_8), B64URL) + "\"}]";
        // criteria is inserted raw into the single accepted set, so passing two objects makes one
        // set of two criteria.
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\"" + appId + "\",\"serverData\":\"s\"},"
                + "\"challenge\":\"" + challenge + "\"" + transaction + ",\"policy\":{\"accepted\":[[" + criteria + "]]}}]";
    }

    /** The extras CgFidoClient.uafOperation puts on the client intent. */
    static Bundle extras(String uafArray, String aaid) {
        JsonObject message = new JsonObject();
        // The UAF array travels as a string inside the message JSON.
        message.addProperty("uafProtocolMessage", uafArray);
        Bundle data = new Bundle();
        data.putString("message", message.toString());
        data.putString("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
        // Channel bindings with every field null.
        data.putString("channelBindings", "{\"serverEndPoint\":null,\"tlsServerCertificate\":null,\"tlsUnique\":null,\"cid_pubkey\":null}");
        data.putString("aaid", aaid);
        data.putString("transaction_id", null);
        return data;
    }

    FidoClientActivity start(String uafArray, String aaid) { return start(extras(uafArray, aaid)); }

    FidoClientActivity start(Bundle data) {
        result = null;
        resultAaid = null;
        // As CgFidoClient.uafOperation: an intent without aaid reports to the callback told the chosen aaid.
        if ("".equals(data.getString("aaid"))) {
            FidoValidator.operationWithoutAaidCallback = new UafOperationWithoutAaidCallback() {
                @Override public void onOperationComplete(String aaid, UafOperationResult r) { result = r; resultAaid = aaid; }
                @Override public void onOperationFailed(String aaid, UafOperationResult r) { result = r; resultAaid = aaid; }
            };
        } else {
            FidoValidator.operationCallback = new UafOperationCallback() {
                @Override public void onOperationComplete(UafOperationResult r) { result = r; }
                @Override public void onOperationFailed(UafOperationResult r) { result = r; }
            };
        }
        Intent intent = new Intent(app, FidoClientActivity.class).putExtras(data);
        // setup() creates, starts and resumes the activity, which reads the extras and begins the
        // operation.
        FidoClientActivity activity = Robolectric.buildActivity(FidoClientActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    int run(String uafArray, String aaid) { return run(extras(uafArray, aaid)); }

    /**
     * Throws NullPointerException when no callback fired, which fails the calling test.
     */
    int run(Bundle data) { start(data); return result.errorCode; }

    JsonObject uafResponse() {
        // uafMessage is JSON whose uafProtocolMessage is itself a JSON array held as a string; its
        // first element is the response.
        String array = JsonParser.parseString(result.uafMessage).getAsJsonObject().get("uafProtocolMessage").getAsString();
        return JsonParser.parseString(array).getAsJsonArray().get(0).getAsJsonObject();
    }

    static PatternDialogFragment dialog(FidoClientActivity activity) {
        // Fails the test when no pattern dialog has been added to the activity.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PatternDialogFragment) {
                return (PatternDialogFragment) fragment;
            }
        }
        throw new AssertionError("no pattern dialog");
    }

    /** What PatternLockView hands its CallBack when the finger lifts. */
    static void draw(FidoClientActivity activity, Integer... nodes) {
        // Calls the dialog's pattern callback directly with the drawn node indices, then drains
        // posted work.
        dialog(activity).onPatternComplete(new PatternLockView.Pattern(Arrays.asList(nodes)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The AuthenticationCallback the authenticator handed to its BiometricPrompt. */
    static BiometricPrompt.AuthenticationCallback promptCallback(FidoClientActivity activity) throws Exception {
        // A ViewModelProvider on the activity returns the model kept for that activity, and the
        // non-public getter returns the callback stored in it.
        BiometricViewModel model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        Method getter = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        getter.setAccessible(true);
        return (BiometricPrompt.AuthenticationCallback) getter.invoke(model);
    }

    static BiometricPrompt.AuthenticationResult promptResult() throws Exception {
        // The constructor is not public; success here carries no crypto object and the biometric
        // result type.
        Constructor<BiometricPrompt.AuthenticationResult> c = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        c.setAccessible(true);
        return c.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    }

    /**
     * The pattern authenticator's preference file, holding a pattern per key id and lock_time.
     */
    SharedPreferences patternPrefs() { return app.getSharedPreferences("cg_fido_pattern_data", 0); }

    static String aliasOf(String keyId) { return AuthenticatorConfig.getKeyAlias(APP_ID, keyId); }

    /** The whole TLV item (tag, length, value) with this tag at the top level of data. */
    static byte[] item(byte[] data, int tag) {
        // Tag and length are 2 bytes each, little-endian: 01 3E 03 00 followed by 3 bytes is tag
        // 0x3E01, length 3, a 7-byte item. Only the top level is walked, jumping 4 + length each
        // time.
        for (int i = 0; i + 4 <= data.length; ) {
            int t = (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8;
            int length = (data[i + 2] & 0xFF) | (data[i + 3] & 0xFF) << 8;
            if (t == tag) {
                return Arrays.copyOfRange(data, i, i + 4 + length);
            }
            i += 4 + length;
        }
        throw new AssertionError("no tag " + Integer.toHexString(tag));
    }

    static KeyStore keyStore() throws Exception { KeyStore k = KeyStore.getInstance("AndroidKeyStore"); k.load(null); return k; }

    /**
     * Drops the 4-byte tag and length header.
     */
    static byte[] value(byte[] item) { return Arrays.copyOfRange(item, 4, item.length); }

    static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }

    /**
     * The key bytes are an X.509-encoded EC public key.
     */
    static PublicKey publicKey(byte[] encoded) throws Exception { return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)); }

    static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        // ECDSA with SHA-256 over data; verify expects the signature in DER form.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
