/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * FIDO client status codes. 0-17 are the UAF spec values; the others are the SDK's own, with the
 * ids that model/fido/FidoError maps (160-165 and 255). The last three custom codes have no
 * mapping there, so the app reports them as UNKNOWN.
 */
package com.miterio.fidouaf.client;

public enum ErrorCode {
    NO_ERROR(0),
    USER_CANCELLED(3),
    UNSUPPORTED_VERSION(4),
    NO_SUITABLE_AUTHENTICATOR(5),
    PROTOCOL_ERROR(6),
    UNTRUSTED_FACET_ID(7),
    KEY_DISAPPEARED_PERMANENTLY(9),
    USER_NOT_RESPONSIVE(14),
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(15),
    USER_LOCKOUT(16),
    USER_NOT_ENROLLED(17),
    USER_ENROLLED_ALREADY(160),
    INVALID_PARAMETER(161),
    SDK_NOT_INITIALIZED(162),
    CRYPTO_ERROR(163),
    STORE_DATA_ACCESS_FAIL(164),
    GET_FACET_ID_FAIL(165),
    AUTHENTICATION_BASE_HAS_BEEN_CHANGED(166),
    AUTHENTICATE_LEVEL_CHANGED(167),
    GET_FACET_ID_FROM_RP_FAIL(168),
    UNKNOWN(255);

    public final short id;

    ErrorCode(int id) {
        this.id = (short) id;
    }

    /** The code with this id; UNKNOWN for an id no code has. */
    public static ErrorCode get(short id) {
        for (ErrorCode code : values()) {
            if (code.id == id) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
