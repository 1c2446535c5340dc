/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The type of a FIDO client intent: a request, or the result that answers it.
 */
package com.miterio.fidouaf.client.msgs;

public enum UAFIntentType {
    DISCOVER,
    DISCOVER_RESULT,
    CHECK_POLICY,
    CHECK_POLICY_RESULT,
    UAF_OPERATION,
    UAF_OPERATION_RESULT
}
