/*
 * Handles the three outcomes of the dialog from RegisterActivity.showVerificationChoice, sending
 * each to the activity or to the pending SetVerificationCallback.
 */
package com.miterio.idexpert_c.controller;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

class ProtectionChoiceCallback implements URLRegisterActivity.ProtectionChoice {
    final RegisterUiCallback holder;
    final SetVerificationCallback callback;
    ProtectionChoiceCallback(RegisterUiCallback uiCallback, SetVerificationCallback cb) {
        holder = uiCallback;
        callback = cb;
    }
    @Override
    public void onCancel() {
        final String errorMessage = holder.activity.getString(R.string.t0);
        holder.activity.showErrorDialog(-1, errorMessage);
    }

    @Override
    public void onSetVerification() {
        holder.activity.showProtectionOptions(callback);
    }

    @Override
    public void onFidoSelected() {
        holder.activity.showProgress(true);
        // Reports 1 after turning the spinner on; this is the same value RegisterUiCallback passes
        // for the FIDO protection case.
        callback.onSuccess(1, null);
    }
}
