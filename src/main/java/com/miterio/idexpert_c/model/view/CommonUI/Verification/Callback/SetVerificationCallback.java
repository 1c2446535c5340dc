package com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback;

/**
 * Result of the verification-code setup flow: onSuccess(state, code) with state 0 (none), 1 (FIDO) or
 * 2 (code, then the encrypted hex code); onFailed(-1, msg) on cancel or failure.
 */
public interface SetVerificationCallback {
    void onSuccess(int state, String code);
    void onFailed(int code, String message);
}
