/*
 * Maps each numeric FIDO error code, whether from the UAF client, client-side checks, the FIDO
 * Gateway or the IDExpert server, to a string resource and a fallback English text. fromCode turns
 * a raw code from a callback into a constant, toErrorInfo wraps it for display, and isDismissable
 * and getHintResId decide by code what FidoErrorInfo adds under the message.
 */
package com.miterio.idexpert_c.model.fido;

import com.miterio.idexpert_c.R;

/**
 * 错误
 *
 */
public enum FidoError {
    // Basic
    NO_ERROR(0, R.string.fido_error_no_error, "Success"),
    WAIT_USER_ACTION(1, R.string.fido_error_wait_user_action, "Waiting on user action to proceed."),
    INSECURE_TRANSPORT(2, R.string.fido_error_insecure_transport, "Insecure transport mechanism or content."),
    USER_CANCELLED(3, R.string.fido_error_user_cancelled, "The user cancelled the action."),
    UNSUPPORTED_VERSION(4, R.string.fido_error_unsupported_version, "Unsupported FIDO message version."),
    NO_SUITABLE_AUTHENTICATOR(5, R.string.fido_error_no_suitable_authenticator, "No suitable FIDO authenticator was found."),
    PROTOCOL_ERROR(6, R.string.fido_error_protocol_error, "A violation of the FIDO UAF protocol occurred."),
    UNTRUSTED_FACET_ID(7, R.string.fido_error_untrusted_facet_id, "Unable to trust FIDO Gateway(The caller of the UAF client is not trusted.)" ),
    /**
     * Codes 8, 10 and 11 have no constant here, so fromCode returns UNKNOWN for them.
     */
    KEY_DISAPPEARED_PERMANENTLY(9, R.string.fido_error_key_disappeared_permanently, "The required FIDO authentication key could not be found."),
    AUTHENTICATOR_ACCESS_DENIED(12, R.string.fido_error_authenticator_access_denied, "Authenticator access denied."),
    INVALID_TRANSACTION_CONTENT(13, R.string.fido_error_invalid_transaction_content, "Invalid FIDO transaction content."),
    USER_NOT_RESPONSIVE(14, R.string.fido_error_user_not_responsive, "The user took too long to perform an operation."),
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(15, R.string.fido_error_insufficient_authenticator_resources, "Insufficient resources in FIDO authenticator."),
    USER_LOCKOUT(16, R.string.fido_error_user_lockout, "Scanning the fingerprint error too many times, the device system temporarily locks the fingerprint for recognition.(The user is locked out of this authenticator.)"),
    USER_NOT_ENROLLED(17, R.string.fido_error_user_not_enrolled, "The user is not enrolled with this authenticator."),

    // Custom
    USER_ENROLLED_ALREADY(160, R.string.fido_error_user_enrolled_already, "Token is already enrolled"),
    INVALID_PARAMETER(161, R.string.fido_error_invalid_parameter, "Invalid parameter"),
    SDK_NOT_INITIALIZED(162, R.string.fido_error_sdk_not_initialized, "FIDO SDK not initialized"),
    CRYPTO_ERROR(163, R.string.fido_error_crypto_error, "Crypto error"),
    STORE_DATA_ACCESS_FAIL(164, R.string.fido_error_store_data_access_fail, "Store data access failed."),
    GET_FACET_ID_FAIL(165, R.string.fido_error_get_facet_id_fail, "facet id access failed"),

    // Unknown
    UNKNOWN(255, R.string.fido_error_unknown, "An unexpected error occurred."),

    // Fido server error port
    CONNECTION_FG_FAILED(100, R.string.fido_error_connection_fg_failed, "Failed to connect to FIDO Gateway："),
    // FIDO fail
    DEVICE_NO_USE_BIO(101, R.string.fido_error_device_no_use_bio, "Device can't use Fingerprint"),

    // FIDO param, request error
    UAF_INFO_NIL(102, R.string.fido_error_uaf_info_nil, "Parameter error：uafRequest is null"),

    // Ide Server error port
    FG_GENERAL_ERROR(-1, R.string.fido_error_fg_general_error, "General Error："),
    /**
     * FidoHelper.onError chooses this, FG_66203_ERROR, FG_66003_ERROR and FG_66004_ERROR by the
     * server's code; any other server code becomes FG_GENERAL_ERROR with code -1.
     */
    FG_1500_ERROR(1500, R.string.fido_error_fg_1500_error, "Registration information is invalid or expired"),
    FG_66203_ERROR(66203, R.string.fido_error_fg_66203_error, "FIDO Gateway Cache is synchronizing(CG_Account)."),
    FG_66003_ERROR(66003, R.string.fido_error_fg_66003_error, "Parameter error："),
    FG_66004_ERROR(66004, R.string.fido_error_fg_66004_error, "Unable to connect to the IDExpert host through FIDO Gateway"),

    // FIDO Server Error
    FIDO_CGException(254, R.string.fido_error_fido_cgexception, "CGException:");

    /**
     * Codes are unique across all constants, so the first match in fromCode is the only match.
     */
    private final int code;
    /**
     * String resource that FidoErrorInfo.getMessage shows as the main text.
     */
    private int messageResId;
    private String defaultMessage;

    FidoError(int code, int messageResId, String defaultMessage) {
        this.code = code;
        this.messageResId = messageResId;
        this.defaultMessage = defaultMessage;
    }

    /**
     * Linear search over values(); any code without a constant, such as 8 or an unlisted gateway
     * code, falls back to UNKNOWN (255). For example fromCode(16) gives USER_LOCKOUT.
     */
    public static FidoError fromCode(int errorCode) {
        for (FidoError error : FidoError.values()) {
            if (error.code == errorCode) {
                return error;
            }
        }
        return FidoError.UNKNOWN;
    }

    /**
     * Returns a new wrapper on each call; FidoErrorInfo holds no other state.
     */
    public FidoErrorInfo toErrorInfo(){
        return new FidoErrorInfo(this);
    }

    public int getCode() {
        return code;
    }

    /**
     * Matches USER_CANCELLED, DEVICE_NO_USE_BIO, USER_LOCKOUT and FG_1500_ERROR by number.
     * getMessage leaves the hint off for these, so renumbering one changes that behaviour.
     */
    public boolean isDismissable() {
        return code == 3 || code == 101 || code == 16 || code == 1500;
    }

    /**
     * Only CONNECTION_FG_FAILED (100) gets the connection hint; every other code, UNKNOWN
     * included, gets the general one.
     */
    public int getHintResId() {
        return (code == 100)
                ? R.string.fido_hint_connection_failed
                : R.string.fido_hint_general;
    }

    public int getMessageResId() {
        return messageResId;
    }

}
