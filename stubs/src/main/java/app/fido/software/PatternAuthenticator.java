/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * UAF authenticator verified by a pattern drawn in PatternDialogFragment. Its keys never require
 * user authentication, so the key's Signature is made once the pattern is accepted. The pattern of
 * a key is kept under the key id in "cg_fido_pattern_data" and removed with the key.
 */
package app.fido.software;

import android.content.Context;
import android.util.Base64;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.pattern.PatternDialogFragment;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.general.msgs.Version;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.fido.client.AbstractAuthenticatorClient;
import app.fido.client.AuthenticateCallback;
import app.fido.client.RegisterCallback;
import app.fido.log.Log2;
import app.fido.storage.AuthenticatorConfig;
import app.fido.storage.DataFileStore;

public final class PatternAuthenticator extends AbstractAuthenticatorClient {
    private static final String PATTERN_DATA = "cg_fido_pattern_data";

    public static final Authenticator INFO;
    static {
        final List<Version> versions = new ArrayList<>();
        versions.add(new Version((short) 1, (short) 1));
        versions.add(new Version((short) 1, (short) 0));
        final List<Short> attestationTypes = new ArrayList<>();
        attestationTypes.add((short) 15880);
        INFO = new Authenticator();
        INFO.title = "Pattern Authenticator";
        INFO.aaid = "0076#0003";
        INFO.description = "UAF pattern lock authenticator for Android";
        INFO.supportedUAFVersions = versions;
        INFO.assertionScheme = "UAFV1TLV";
        INFO.authenticationAlgorithm = (short) 2;
        INFO.attestationTypes = attestationTypes;
        // USER_VERIFY_PATTERN
        INFO.userVerification = 128L;
        INFO.keyProtection = (short) 1;
        INFO.matcherProtection = (short) 1;
        INFO.attachmentHint = 1L;
        INFO.isSecondFactorOnly = false;
        INFO.tcDisplay = (short) 1;
        INFO.tcDisplayContentType = "text/plain";
        INFO.tcDisplayPNGCharacteristics = Collections.emptyList();
        INFO.supportedExtensionIDs = new ArrayList<>();
    }

    public PatternAuthenticator(Context context, AuthenticatorConfig backend) {
        super(context, INFO, backend);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String extractAaid(MatchCriteria matchCriteria, String appID, Boolean preferred) {
        if (matchCriteria != null && matchCriteria.matchesAuthenticator(this, appID, preferred)) {
            return INFO.aaid;
        }
        return null;
    }

    @Override
    public void launchRegistration(String keyId, AsmRequest asmRequest, FidoClientActivity activity, RegisterCallback callback) {
        final String appID = ((RegisterIn) asmRequest.args).appID;
        final PatternDialogFragment dialog = new PatternDialogFragment();
        dialog.showRegister(keyId, activity.getSupportFragmentManager(), new PatternRegisterCallback() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
                try {
                    callback.onSigned(((AuthenticatorConfig) backend).generateSignature(keyId, appID));
                } catch (Exception e) {
                    Log2.error("generate signature fail: " + e.getMessage());
                    callback.onError(ErrorCode.CRYPTO_ERROR, "generate signature fail: " + e.getMessage());
                }
            }

            @Override
            public void onError(int cgErrorCode) {
                callback.onError(toErrorCode(cgErrorCode), CGError.getErrorMessage(cgErrorCode));
            }
        });
    }

    @Override
    public void launchAuthentication(AsmRequest asmRequest, FidoClientActivity activity, AuthenticateCallback callback) {
        final AuthenticateIn args = (AuthenticateIn) asmRequest.args;
        final PatternDialogFragment dialog = new PatternDialogFragment();
        final AuthPatternCallback patternCallback = new AuthPatternCallback(dialog, args, callback);
        if (args.transaction != null && !args.transaction.isEmpty()) {
            String text = new String(Base64.decode(args.transaction.get(0).content, Base64.URL_SAFE), StandardCharsets.UTF_8);
            dialog.showTransaction(args.keyIDs, text, activity.getSupportFragmentManager(), patternCallback);
        } else {
            dialog.showAuthentication(args.keyIDs, activity.getSupportFragmentManager(), patternCallback);
        }
    }

    @Override
    public void removeKey(String appID, String username) {
        String keyId = getKeyId(appID, username);
        super.removeKey(appID, username);
        removePattern(keyId);
    }

    @Override
    public void deregister(AsmRequest asmRequest) {
        for (DeregisterIn deregisterIn : (List<DeregisterIn>) asmRequest.args) {
            removePattern(deregisterIn.keyID);
        }
        super.deregister(asmRequest);
    }

    @Override
    public void reset() throws CGException {
        super.reset();
        DataFileStore.delete(context, PATTERN_DATA);
    }

    private void removePattern(String keyId) {
        try {
            new PatternDialogFragment().removePattern(context, keyId);
        } catch (CGException e) {
            Log2.error("remove pattern fail: " + e.getMessage());
        }
    }

    private static ErrorCode toErrorCode(int cgErrorCode) {
        if (cgErrorCode == CGError.CG_ERROR_USER_CANCEL) {
            return ErrorCode.USER_CANCELLED;
        } else if (cgErrorCode == CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL) {
            return ErrorCode.STORE_DATA_ACCESS_FAIL;
        }
        return ErrorCode.UNKNOWN;
    }

    /** Signs with the key of the accepted pattern once the dialog (with or without a transaction) accepts it. */
    private final class AuthPatternCallback implements PatternAuthCallback, PatternAuthTxCallback {
        private final PatternDialogFragment dialog;
        private final AuthenticateIn args;
        private final AuthenticateCallback callback;

        AuthPatternCallback(PatternDialogFragment dialog, AuthenticateIn args, AuthenticateCallback callback) {
            this.dialog = dialog;
            this.args = args;
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            dialog.dismiss();
            try {
                callback.onSigned(getSignature(args.appID, args.keyIDs));
            } catch (Exception e) {
                Log2.error("get signature fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "get signature fail: " + e.getMessage());
            }
        }

        @Override
        public void onError(int cgErrorCode) {
            callback.onError(toErrorCode(cgErrorCode), CGError.getErrorMessage(cgErrorCode));
        }
    }
}
