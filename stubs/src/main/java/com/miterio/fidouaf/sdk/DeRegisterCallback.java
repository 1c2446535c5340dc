/*
 * Stand-in for the FIDO SDK's deregistration callback (the maker's SDK is not served; written from its callers).
 */
package com.miterio.fidouaf.sdk;

public interface DeRegisterCallback {
    void onDeRegisterComplete();

    void onDeRegisterFailed(int errorCode, String message);
}
