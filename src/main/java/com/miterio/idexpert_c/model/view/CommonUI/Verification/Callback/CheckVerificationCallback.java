package com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback;

/**
 * Result of the verification-code check: onSuccess(code) with the encrypted hex code to compare,
 * onFailed(0, "cancel") on cancel, onFailed(-1, msg) on failure.
 */
public interface CheckVerificationCallback {
    void onSuccess(String code);
    void onFailed(int code, String message);
}
