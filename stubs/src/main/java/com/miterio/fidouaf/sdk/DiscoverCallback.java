/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 */
package com.miterio.fidouaf.sdk;

public interface DiscoverCallback {
    void onDiscoverComplete(DiscoverResult result);

    void onDiscoverFailed(DiscoverResult result);
}
