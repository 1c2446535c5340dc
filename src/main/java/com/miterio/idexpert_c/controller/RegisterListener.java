/*
 * Passes callbacks from the registration flow to the scanner screen. Every Register_* callback
 * except the verification-method picker moves onto the UI thread with runOnUiThread and hands off
 * to a private helper. These helpers drive the activity's camera, its shared dialog helper and its
 * settings launcher. Several helpers stop the camera scan before showing a dialog, and the loading
 * and success paths dismiss whatever dialog commonUI currently holds. Final outcomes either finish
 * the activity directly or attach FinishOnClickListener. The protection step hands control to the
 * activity's option pickers or to the caller's SetVerificationCallback.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.fido.FidoError;
import com.miterio.idexpert_c.model.util.Register.EnableProtection.EnableProtection;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import authenticator.Aaid;
import authenticator.AaidCallback;

class RegisterListener implements Register.RegisterInterface {

    /**
     * Owning activity. Helpers read its cameraUtils, commonUI, register and settingsLauncher
     * fields at call time, so those must be set before a callback fires. In onCreate, cameraUtils
     * is assigned only after this listener has been passed to Register.
     */
    final ScannerActivity activity;

    RegisterListener(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void Register_Scanner(boolean isShow) {
        activity.runOnUiThread(this::startScanner);
    }

    @Override
    public void Register_Loading(boolean isShow, String Title, String Message) {
        activity.runOnUiThread(() -> showRegisterLoading(isShow, Title, Message));
    }

    @Override
    public void Register_onFailed(FidoError fidoError, String transaction_id) {
        activity.runOnUiThread(() -> showFidoFailure(fidoError, transaction_id));
    }

    @Override
    public void Register_onSuccess() {
        activity.runOnUiThread(this::showRegisterSuccess);
    }

    @Override
    public void Register_Alert(String btnCancel, String StringTitle, String btnConfirm, String Message, int code, DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener, boolean secondMessage, Profile profile) {
        // Arguments are reordered to match showRegisterAlert, which picks a dialog layout based on
        // which listeners and texts are non-null and on code.
        activity.runOnUiThread(() -> showRegisterAlert(confirmListener, cancelListener, StringTitle, Message, btnConfirm, secondMessage, code, btnCancel));
    }

    @Override
    public void Register_EditDialog(String StringTitle, View view, DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(() -> showEditDialog(StringTitle, view, listener));
    }

    @Override
    public void Register_CloseView() {
        activity.runOnUiThread(this::closeView);
    }

    @Override
    public void Register_openFingerSetting() {
        activity.runOnUiThread(this::openFingerprintSettings);
    }

    /**
     * Builds an ordered map from label to Aaid so that a row position in the list dialog maps back
     * to an authenticator type: biometrics comes first, then pattern.
     */
    @Override
    public void Register_selectFidoVerificationMethod(int intentMode, AaidCallback callback) {
        String title = activity.getString(R.string.o3);
        // LinkedHashMap keeps insertion order, so the key array built below lines up with the
        // dialog rows.
        Map<String, Aaid> map = new LinkedHashMap<>();
        map.put(activity.getString(R.string.M0), Aaid.BIOMETRICS);
        // An intentMode of 1 picks one pattern label and any other value picks the other; both
        // labels map to Aaid.PATTERN.
        if (intentMode == 1) {
            map.put(activity.getString(R.string.a1), Aaid.PATTERN);
        } else {
            map.put(activity.getString(R.string.Z0), Aaid.PATTERN);
        }
        String[] verificationMethodArray = map.keySet().toArray(new String[0]);
        // The clicked index selects from the key array and is mapped back through the map. For
        // example, which = 1 gives the second label, so callback.onSelected receives Aaid.PATTERN.
        activity.commonUI.createListDialog(title, verificationMethodArray, false, (dialog1, which) -> callback.onSelected(map.get(verificationMethodArray[which]))).show();
    }

    @Override
    public void Register_showSetProtection(EnableProtection.PROTECTION protection, SetVerificationCallback callback) {
        activity.runOnUiThread(() -> showProtectionSetting(protection, callback));
    }

    private void startScanner() {
        activity.cameraUtils.startScan();
    }

    /**
     * When isShow is true, decoding is halted and a fresh loading dialog appears. When it is
     * false, the helper dismisses whatever commonUI.getDialog returns, so it relies on commonUI
     * still holding the dialog shown by the earlier true call.
     */
    private void showRegisterLoading(boolean isShow, String title, String message) {
        if (isShow) {
            activity.cameraUtils.stopScan();
            activity.commonUI.showLoading(title, message).show();
        } else {
            activity.commonUI.getDialog().dismiss();
        }
    }

    /**
     * The parameter named code carries the transaction id through as the second argument; Register
     * builds and shows the error alert itself.
     */
    private void showFidoFailure(FidoError error, String code) {
        activity.register.fidoErrorAlert(error, code);
    }

    /**
     * Dismisses the loading dialog first, then shows a message with no title. Its button closes
     * the dialog and finishes the activity through FinishOnClickListener.
     */
    private void showRegisterSuccess() {
        activity.commonUI.getDialog().dismiss();
        activity.commonUI.showAlertDialog(null, activity.getString(R.string.h), new FinishOnClickListener(this), false);
    }

    private void showEditDialog(String title, View view, DialogInterface.OnClickListener listener) {
        activity.cameraUtils.stopScan();
        activity.commonUI.createEditDialog(title, view, listener).show();
    }

    private void closeView() {
        activity.finish();
    }

    /**
     * Pauses scanning and opens the system security settings; onSettingsResult in the activity
     * restarts the scan when the user comes back.
     */
    private void openFingerprintSettings() {
        activity.cameraUtils.stopScan();
        activity.settingsLauncher.launch(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /**
     * Chooses among five dialog calls. If both listeners are present, it shows a two-button
     * dialog. Otherwise code 0 falls back on whichever texts exist, and any non-zero code gives
     * the FIDO dialog with no title. Example: with positive null, code 0 and positiveText
     * non-null, it calls showAlertDialogWithPositive with only the negative listener.
     */
    private void showRegisterAlert(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, String title, String message, String positiveText, boolean secondMessage, int code, String negativeText) {
        activity.cameraUtils.stopScan();
        if (positive != null && negative != null) {
            activity.commonUI.showAlertDialog(title, message, positiveText, positive, negative, secondMessage);
        } else if (code == 0) {
            if (positiveText != null) {
                activity.commonUI.showAlertDialogWithPositive(negativeText, title, positiveText, negative, secondMessage);
            } else if (negativeText != null) {
                activity.commonUI.showAlertDialog(negativeText, title, negative, secondMessage);
            } else {
                activity.commonUI.showAlertDialog(title, negative);
            }
        } else {
            activity.commonUI.showFidoAlertDialogNoTitle(title, positiveText, message, negative);
        }
    }

    private void showProtectionSetting(EnableProtection.PROTECTION protection, SetVerificationCallback callback) {
        // Register's verification state is cleared before branching, so each protection outcome
        // starts from the same point.
        activity.register.clearVerification();
        switch (protection) {
            // FIDO and DISABLE report success at once with codes 1 and 0 respectively and no extra
            // data.
            case FIDO:
                callback.onSuccess(1, null);
                break;
            // An unrecognised protection shows an alert whose button ends the activity.
            case UNKNOW:
                activity.showAlertAndFinish(-1, activity.getString(R.string.t0));
                break;
            case DISABLE:
                callback.onSuccess(0, null);
                break;
            // Both of these cases share the general verification option list.
            case FIDO_WITH_OTPPROTECTION:
            case ENABLE_VERIFICATION:
                activity.showVerificationOptions(callback);
                break;
            // First offers a two-way choice; VerificationChoiceListener routes the answer back to
            // the callback, to the option list or to an alert that closes the screen.
            case ENABLE_BIO_VERIFICATION:
                activity.showBioVerificationOptions(new VerificationChoiceListener(this, callback));
                break;
        }
    }
}
