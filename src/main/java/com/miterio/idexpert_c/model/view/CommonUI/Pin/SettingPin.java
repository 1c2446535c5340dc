/*
 * Walks the user through choosing a PIN in two dialogs. showSetPin takes a PIN of at least four
 * characters, and showDialog4CheckPIN asks for it again. When both entries match, it stores the
 * PIN through SettingManager; showDialogSetPINFail reports any rejection. The pwd field carries
 * the first entry between the two dialogs. The caller's SettingPinCallback gets onSuccess, or
 * onFailed with code -1, on every path shown.
 */
package com.miterio.idexpert_c.model.view.CommonUI.Pin;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

import app.log.AppLogger;

public class SettingPin {
    private Activity activity;
    private CommonUI commonUI;

    private String title;
    private String message;
    private String second_title;
    private String second_message;

    /**
     * First PIN entry, held between the set and confirm dialogs. An empty string means nothing is
     * pending; showSetPin checks this to decide whether to prefill its field.
     */
    private String pwd = "";

    public SettingPin(Activity activity, CommonUI commonUI){
        this.activity = activity;
        this.commonUI = commonUI;
    }

    /**
     * Title and message for the first dialog. A null title is replaced by a string resource the
     * next time showSetPin runs.
     */
    public void setMessage(String title, String message){
        this.title = title;
        this.message = message;
    }
    /**
     * Title and message for the confirm dialog. The message is set to null in showDialog4CheckPIN
     * when fingerprint is unavailable.
     */
    public void setSecond_message(String title, String message){
        this.second_title = title;
        this.second_message = message;
    }

    public void showSetPin(SettingPinCallback callback){
        // Defaults are written into the fields only when they are null, so they stay for later
        // calls on the same instance.
        if (this.title == null)this.title = activity.getString(R.string.set_pin_title);
        if (this.second_title == null)this.second_title = activity.getString(R.string.confirm_pin_title);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pin, null);
        EditText etPin = (EditText) dialogView.findViewById(R.id.et_pin);
        ImageButton eyeButton = (ImageButton) dialogView.findViewById(R.id.btn_show_pin);

        // pwd is non-empty here only when the user pressed back in the confirm dialog, so the
        // first entry reappears for editing.
        if (!this.pwd.equals("")){
            etPin.setText(this.pwd);
        }

        // Press-and-hold reveal: the PIN shows while the eye button is held down and is masked
        // again on release. Returning false leaves the touch event unconsumed.
        eyeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // PIN碼設為可視
                    etPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // PIN碼設為不可視
                    etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                return false;
            }
        });

        commonUI.createEditDialog(this.title, this.message, R.string.set_pin_positive, R.string.set_pin_negative, dialogView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        String pin = etPin.getText().toString().trim();
                        // Length is counted after trim, so " 12 " counts as 2 characters and is
                        // rejected. onFailed fires only once the failure alert is dismissed.
                        if (pin.length() < 4) {
                            showDialogSetPINFail(callback, R.string.pin_too_short);
                            return;
                        }
                        // Kept so the confirm dialog can compare the second entry against it.
                        pwd = pin;
                        showDialog4CheckPIN(callback);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Cancel drops the pending entry, so a later showSetPin opens with an
                        // empty field.
                        pwd = "";
                        dialog.dismiss();
                        callback.onFailed(-1, "click cancel");
                        break;
                    }
                }
            }
        }).show();
    }

    /**
     * Second step: the re-entered text, after trimming, must equal pwd exactly. A match is stored
     * with SettingManager.setPIN; a mismatch or a failed store goes to showDialogSetPINFail.
     */
    private void showDialog4CheckPIN(SettingPinCallback callback) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pin, null);
        EditText etPin = (EditText) dialogView.findViewById(R.id.et_pin);
        ImageButton eyeButton = (ImageButton) dialogView.findViewById(R.id.btn_show_pin);

        eyeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // PIN碼設為可視
                    etPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // PIN碼設為不可視
                    etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                return false;
            }
        });
        BiometricControl biometricControl = new BiometricControl(activity);
        // Without usable fingerprint, the confirm dialog shows no message. This overwrites the
        // field itself, so the message stays null for later flows on this instance.
        if(!biometricControl.canUseFingerprint()){
            this.second_message = null;
        }
        commonUI.createEditDialog(this.second_title, this.second_message, R.string.confirm_pin_positive, R.string.confirm_pin_negative, dialogView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        String checkPIN = etPin.getText().toString().trim();
                        if (!checkPIN.equals(pwd)) {
                            showDialogSetPINFail(callback, R.string.pin_not_match);
                        } else {
                            boolean result = false;
                            // An exception from setPIN is logged, and result stays false, so the
                            // user sees the same set_pin_failed alert as for a false return.
                            try {
                                result = SettingManager.getInstance().setPIN(pwd);
                            } catch (Exception ex) {
                                AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, ex);
                            }
                            if (result) {
                                callback.onSuccess();
                            } else {
                                showDialogSetPINFail(callback, R.string.set_pin_failed);
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION,
                                        2, activity.getString(R.string.set_pin_failed));
                            }
                            // Cleared after any store attempt. On a mismatch, pwd is instead
                            // cleared when the failure alert is dismissed.
                            pwd = "";
                        }
                        break;
                    }
                    // Back reopens the first dialog with pwd still set, so that dialog comes up
                    // prefilled with the first entry.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        dialog.dismiss();
                        //Again setup pin
                        showSetPin(callback);
                        break;
                    }
                }
            }
        }).show();
    }

    /**
     * Shows msg as an alert. Only when the user dismisses it is pwd cleared and onFailed(-1, text
     * of msg) delivered, so the callback comes after acknowledgement, not at once.
     */
    private void showDialogSetPINFail(SettingPinCallback callback, int msg) {
        commonUI.showAlertDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pwd = "";
                dialog.dismiss();
                String errorText = activity.getString(msg);
                callback.onFailed(-1, errorText);
            }
        });
    }

}
