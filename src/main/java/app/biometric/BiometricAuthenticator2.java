/*
 * Plugs device biometrics into the FIDO UAF client as an authenticator. INFO holds its static
 * metadata, isAvailable decides whether it can be offered, extractAaid matches it against policy
 * criteria, and the two launch methods show a prompt for authentication or registration. On API 28
 * and above, biometricAuthenticator.isAllowWeakType() decides each branch: when weak biometrics
 * are allowed the prompt runs without a cryptographic object, otherwise a Keystore Signature is
 * bound to it. Those prompts use androidx BiometricPrompt with callbacks on a shared single-thread
 * executor, while older releases always sign through FingerprintDialogFragment. Exceptions raised
 * while getting the signature or starting the prompt go to the caller's callback as an ErrorCode
 * instead of propagating.
 */
package app.biometric;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.fido.client.AbstractAuthenticatorClient;
import app.fido.client.AuthenticateCallback;
import app.fido.client.RegisterCallback;

import app.fido.log.Log2;

import com.miterio.idexpert_c.R;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.sdk.config.authenticator.biometric.BiometricAuthenticator;

import app.fido.storage.AuthenticatorConfig;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BiometricAuthenticator2 extends AbstractAuthenticatorClient {

    /**
     * Descriptor advertised for this authenticator, built once in the static block and shared by
     * every instance; its aaid is the value extractAaid returns on a match.
     */
    public static final Authenticator INFO;
    static {
        // Supported UAF protocol versions, listed as 1.1 first and then 1.0.
        final List<Version> versions = new ArrayList<>();
        versions.add(new Version((short) 1, (short) 1));
        versions.add(new Version((short) 1, (short) 0));
        // A single attestation type code is advertised.
        final List<Short> attestationTypes = new ArrayList<>();
        attestationTypes.add((short) 15880);
        INFO = new Authenticator();
        INFO.title = "Acme Fido UAF Client/Authenticator";
        INFO.aaid = "0076#0001";
        INFO.description = "Acme UAF Client/Authenticator Combo for Android";
        INFO.supportedUAFVersions = versions;
        INFO.assertionScheme = "UAFV1TLV";
        INFO.authenticationAlgorithm = (short) 2;
        INFO.attestationTypes = attestationTypes;
        INFO.userVerification = 2L;
        INFO.keyProtection = (short) 1;
        INFO.matcherProtection = (short) 1;
        INFO.attachmentHint = 1L;
        INFO.isSecondFactorOnly = false;
        INFO.tcDisplay = (short) 1;
        INFO.tcDisplayContentType = "text/plain";
        INFO.tcDisplayPNGCharacteristics = Collections.emptyList();
        // Icon is embedded inline as a data URI carrying a base64 PNG payload.
        INFO.icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKAAAACgCAIAAAAErfB6AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAcmSURBVHhe7ZY9iyZFFIU3FMPFQKNBEGHwg41EEDMTzTba0EQzEzEzEDQxMNjEwMRAMBMEwUQQwUjEWDT3I3f/wOthbs3h7K3unu5XDTyc4mHot6q6Pu5zq3puXVzeCcZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5/4Lg5154+d7rb4D7H39C3nzrbXaoVoCerGy8evde9XnplddaU8FBitZa4F12wICtlbDP4ly1nfc//Kg28ulnn3/x5Vd4QM3creC+tBKwc2N7s20B4Jtvv6sHTrSf8wVjEdj5b7//cVoptUP8Hb9PpzV5gONoZhDsrVpZWoeidVucDsEdzdcrLBA7xPTnX34dbUtF+2Odo1Ymeufd90bVVdH+BBON5tOpJQ1e315A67+HcwRjPz/8+NOYc73UGWLQoVAHUTBg9UGZraDmrwcPRvN1WYxdWxWmbh0AYjSaJUtga54CBWvGmAWe9QDhZLMPK5HxVVkFJ49NRDOD1wy2wxTX0hawcS2tcVgw5mixwDYQtbW5sbLqhs23JsLE12ARjF+tWvBK6wZG23XBOlsHwNGwsKppVrCGje0QHjW1OEua85WZweW1c4969FnM4DM4JrjZxd7mDTRG1xUlBUM8J4Hmu06NELSeiMhokzJPOhquz7ceaJSdd+DiNav3EMt8i7TMaMtevHX+CQcEY1eaoRsnkujqN1KBw7b46oywi/SqZxSeP8JvgZbWTdeD1GlK9h+axWuWB1ETEc98C7TMwE/tvDO9DnFAsEZwju8ifAWeWhNRbe1i1BkrtcePKXCA3wIcbo2ajqkDIrh6+df4O5mvWcB7CMPq/0p6i+htjHzS9ewM6VEOCNbjuzPZuU+8i80swig3Z3q8ME5V0iJKuxJG7ZVRCkDRm4avY0A9TCj4yW4Ag2CPinZo12zB+MCiiuTiAZMARV9BwRTsBrA7nR1sXIEb7BWs4d44jkqL4I1FgwXUJU+hnjnsmZ3xXJWVJbpalHKj60EG6DXbpgZ6B7DgFTTpOEjQ6q8z4hl9Fm8RGsXutkOq22eZ//O4kb2CGUEUzN1aF9EI7ikMVntX6/E8alfqqUpTob5tOiae14YCev60VDcdh0nGV3he51tEjWKojZC2BGWZE/FG/kPB3CHTE4M0EPrqg4Kf1Q3pz0zX+w1ocHW3zHcEeu5ZC9CII4IbgtHKFepbtUKt4Su8e9FaNU0SNqV5U4OPH0uCqwPQEJ3xX9g5glvQ1+CHSr+CDY0yK+eYkrVljKqHP8zMEhT45nrK91quNOYVYnnwAegScC4My0q9RTBO+wDj3h4/Nr96mha86vezV7B+eFBunEn781TNMARMYd22RpCMtqtSNbTeMk9zn0ccpRJOJ0LRzFD4Ilc4o4dV6zUdoZBfZa6zflbRzFCY7u2f0J3sFQw0RlgiFLYOip6PtdgB7pkuOQsisjiF/vNS55uHrCUEXtfOLEw4HjsU7GhxnaP5+np88aln715cFuzDQzbfBDoFC9epZxpLXTw2vHg2rpkNDgjWfETBgrBnVCKOCA0eALZaQWfebVw+mviVv3od1TgzmmcVdNbMh0AjyEKRmoUo2BGWjcraCx709Yr+/dsXf966XdQggN3mb6TuiIXrxEpaCmIoLgDoB4J5eYgDgsHiclupTTLv2qlSdDRkiR44vqWfsblUt/Hj4eux0Byqgim0A9bQQrxYeKl+/8jjZffrR5/gIDym8xFcvEVQyQ54ZfGUt4JB9K39HBMMEDJk2WJQsFBkXKkaVeufFsBTXuHjT24G71bNWsHZRZrX89oNpiceZe6GubDsjSijqcw98/TzPL4fPPZkvc4cQreqabRbhLlCsACcCh6JuSAg5x1fcFgwwcZ4kwD8ZBNWzPpStQiiVn0qfHyFQ7HDGujAZegClI11NlrPQvtDMD/AeK5KbrZ2MaPR2OgGWs9io/8ezhcc/hdEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBJsTweZEsDkRbE4EmxPB5kSwORFsTgSbE8HmRLA5EWxOBFtzeedvMPMVn+tkQUgAAAAASUVORK5CYII=";
        // Empty mutable list, so no extensions are advertised.
        INFO.supportedExtensionIDs = new ArrayList<>();
    }
    /**
     * Settings object whose isAllowWeakType() selects the allowed biometric classes and, on API 28
     * and above, whether a Signature is bound to the prompt; a new one is created for each
     * instance in the constructor.
     */
    public BiometricAuthenticator  biometricAuthenticator;

    /**
     * Shared by every BiometricPrompt this class creates; the prompt delivers its authentication
     * callbacks on this single background thread, so listeners run off the UI thread and one at a
     * time.
     */
    private static final ExecutorService PROMPT_EXECUTOR = Executors.newSingleThreadExecutor();

    public BiometricAuthenticator2(final Context context, final AuthenticatorConfig storage) {
        // Hands the shared INFO descriptor and the storage to the base class.
        super(context, INFO, storage);
        biometricAuthenticator=new BiometricAuthenticator();
        // Storage requires user authentication exactly when weak biometrics are not allowed, which
        // on API 28 and above is also the only case where the prompts below wrap a Signature in a
        // CryptoObject.
        storage.setUserAuthenticationRequired(!biometricAuthenticator.isAllowWeakType());
    }

    @Override
    public final boolean isAvailable() {
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A secure lock screen (PIN, pattern, password or SIM lock) is checked first; without one
        // the method returns false and biometrics are never queried.
        final boolean secure = keyguardManager.isDeviceSecure();
        if (secure) {
            Log2.info("安全性驗證已開啟");
            final BiometricManager biometricManager=BiometricManager.from(context);
            int canAuth;
            // Queries the same authenticator classes that the prompts later allow, so the
            // availability answer matches what launchAuthentication and launchRegistration will
            // request.
            if(biometricAuthenticator.isAllowWeakType()){
                canAuth =biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }else{
                canAuth=biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            }
            // Status unknown: fall back to the check without authenticator types
            if(canAuth== BiometricManager.BIOMETRIC_STATUS_UNKNOWN){
                canAuth=biometricManager.canAuthenticate();
            }
            // Only BIOMETRIC_SUCCESS yields true; every named error, the unknown status and any
            // unlisted code report the authenticator as unavailable. Example: a device with a
            // sensor but no enrolled finger returns BIOMETRIC_ERROR_NONE_ENROLLED and so gets
            // false.
            switch (canAuth) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return true;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    return false;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    return false;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    return false;
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    return false;
                case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                    return false;
                case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }



    @Override
    public final String extractAaid(final MatchCriteria matchCriteria, final String username, final Boolean forReg) {
        // Returns the fixed aaid only when criteria are present and accept this authenticator for
        // the given user and operation; null criteria or a mismatch yield null.
        if (matchCriteria != null && matchCriteria.matchesAuthenticator(this, username, forReg)) {
            return INFO.aaid;
        }
        return null;
    }

    @Override
    public final void launchAuthentication(final AsmRequest asmRequest, final FidoClientActivity activity, final AuthenticateCallback callback) {
        // asmRequest.args must be an AuthenticateIn, since it is cast repeatedly below; the
        // listener is built with this authenticator, the request and the caller's callback, and
        // the adapter forwards prompt events to it.
        final PromptAuthListener promptCallback = new PromptAuthListener(this, asmRequest, callback);
        final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, PROMPT_EXECUTOR, new AuthenticationCallbackAdapter(promptCallback));
        String plainText = "";
        // Only the first transaction's content is shown: it is decoded as URL-safe Base64 into
        // UTF-8 text. A null or empty transaction list leaves the text empty, and that text
        // becomes the prompt description or the dialog's transaction text.
        if (((AuthenticateIn) asmRequest.args).transaction != null && !((AuthenticateIn) asmRequest.args).transaction.isEmpty()) {
            plainText = new String(Base64.decode(((AuthenticateIn) asmRequest.args).transaction.get(0).content, Base64.URL_SAFE), StandardCharsets.UTF_8);
        }
        // API 28 (P) and above use BiometricPrompt; older devices fall back to the
        // FingerprintManager dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final String dialogTitle = context.getResources().getString(R.string.cg_bio_auth_title);
            final String description = context.getResources().getString(R.string.cg_bio_auth_desc);

            // Confirmation is required, so a passive biometric such as face still needs an
            // explicit tap from the user before success is reported.
            BiometricPrompt.PromptInfo.Builder builder= (new BiometricPrompt.PromptInfo.Builder()).setNegativeButtonText("取消")
                    .setConfirmationRequired(true)
                    .setTitle(dialogTitle)
                    .setSubtitle(description)
                    .setDescription(plainText);
            // The allowed classes mirror the ones isAvailable checked: strong only, or strong plus
            // weak.
            if(biometricAuthenticator.isAllowWeakType()){
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }else{
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            }
            final BiometricPrompt.PromptInfo promptInfo2 = builder.build();
            try {
                // androidx BiometricPrompt rejects a CryptoObject when weak biometrics are
                // allowed, so the weak path authenticates without one and only the strong path
                // binds a Signature chosen from the request's key IDs and app ID.
                if(biometricAuthenticator.isAllowWeakType()){
                    biometricPrompt.authenticate(promptInfo2);
                }
                else{
                    final List<String> keys = ((AuthenticateIn) asmRequest.args).keyIDs;
                    final Signature signature = getSignature(((AuthenticateIn) asmRequest.args).appID, keys);
                    biometricPrompt.authenticate(promptInfo2, new BiometricPrompt.CryptoObject(signature));
                }
            } catch (final KeyPermanentlyInvalidatedException e) {
                Log2.error("get signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.AUTHENTICATION_BASE_HAS_BEEN_CHANGED, "get signature for crypto object fail: " + e.getMessage());
            } catch (final Exception e) {
                Log2.error("get signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "get signature for crypto object fail: " + e.getMessage());
            }
        } else {
            // The pre-P path always signs with a Signature, whatever isAllowWeakType() returns.
            final FingerprintDialogFragment fragment = new FingerprintDialogFragment();
            final String dialogTitle = context.getResources().getString(R.string.cg_bio_auth_title);
            fragment.setTitle2(dialogTitle);
            fragment.setTransactionText(plainText);
            try {
                final List<String> keys = ((AuthenticateIn) asmRequest.args).keyIDs;
                final Signature signature = getSignature(((AuthenticateIn) asmRequest.args).appID, keys);
                final FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(signature);
                fragment.setCryptoObject(cryptoObject);
                // The fragment reports through a CryptoCallback, so the caller's
                // AuthenticateCallback is wrapped to receive the result.
                fragment.setCallback(new FingerprintAuthCallback(callback));
                // Title, transaction text, crypto object and callback must all be set before
                // show(), because the fragment reads them when its view is created and when it
                // resumes.
                fragment.show(activity.getFragmentManager(), "DIALOG_FRAGMENT_TAG");
            } catch (final KeyPermanentlyInvalidatedException e) {
                Log2.error("generate signature for crypto object fail: " + e.getMessage());
                // Unlike the prompt path, these errors carry an empty message; the exception text
                // goes only to the log.
                callback.onError(ErrorCode.AUTHENTICATION_BASE_HAS_BEEN_CHANGED, "");
            } catch (final Exception e) {
                Log2.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "");
            }
        }
    }

    @Override
    public final void launchRegistration(final String username, final AsmRequest asmRequest, final FidoClientActivity activity, final RegisterCallback callback) {
        // Registration mirrors authentication, but it shows no transaction text and takes its
        // signature from the backend for the username and app ID instead of from existing key IDs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // asmRequest.args must be a RegisterIn here.
            final RegisterPromptListener registerCallback = new RegisterPromptListener(this, username, asmRequest, callback);
            final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, PROMPT_EXECUTOR, new AuthenticationCallbackAdapter(registerCallback));
            final String dialogTitle = context.getResources().getString(R.string.cg_bio_reg_title);
            final String description = context.getResources().getString(R.string.cg_bio_reg_desc);
            final BiometricPrompt.PromptInfo.Builder builder=(new BiometricPrompt.PromptInfo.Builder()).setNegativeButtonText("取消")
                    .setConfirmationRequired(true)
                    .setTitle(dialogTitle)
                    .setSubtitle(description)
                    .setDescription(null);
            if(biometricAuthenticator.isAllowWeakType()){
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }else{
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            }
            final BiometricPrompt.PromptInfo promptInfo2 = builder.build();
            try {

                // The same rule as authentication applies: a CryptoObject is passed only when weak
                // biometrics are excluded.
                if(biometricAuthenticator.isAllowWeakType()){
                    biometricPrompt.authenticate(promptInfo2);
                }else{
                    // backend is the inherited field, cast to AuthenticatorConfig; the signature
                    // is derived from the username and the app ID in RegisterIn.
                    final Signature signature = ((AuthenticatorConfig) backend).generateSignature(username, ((RegisterIn) asmRequest.args).appID);
                    biometricPrompt.authenticate(promptInfo2, new BiometricPrompt.CryptoObject(signature));
                }

            } catch (final KeyPermanentlyInvalidatedException e) {
                Log2.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.AUTHENTICATION_BASE_HAS_BEEN_CHANGED, "generate signature for crypto object fail: " + e.getMessage());
            } catch (final Exception e) {
                Log2.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "generate signature for crypto object fail: " + e.getMessage());
            }
        } else {
            // No transaction text is set, so the dialog keeps its default empty string.
            final FingerprintDialogFragment fragment = new FingerprintDialogFragment();
            final String dialogTitle = context.getResources().getString(R.string.cg_bio_reg_title);
            fragment.setTitle2(dialogTitle);
            try {
                final Signature signature = ((AuthenticatorConfig) backend).generateSignature(username, ((RegisterIn) asmRequest.args).appID);
                final FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(signature);
                fragment.setCryptoObject(cryptoObject);
                // The wrapper turns the dialog's CryptoCallback events into calls on the caller's
                // RegisterCallback.
                fragment.setCallback(new FingerprintRegisterCallback(callback));
                fragment.show(activity.getFragmentManager(), "DIALOG_FRAGMENT_TAG");
            } catch (final KeyPermanentlyInvalidatedException e) {
                Log2.error("generate signature for crypto object fail: " + e.getMessage());
                // Unlike the pre-P authentication path, registration errors pass the exception
                // message on to the callback.
                callback.onError(ErrorCode.AUTHENTICATION_BASE_HAS_BEEN_CHANGED, "generate signature for crypto object fail: " + e.getMessage());
            } catch (final Exception e) {
                Log2.error("generate signature for crypto object fail: " + e.getMessage());
                callback.onError(ErrorCode.CRYPTO_ERROR, "generate signature for crypto object fail: " + e.getMessage());
            }
        }
    }





    /**
     * Receives the outcome of a BiometricPrompt: success with the AuthenticationResult, which
     * carries the CryptoObject when one was supplied, or failure as an ErrorCode plus a message.
     */
    public interface PromptCallback {
        void onAuthSucceeded(BiometricPrompt.AuthenticationResult result);

        void onAuthError(ErrorCode errCode, CharSequence errString);

    }
}
