/*
 * Checks LicenseVerifier.verify with tokens signed by a P-256 key pair made anew for each test. A
 * well-formed token must yield a License whose aaid list CgFidoLicenseQuery answers exactly.
 * Tampered, wrongly signed, expired, mis-targeted or malformed tokens must each fail with one
 * exact exception class and message text. The verifier below supplies the Base64 decoders and
 * stores whatever id reaches checkId, so a test can see which value the verifier took from the
 * payload.
 */
package app.license;

import static org.junit.Assert.*;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import cg_fido_client_license.LicenseExpiredException;
import cg_fido_client_license.LicenseInvalidException;
import cg_fido_client_license.LicenseSignatureException;
import cg_fido_client_query.LicenseItemNotFoundException;
import cg_fido_client_query.LicenseItemTypeException;
import cg_fido_client_verify.LicenseIdException;
import com.miterio.fidouaf.sdk.license.CgFidoLicenseQuery;
import telvinia.FidoClientException;

/**
 * The licence token rules, with tokens and a key pair the test makes itself (LicenseManager's
 * embedded key is not used: nothing here can pass the app's own licence check).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {
    /**
     * The only header accepted; tests replace alg or drop it to reach the header error.
     */
    static final String HEADER = "{\"alg\":\"ES256\",\"typ\":\"JWT\"}";
    static final String APP = "com.miterio.idexpert_c";

    /**
     * Fresh per test from setUp; publicKey is the X.509 encoding of its public half, in standard
     * Base64 without line breaks.
     */
    KeyPair keys;
    String publicKey;
    /**
     * Last id passed to checkId, null until verify gets that far.
     */
    String checkedId;

    /** Decodes as LicenseManager's verifier does; checkId accepts only this app's id. */
    final LicenseVerifier verifier = new LicenseVerifier() {
        @Override
        public byte[] base64UrlSafeDecode(String s) {
            return Base64.decode(s, Base64.URL_SAFE);
        }

        @Override
        public byte[] base64Decode(String s) {
            return Base64.decode(s, Base64.DEFAULT);
        }

        @Override
        public void checkId(String id) throws FidoClientException {
            // Stored before the comparison, so a rejected id is still visible to the test.
            checkedId = id;
            if (!APP.equals(id)) {
                throw new LicenseIdException("APP ID not correct");
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        keys = newKeys();
        publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void verifiedLicenceListsTheAllowedAaids() throws Exception {
        // Expiry in seconds since the epoch, one year ahead: a clock at 1,700,000,000 s gives
        // 1,731,536,000.
        long nextYear = System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
        License license = verifier.verify(publicKey, token(HEADER,
                "{\"jti\":\"" + APP + "\",\"exp\":" + nextYear + ",\"license\":{\"aaid\":[\"0076#0001\",\"0076#0003\"]}}", keys.getPrivate()));
        // The jti value of the payload is what verify passed to checkId.
        assertEquals(APP, checkedId);
        CgFidoLicenseQuery query = new CgFidoLicenseQuery(license);
        assertTrue(query.isAaidAllowed("0076#0001"));
        assertTrue(query.isAaidAllowed("0076#0003"));
        // Matching is per whole entry: an aaid sharing the prefix of a listed one is not allowed.
        assertFalse(query.isAaidAllowed("0076#9001"));

        // No aaid list, or one that is no array: the query fails (LicenseManager then allows nothing).
        CgFidoLicenseQuery empty = new CgFidoLicenseQuery(verifier.verify(publicKey,
                token(HEADER, "{\"jti\":\"" + APP + "\",\"license\":\"\"}", keys.getPrivate())));
        // The empty licence still verifies; the failure appears only on the query.
        assertThrows(LicenseItemNotFoundException.class, () -> empty.isAaidAllowed("0076#0001"));
        CgFidoLicenseQuery single = new CgFidoLicenseQuery(verifier.verify(publicKey,
                token(HEADER, "{\"jti\":\"" + APP + "\",\"license\":{\"aaid\":\"0076#0001\"}}", keys.getPrivate())));
        assertThrows(LicenseItemTypeException.class, () -> single.isAaidAllowed("0076#0001"));
    }

    @Test
    public void tokensThatMustFail() throws Exception {
        String payload = "{\"jti\":\"" + APP + "\",\"license\":{\"aaid\":[\"0076#0001\"]}}";
        PrivateKey key = keys.getPrivate();

        // A token signed correctly but labelled HS256 is refused at the header, before any
        // signature check.
        assertFails(FidoClientException.class, "header incorrect", token("{\"alg\":\"HS256\",\"typ\":\"JWT\"}", payload, key));
        assertFails(FidoClientException.class, "header incorrect", token("{\"typ\":\"JWT\"}", payload, key));
        // Split into header, payload and signature, to rebuild a token whose payload no longer
        // matches its signature.
        String[] parts = token(HEADER, payload, key).split("\\.");
        // Payload edited from 0001 to 9001 and re-encoded in the same alphabet as token(), so only
        // the signature check can catch it.
        String otherPayload = Base64.encodeToString(payload.replace("0001", "9001").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertFails(LicenseInvalidException.class, "not verified", parts[0] + "." + otherPayload + "." + parts[2]);
        // Well formed, but signed by a key other than the one passed to verify.
        assertFails(LicenseInvalidException.class, "not verified", token(HEADER, payload, newKeys().getPrivate()));
        // A public key that cannot be parsed gives LicenseSignatureException, checked by type here
        // and by message prefix below.
        Exception badKey = assertThrows(LicenseSignatureException.class,
                () -> verifier.verify(Base64.encodeToString(new byte[]{0x30, 0x03, 0x02, 0x01, 0x00}, Base64.NO_WRAP), token(HEADER, payload, key)));
        assertTrue(badKey.getMessage().startsWith("Parse public key fail"));

        // Every "{" is replaced, so the top-level object and the licence object both gain
        // "exp":1000, a time 1000 s after the epoch and long past.
        assertFails(LicenseExpiredException.class, "expire", token(HEADER, payload.replace("{", "{\"exp\":1000,"), key));
        // Renaming jti to id leaves the payload without an app id.
        assertFails(FidoClientException.class, "app id is missing", token(HEADER, payload.replace("\"jti\"", "\"id\""), key));
        // A different id reaches checkId, which throws the LicenseIdException.
        assertFails(LicenseIdException.class, "APP ID not correct", token(HEADER, payload.replace(APP, "com.other.app"), key));
        // A licence that is a number instead of an object.
        assertFails(FidoClientException.class, "license content is not json", token(HEADER, "{\"jti\":\"" + APP + "\",\"license\":5}", key));
        assertFails(FidoClientException.class, "license is missing", token(HEADER, "{\"jti\":\"" + APP + "\"}", key));
    }

    /**
     * Compares the exact class, so a subclass of the expected exception fails; the actual message
     * is shown when the text check fails.
     */
    void assertFails(Class<? extends Exception> type, String text, String token) {
        Exception e = assertThrows(Exception.class, () -> verifier.verify(publicKey, token));
        assertEquals(type, e.getClass());
        assertTrue(e.getMessage(), e.getMessage().contains(text));
    }

    /** header.payload in the standard alphabet (LicenseManager decodes them with DEFAULT), DER signature URL-safe. */
    static String token(String header, String payload, PrivateKey key) throws Exception {
        // The signature covers the two encoded parts joined by a dot, as ASCII bytes.
        String signed = Base64.encodeToString(header.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + "." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(signed.getBytes(StandardCharsets.US_ASCII));
        // SHA256withECDSA in Java yields a DER-encoded signature, which is appended URL-safe and
        // unwrapped.
        return signed + "." + Base64.encodeToString(signer.sign(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the P-256 curve that ES256 signs with.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }
}
