/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * For operations started without an aaid: the first argument is the aaid the client chose.
 */
package com.miterio.fidouaf.sdk;

public interface UafOperationWithoutAaidCallback {
    void onOperationComplete(String aaid, UafOperationResult result);

    void onOperationFailed(String aaid, UafOperationResult result);
}
