/*
 * Routes the three protection-choice outcomes into registration: cancelling ends it through the
 * activity, choosing verification opens the verification-method list, and choosing FIDO reports
 * success to the callback with mode 1 and no data.
 */
package com.miterio.idexpert_c.controller;

import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

class ProtectionChoiceHandler implements URLRegisterActivity.ProtectionChoice {
    final RegisterCallback registerCallback;

    final SetVerificationCallback callback;

    ProtectionChoiceHandler(RegisterCallback owner, SetVerificationCallback callback) {
        registerCallback = owner;

        this.callback = callback;
    }

    @Override
    public void onCancel() {
        registerCallback.activity.cancelRegister();
    }

    @Override
    public void onSetVerification() {
        registerCallback.activity.showVerificationMethods(callback);
    }

    @Override
    public void onFidoSelected() {
        callback.onSuccess(1, null);
    }
}
