/*
 * Receives the Register engine's progress, result and prompt callbacks and turns each into UI work
 * on the owning URLRegisterActivity. Callbacks that touch views or dialogs post that work with
 * runOnUiThread first. Protection requests are resolved in handleProtection, which either answers
 * the SetVerificationCallback directly or hands it to activity dialogs, one of them through a
 * ProtectionChoiceHandler. Alerts go through postAlert to showAlert, which picks a CommonUI dialog
 * variant from the arguments that are present. The activity field is the only state; every result
 * reaches the screen through its commonUI, register and progress bar.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;
import android.content.Intent;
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

class RegisterCallback implements Register.RegisterInterface {
    /**
     * Owning screen; LogUploadListener and ProtectionChoiceHandler also read it through this field
     * to reach the same activity.
     */
    final URLRegisterActivity activity;

    RegisterCallback(URLRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void Register_Loading(final boolean isShow, String text, String detailText) {
        // Progress bar changes must happen on the UI thread, so the final flag is captured and
        // applied inside the posted Runnable.
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        RegisterCallback.this.activity.setProgressVisible(isShow);
                    }
                });
    }

    @Override
    public void Register_onFailed(final FidoError code, final String message) {
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The error and message are passed unchanged to fidoErrorAlert on the
                        // Register held by the activity.
                        RegisterCallback.this.activity.register.fidoErrorAlert(code, message);
                    }
                });
    }

    @Override
    public void Register_onSuccess() {
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A dialog still showing (there is none after an unprotected
                        // registration) is closed. A success dialog replaces it, and its button
                        // opens MainActivity.
                        RegisterCallback.this.activity.commonUI.dismiss(activity);

                        DialogInterface.OnClickListener mainListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Uses the activity's context field, which initialize sets
                                        // to the activity itself, as the Intent source.
                                        Intent intent =
                                                new Intent(activity.context, MainActivity.class);
                                        activity.startActivity(intent);
                                    }
                                };

                        RegisterCallback.this.activity.commonUI.showAlertDialog(
                                null, activity.getString(R.string.h), mainListener, false);
                    }
                });
    }

    @Override
    public void Register_Scanner(boolean open) {}

    @Override
    public void Register_CloseView() {}

    @Override
    public void Register_openFingerSetting() {
        // Starts the platform security settings screen from the UI thread.
        this.activity.runOnUiThread(() -> openSecuritySettings());
    }

    @Override
    public void Register_selectFidoVerificationMethod(
            int approvedTypes, final AaidCallback aaidCallback) {
        String title = this.activity.getString(R.string.o3);
        // LinkedHashMap keeps insertion order, so the label array built below matches dialog
        // positions: biometrics is position 0 and the pattern entry is position 1.
        Map<String, Aaid> moreOption = new LinkedHashMap<>();

        moreOption.put(
                this.activity.getString(R.string.M0),
                Aaid.BIOMETRICS);

        // approvedTypes only picks the label text for the pattern entry; both branches map to
        // Aaid.PATTERN. Example: approvedTypes 1 uses string a1, while 0 or 2 uses Z0.
        if (approvedTypes == 1) {
            moreOption.put(
                    this.activity.getString(R.string.a1),
                    Aaid.PATTERN);
        } else {
            moreOption.put(
                    this.activity.getString(R.string.Z0),
                    Aaid.PATTERN);
        }

        // Labels are copied once so the click handler resolves a tapped position against the same
        // array the dialog displays.
        final String[] strings = moreOption.keySet().toArray(new String[0]);

        // The list dialog is built and shown on the UI thread; a tap forwards its position to
        // chooseFidoMethod.
        this.activity.runOnUiThread(() -> this.activity.commonUI.createListDialog(
                        title,
                        strings,
                        false,
                        (dialogInterface, option) -> chooseFidoMethod(moreOption, strings, aaidCallback, dialogInterface, option))
                .show());
    }

    /**
     * Maps a tapped row back to its Aaid by looking up the label at that position in the map, then
     * reports it. Example: position 1 gives the pattern label and therefore Aaid.PATTERN.
     */
    private static void chooseFidoMethod(
            Map map,
            String[] optionList,
            AaidCallback aaidCallback,
            DialogInterface dialogInterface,
            int posn) {

        Aaid aaid = (Aaid) map.get(optionList[posn]);
        aaidCallback.onSelected(aaid);
    }

    /**
     * Picks a CommonUI dialog by checking arguments in order. With both listeners set, a
     * two-button dialog is shown. Otherwise a nonzero color wins, then a non-null title, then a
     * non-null alertTitle, and last a one-button dialog with only the message. Example: only a
     * negative listener, color 0, title null and alertTitle set gives showAlertDialog with
     * alertTitle, positiveButtonString, negativeListener and sound.
     */
    private void showAlert(
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            String positiveButtonString,
            String negativeButtonString,
            String title,
            boolean sound,
            int color,
            String alertTitle,
            Profile profile) {

        if (positiveListener == null || negativeListener == null) {
            if (color != 0) {
                // On this path the positive action is always a log upload, whatever
                // positiveListener holds.
                this.activity.commonUI.showFidoError(
                        alertTitle,
                        positiveButtonString,
                        new LogUploadListener(this),
                        negativeListener,
                        profile);
                return;
            }

            if (title != null) {
                this.activity.commonUI.showAlertDialogWithPositive(
                        alertTitle, positiveButtonString, title, negativeListener, sound);
                return;
            }

            if (alertTitle != null) {
                this.activity.commonUI.showAlertDialog(
                        alertTitle, positiveButtonString, negativeListener, sound);
                return;
            }

            this.activity.commonUI.showAlertDialog(positiveButtonString, negativeListener);
            return;
        }

        this.activity.commonUI.showAlertDialog(
                positiveButtonString,
                negativeButtonString,
                title,
                positiveListener,
                negativeListener,
                sound);
    }

    @Override
    public void Register_showSetProtection(
            EnableProtection.PROTECTION protection,
            final SetVerificationCallback setVerifyCallback) {
        // Protection handling creates dialogs, so it is posted to the UI thread.
        this.activity.runOnUiThread(() -> handleProtection(protection, setVerifyCallback));
    }

    /**
     * Has the DialogInterface.OnClickListener shape so a lambda can forward to it; the dialog and
     * button index are ignored and registration is cancelled.
     */
    private void cancelProtection(DialogInterface dialog, int which) {
        this.activity.cancelRegister();
    }

    private void openSecuritySettings() {
        this.activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
    }

    /**
     * Builds the edit dialog around the caller's view and shows it at once.
     */
    private void showEditDialog(String title, View child, DialogInterface.OnClickListener listener) {
        this.activity.commonUI.createEditDialog(title, child, listener).show();
    }

    private void postAlert(
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            String positiveButtonString,
            String negativeButtonString,
            String title,
            boolean sound,
            int color,
            String alertTitle,
            Profile profile) {
        this.activity.runOnUiThread(() -> showAlert(
                positiveListener,
                negativeListener,
                positiveButtonString,
                negativeButtonString,
                title,
                sound,
                color,
                alertTitle,
                profile));
    }

    @Override
    public void Register_Alert(
            String title,
            String text,
            String controlLabel,
            String confirmButtonString,
            int color,
            DialogInterface.OnClickListener posListener,
            DialogInterface.OnClickListener negListener,
            boolean fatalError,
            Profile profile) {

        RegisterCallback callback = this;
        // Arguments are reordered for showAlert: text becomes positiveButtonString, controlLabel
        // becomes title, title becomes alertTitle and fatalError becomes sound. Because this
        // lambda already runs on the UI thread, postAlert's own runOnUiThread call runs showAlert
        // immediately.
        callback.activity.runOnUiThread(() -> postAlert(
                posListener,
                negListener,
                text,
                confirmButtonString,
                controlLabel,
                fatalError,
                color,
                title,
                profile));
    }

    @Override
    public void Register_EditDialog(
            String title, View child, DialogInterface.OnClickListener listener) {

        // Posted to the UI thread because a dialog is created and shown.
        RegisterCallback cb = this;
        cb.activity.runOnUiThread(
                () -> showEditDialog(
                        title,
                        child,
                        listener));
    }

    /**
     * Clears any earlier verification on the Register first, then answers by protection mode. FIDO
     * and DISABLE report onSuccess directly with 1 and 0 and no data; ENABLE_VERIFICATION and
     * FIDO_WITH_OTPPROTECTION open the verification list; ENABLE_BIO_VERIFICATION first offers
     * FIDO or verification; UNKNOW shows a message whose button cancels registration.
     */
    private void handleProtection(
            EnableProtection.PROTECTION protection,
            final SetVerificationCallback setVerifyCallback) {

        this.activity.register.clearVerification();

        switch (protection) {
            case ENABLE_VERIFICATION:
                this.activity.showVerificationMethods(setVerifyCallback);
                return;
            case ENABLE_BIO_VERIFICATION:
                this.activity.showProtectionChoice(new ProtectionChoiceHandler(this, setVerifyCallback));
                return;
            case FIDO:
                setVerifyCallback.onSuccess(1, null);
                return;
            case FIDO_WITH_OTPPROTECTION:
                this.activity.showVerificationMethods(setVerifyCallback);
                return;
            case DISABLE:
                setVerifyCallback.onSuccess(0, null);
                return;
            case UNKNOW:
                String msg = this.activity.getString(R.string.t0);
                this.activity.commonUI.showAlertDialog(
                        msg, (di, posm) -> cancelProtection(di, posm));
                return;
            default:
                break;
        }
    }
}
