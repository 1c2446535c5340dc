/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package com.miterio.fidouaf.sdk;

public interface UafOperationCallback {
    void onOperationComplete(UafOperationResult result);

    void onOperationFailed(UafOperationResult result);
}
