/*
 * Turns Register's UI requests into dialogs, progress changes and calls on RegisterActivity. Every
 * public callback posts its work through runOnUiThread, except the empty Register_CloseView and
 * Register_selectFidoVerificationMethod. The protection step ends in the SetVerificationCallback
 * that Register supplies, either directly with a code or after a dialog chosen here or in
 * ProtectionChoiceCallback.
 */
package com.miterio.idexpert_c.controller;

import android.app.Activity;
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

class RegisterUiCallback implements Register.RegisterInterface {

    /**
     * ProtectionChoiceCallback and UploadLogListener reach the activity through this field.
     */
    final RegisterActivity activity;

    RegisterUiCallback(RegisterActivity active) {
        activity = active;
    }

    /**
     * Picks one dialog by precedence. Both listeners give a two-button dialog; otherwise a nonzero
     * fidoErrorValue gives the FIDO error dialog with a log upload action; otherwise submitText,
     * then errorCode, then the plain message. For example, a null confirm with fidoErrorValue 3
     * shows the FIDO dialog even when submitText is set.
     */
    private void showRegisterAlert(DialogInterface.OnClickListener confirm,
                                   DialogInterface.OnClickListener cancel,
                                   String message,
                                   String title,
                                   String submitText,
                                   boolean isUserDefined,
                                   int fidoErrorValue,
                                   String errorCode,
                                   Profile profile) {
        if (confirm != null && cancel != null) {
            activity.commonUi.showAlertDialog(message, title, submitText, confirm, cancel, isUserDefined);
        } else if (fidoErrorValue != 0) {
            activity.commonUi.showFidoError(errorCode, message,
                    new UploadLogListener(this), cancel, profile);
        } else if (submitText != null) {
            activity.commonUi.showAlertDialogWithPositive(errorCode, message, submitText, cancel, isUserDefined);
        } else if (errorCode != null){
            activity.commonUi.showAlertDialog(errorCode, message, cancel, isUserDefined);
        } else {
            activity.commonUi.showAlertDialog(message, cancel);
        }
    }

    private void showEditDialog(final String title, final DialogInterface.OnClickListener confirm, View view) {
        activity.commonUi.createEditDialog(title, view, confirm).show();
    }
    @Override
    public void Register_EditDialog(final String title, final View v, final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(() -> showEditDialog(title, listener, v));
    }

    @Override
    public void Register_Alert(String title,
                               String message,
                               String positive_button_title,
                               String negative_button_title,
                               int fidoValue,
                               DialogInterface.OnClickListener positiveButtonListener,
                               DialogInterface.OnClickListener negativeButtonListener,
                               boolean isAnimated,
                               Profile profile) {
        activity.runOnUiThread(() -> showRegisterAlert(
                positiveButtonListener,
                negativeButtonListener,
                message, negative_button_title, positive_button_title,
                isAnimated,
                fidoValue,
                title,
                profile));
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            activity.showProgress(true);
        } else {
            activity.showProgress(false);
        }
    }

    @Override
    public void Register_CloseView() {

    }

    @Override
    public void Register_onFailed(FidoError fidoError, String message) {
        activity.runOnUiThread(() -> {
            // The spinner is hidden before Register builds the alert for the failure.
            activity.showProgress(false);
            activity.register.fidoErrorAlert(fidoError, message);
        });
    }

    /**
     * The dialog's button sets RESULT_OK and closes the activity, so the caller sees the
     * registration finish.
     */
    private void showRegisterSuccess() {
        activity.showProgress(false);
        activity.commonUi.showAlertDialog(null, activity.getString(R.string.h),
                (dialogInterface, i) -> {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }, false);
    }

    @Override
    public void Register_onSuccess() {
        activity.runOnUiThread(() -> showRegisterSuccess());
    }

    private void openFingerprintSettings() {
        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
    @Override
    public void Register_openFingerSetting() {
        activity.runOnUiThread(() -> openFingerprintSettings());
    }

    @Override
    public void Register_Scanner(boolean isScanding) {
        activity.runOnUiThread(() -> {
            // A false flag does nothing.
            if(isScanding) {
                activity.openScanner();
            }
        });
    }

    @Override
    public void Register_Loading(boolean isLoading, final String title, final String message) {
        activity.runOnUiThread(() -> setLoading(isLoading));
    }

    /**
     * Looks up the label at the tapped index to get its Aaid, then hands that to the callback.
     */
    private static void selectFidoMethod(Map<String, Aaid> m,
                                  String[] methods,
                                  AaidCallback cb,
                                  DialogInterface dialog, int item) {
        Aaid selectedModality = m.get(methods[item]);
        cb.onSelected(selectedModality);
    }

    @Override
    public void Register_selectFidoVerificationMethod(int supportLevel, AaidCallback cb) {
        String title = activity.getString(R.string.o3);
        // LinkedHashMap keeps insertion order, so item 0 is biometrics and item 1 is pattern.
        // Support level 1 labels the pattern entry with a1 and any other level with Z0; both map
        // to PATTERN.
        Map<String, Aaid> m = new LinkedHashMap<>();
        m.put(activity.getString(R.string.M0), Aaid.BIOMETRICS);
        if (supportLevel == 1) {
            m.put(activity.getString(R.string.a1), Aaid.PATTERN);
        } else {
            m.put(activity.getString(R.string.Z0), Aaid.PATTERN);
        }
        final String[] items = m.keySet().toArray(new String[0]);
        // Unlike the other callbacks, this builds the dialog on the calling thread.
        activity.commonUi.createListDialog(title, items, false,
                (iface, i) -> selectFidoMethod(m, items, cb, iface, i)).show();
    }

    /**
     * Hides the spinner and clears any earlier verification before every branch. DISABLE turns the
     * spinner back on and reports 0, and FIDO reports 1. FIDO_WITH_OTPPROTECTION and
     * ENABLE_VERIFICATION both show the protection list, ENABLE_BIO_VERIFICATION first asks FIDO
     * or verification, UNKNOW shows the generic error, and other values do nothing.
     */
    private void showProtection(EnableProtection.PROTECTION protection,
                                SetVerificationCallback callback) {
        activity.showProgress(false);
        activity.register.clearVerification();
        switch (protection) {
            case UNKNOW: {
                final String errorMessage = activity.getString(R.string.t0);
                activity.showErrorDialog(-1, errorMessage);
                break;
            }
            case DISABLE:
                activity.showProgress(true);
                callback.onSuccess(0, null);
                break;
            case FIDO:
                callback.onSuccess(1, null);
                break;
            case FIDO_WITH_OTPPROTECTION:
                activity.showProtectionOptions(callback);
                break;
            case ENABLE_VERIFICATION: {
                activity.showProtectionOptions(callback);
                break;
            }
            case ENABLE_BIO_VERIFICATION: {
                activity.showVerificationChoice(new ProtectionChoiceCallback(this, callback));
                break;
            }
            default:
                break;
        }
    }
    @Override
    public void Register_showSetProtection(EnableProtection.PROTECTION protection,
                                           SetVerificationCallback callback) {
        activity.runOnUiThread(() -> showProtection(protection, callback));
    }
}
