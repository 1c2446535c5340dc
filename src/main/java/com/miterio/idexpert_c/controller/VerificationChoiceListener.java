/*
 * Forwards the answer from the bio-verification choice dialog. Cancelling shows an alert that
 * finishes the scanner activity, choosing verification opens the full option list with the stored
 * callback, and choosing FIDO reports success code 1 directly to that callback.
 */
package com.miterio.idexpert_c.controller;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

class VerificationChoiceListener implements URLRegisterActivity.ProtectionChoice {

    final RegisterListener registerListener;

    final SetVerificationCallback callback;

    VerificationChoiceListener(RegisterListener listener, SetVerificationCallback callback) {
        this.registerListener = listener;
        this.callback = callback;
    }

    @Override
    public void onCancel() {
        registerListener.activity.showAlertAndFinish(-1, registerListener.activity.getString(R.string.t0));
    }

    @Override
    public void onSetVerification() {
        registerListener.activity.showVerificationOptions(callback);
    }

    @Override
    public void onFidoSelected() {
        callback.onSuccess(1, null);
    }
}
