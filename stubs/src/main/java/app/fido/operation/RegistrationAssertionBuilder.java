/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Builds the UAFV1TLV registration assertion (UAF Authenticator Commands, TAG_UAFV1_REG_ASSERTION):
 * the key registration data (AAID, assertion info, final challenge hash, key id, counters, public
 * key) signed with the new key itself (basic surrogate attestation).
 */
package app.fido.operation;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import app.fido.storage.AuthenticatorConfig;
import app.fido.storage.AuthenticatorStorage;

public class RegistrationAssertionBuilder {
    static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    static final int TAG_UAFV1_KRD = 0x3E03;
    static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    static final int TAG_SIGNATURE = 0x2E06;
    static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    static final int TAG_KEYID = 0x2E09;
    static final int TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    static final int TAG_AAID = 0x2E0B;
    static final int TAG_PUB_KEY = 0x2E0C;
    static final int TAG_COUNTERS = 0x2E0D;
    static final int TAG_ASSERTION_INFO = 0x2E0E;
    static final int TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    static final int TAG_TRANSACTION_CONTENT_HASH = 0x2E10;
    static final int AUTHENTICATOR_VERSION = 1;
    /** UAF_ALG_KEY_ECC_X962_DER: the public key as a DER SubjectPublicKeyInfo. */
    static final int PUBLIC_KEY_ENCODING = 0x0101;
    static final int BASE64_URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private final Authenticator authenticator;
    private final AuthenticatorStorage backend;

    public RegistrationAssertionBuilder(Authenticator authenticator, AuthenticatorStorage backend) {
        this.authenticator = authenticator;
        this.backend = backend;
    }

    /** signature must be initialised for signing with the key of keyId. */
    public AsmResponse register(AsmRequest request, String keyId, Signature signature) throws Exception {
        RegisterIn args = (RegisterIn) request.args;
        byte[] publicKey = ((AuthenticatorConfig) backend).getPublicKey(keyId, args.appID).getEncoded();
        byte[] krd = tlv(TAG_UAFV1_KRD,
                tlv(TAG_AAID, authenticator.aaid.getBytes(StandardCharsets.US_ASCII)),
                tlv(TAG_ASSERTION_INFO, le(AUTHENTICATOR_VERSION, 2), le(1, 1), le(authenticator.authenticationAlgorithm, 2), le(PUBLIC_KEY_ENCODING, 2)),
                tlv(TAG_FINAL_CHALLENGE_HASH, sha256(args.finalChallenge.getBytes(StandardCharsets.US_ASCII))),
                tlv(TAG_KEYID, Base64.decode(keyId, Base64.URL_SAFE)),
                tlv(TAG_COUNTERS, le(0, 4), le(0, 4)),
                tlv(TAG_PUB_KEY, publicKey));
        signature.update(krd);
        byte[] assertion = tlv(TAG_UAFV1_REG_ASSERTION, krd,
                tlv(TAG_ATTESTATION_BASIC_SURROGATE, tlv(TAG_SIGNATURE, signature.sign())));

        RegisterOut out = new RegisterOut();
        out.assertionScheme = authenticator.assertionScheme;
        out.assertion = Base64.encodeToString(assertion, BASE64_URL);
        AsmResponse<RegisterOut> response = new AsmResponse<>();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.responseData = out;
        response.exts = request.exts;
        return response;
    }

    /** A TLV item: 2-byte tag and 2-byte length, both little-endian, then the values. */
    static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        out.write(le(tag, 2), 0, 2);
        out.write(le(length, 2), 0, 2);
        for (byte[] value : values) {
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /** value as size bytes, little-endian. */
    static byte[] le(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
