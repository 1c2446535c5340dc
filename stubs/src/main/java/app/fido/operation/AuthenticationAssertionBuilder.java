/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Builds the UAFV1TLV authentication assertion (UAF Authenticator Commands,
 * TAG_UAFV1_AUTH_ASSERTION): the signed data (AAID, assertion info, nonce, final challenge hash,
 * transaction content hash, key id, sign counter) and its signature. The registration's sign
 * counter is raised by one in storeData, which the caller then saves.
 */
package app.fido.operation;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.client.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;

import app.fido.storage.AuthenticatorStorage;

import static app.fido.operation.RegistrationAssertionBuilder.*;

public class AuthenticationAssertionBuilder {
    public AuthenticatorStoreData storeData;
    private final Authenticator authenticator;

    /** The key is already in the Signature authenticate takes, so the back end is not needed here. */
    public AuthenticationAssertionBuilder(AuthenticatorStoreData storeData, Authenticator authenticator, AuthenticatorStorage backend) {
        this.storeData = storeData;
        this.authenticator = authenticator;
    }

    /** signature must be initialised for signing with the key of storeData.keyId. */
    public AsmResponse authenticate(AsmRequest request, Signature signature) throws Exception {
        AuthenticateIn args = (AuthenticateIn) request.args;
        boolean hasTransaction = args.transaction != null && !args.transaction.isEmpty();
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        byte[] transactionHash = hasTransaction
                ? sha256(Base64.decode(args.transaction.get(0).content, Base64.URL_SAFE)) : new byte[0];
        storeData.counter++;
        byte[] signedData = tlv(TAG_UAFV1_SIGNED_DATA,
                tlv(TAG_AAID, authenticator.aaid.getBytes(StandardCharsets.US_ASCII)),
                tlv(TAG_ASSERTION_INFO, le(AUTHENTICATOR_VERSION, 2), le(hasTransaction ? 2 : 1, 1), le(authenticator.authenticationAlgorithm, 2)),
                tlv(TAG_AUTHENTICATOR_NONCE, nonce),
                tlv(TAG_FINAL_CHALLENGE_HASH, sha256(args.finalChallenge.getBytes(StandardCharsets.US_ASCII))),
                tlv(TAG_TRANSACTION_CONTENT_HASH, transactionHash),
                tlv(TAG_KEYID, Base64.decode(storeData.keyId, Base64.URL_SAFE)),
                tlv(TAG_COUNTERS, le(storeData.counter, 4)));
        signature.update(signedData);
        byte[] assertion = tlv(TAG_UAFV1_AUTH_ASSERTION, signedData, tlv(TAG_SIGNATURE, signature.sign()));

        AuthenticateOut out = new AuthenticateOut();
        out.assertionScheme = authenticator.assertionScheme;
        out.assertion = Base64.encodeToString(assertion, BASE64_URL);
        AsmResponse<AuthenticateOut> response = new AsmResponse<>();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.responseData = out;
        response.exts = request.exts;
        return response;
    }
}
