/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Answer of a server request made for the SDK.
 */
package com.miterio.fidouaf.util;

public interface ServerManagerCallBack {
    void onSuccess(String body);

    void onFailure(String error);
}
