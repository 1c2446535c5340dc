/*
 * Answers the two-row biometric choice from ScanFragment.showBioVerificationChoice on behalf of
 * RegisterListener: onFidoSelected reports 1 to the SetVerificationCallback at once,
 * onSetVerification opens the full protection list with the same callback, and onCancel shows the
 * t0 error dialog, whose dismissal unlocks input.
 */
package app.otp;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.URLRegisterActivity;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

class VerificationChoiceListener implements URLRegisterActivity.ProtectionChoice {
    final RegisterListener registerListener;
    final SetVerificationCallback callback;

    VerificationChoiceListener(RegisterListener listener, SetVerificationCallback verificationCallback) {
        registerListener = listener;
        callback = verificationCallback;
    }

    @Override
    public void onSetVerification() {
        registerListener.scanFragment.showProtectionOptions(callback);
    }

    @Override
    public void onFidoSelected() {
        callback.onSuccess(1, null);
    }

    @Override
    public void onCancel() {
        String errorMessage = registerListener.scanFragment.getString(R.string.t0);
        registerListener.scanFragment.showErrorDialog(-1, errorMessage);
    }
}
