/*
 * Gate screen that confirms the user with the stored PIN or, when enabled, a fingerprint prompt. A
 * correct PIN or a successful biometric check marks SettingManager as verified, logs the profile
 * count and finishes with RESULT_OK; a wrong PIN stores a failed check and shows an error. The
 * biometric prompt is created in onResume and stopped in onPause, so it runs only while the screen
 * is in front. URLRegisterActivity reads isVerified again on its own resume to decide whether to
 * continue.
 */
package com.miterio.idexpert_c.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.biometric.BiometricPrompt;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

import java.io.UnsupportedEncodingException;

import app.log.AppLogger;

public class VerifyPINActivity extends BaseActivity
        implements View.OnClickListener, BiometricControlHolder {

    private EditText pinInput;
    private Button confirmButton;

    private SettingManager settingManager;
    private ProfileManager profileManager;

    private CommonUI commonUI;
    private BiometricControl biometricControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.k);

        // Initialization
        commonUI = new CommonUI(this);
        initManagers();

        bindViews();
    }

    private void bindViews() {
        pinInput = findViewById(R.id.w);
        confirmButton = findViewById(R.id.i);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Both managers are singletons; their preferences are bound to this context before any verify
     * call.
     */
    private void initManagers() {
        profileManager = ProfileManager.getInstance();
        profileManager.setPreferences(this);

        settingManager = SettingManager.getInstance();
        settingManager.initPreferences(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.i) {
            verifyPIN();
        }
    }

    /**
     * The trimmed input is checked and the result is stored either way, so a wrong entry calls
     * setVerified(false).
     */
    private void verifyPIN() {

        String pin = pinInput.getText().toString().trim();
        boolean verifyPin = settingManager.verifyPIN(pin);
        settingManager.setVerified(verifyPin);
        if (!verifyPin) {
            final String msg = getResources().getString(R.string.M3);
            commonUI.showAlertDialog(
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
        } else {
            finishWithSuccess();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (commonUI != null && commonUI.getDialog() != null) {
            commonUI.getDialog().dismiss();
            commonUI.setDialog(null);
            commonUI = null;
        }
    }

    /**
     * Acts only when fingerprints are enabled and a control exists: it stops listening, disables
     * the control and closes its alert so no prompt stays up while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (settingManager.isEnableFingerPrint()) {
            if (biometricControl != null) {
                biometricControl.stopFingerprint();
                biometricControl.setEnable(false);
                biometricControl.dismissAlert();
            }
        }
    }

    /**
     * A new BiometricControl is built on each resume. Android P and later use the BiometricPrompt
     * overload, and older versions the FingerprintManager one; the control is enabled only after
     * show.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (settingManager.isEnableFingerPrint()) {
            biometricControl = new BiometricControl(this);
            biometricControl.setBiometricControlHolder(this);

            String title = getString(R.string.s1);
            String subTitle = getString(R.string.t1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                biometricControl.show(this, title, subTitle);
            } else {
                biometricControl.show(title, subTitle, true, null);
            }

            biometricControl.setEnable(true);
        }
    }

    /**
     * FingerprintManager success is still checked with verifyFingerPrint before the user is marked
     * verified; an encoding failure is only logged and the screen stays open.
     */
    @Override
    public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        try {
            if (settingManager.verifyFingerPrint()) {
                settingManager.setVerified(true);
                finishWithSuccess();
            }
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE, e);
        }
    }

    /**
     * Lock, error, help and failure events do nothing here, so the PIN field stays the way
     * forward.
     */
    @Override
    public void BiometricLock(int errMsgId, CharSequence errString) {
    }

    @Override
    public void BiometricOnAuthenticationError(int errMsgId, CharSequence errString) {
    }

    @Override
    public void BiometricOnAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void BiometricOnAuthenticationFailed(final String message) {
    }

    /**
     * Same handling as the FingerprintManager variant, for the BiometricPrompt path.
     */
    @Override
    public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        try {
            if (settingManager.verifyFingerPrint()) {
                settingManager.setVerified(true);
                finishWithSuccess();
            }
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE, e);
        }
    }

    /**
     * Logs the number of stored profiles, then returns RESULT_OK to the caller and closes.
     */
    private void finishWithSuccess() {

        int size = profileManager.getProfileListSize();
        AppLogger.getInstance().log(
                AppLogger.LogCategory.DATA,
                1,
                String.format("Profile Size: %d", size));
        setResult(Activity.RESULT_OK);
        finish();
    }
}
