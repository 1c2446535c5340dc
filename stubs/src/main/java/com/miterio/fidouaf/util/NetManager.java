/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The app's way of making the server requests the SDK needs (the trusted facets of an AppID).
 */
package com.miterio.fidouaf.util;

public interface NetManager {
    void request(String url, String postData, ServerManagerCallBack callback);
}
