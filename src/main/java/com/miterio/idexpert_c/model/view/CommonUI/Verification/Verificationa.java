/*
 * Sets up and checks a PIN-like verification value through dialogs, passing callers a hex string
 * from encrypt_sha instead of the entered text. showSetPin and showDialog4CheckPIN run a two-step
 * enter-and-confirm flow that shares the first entry through pwd, and report onSuccess(2, hex) to
 * a SetVerificationCallback. checkVerification shows a single entry dialog and passes that entry's
 * hex from the same derivation to a CheckVerificationCallback. encrypt_sha hashes the entry with
 * SHA-256 and uses the hash with SafeManager to encrypt the application's profile key. It returns
 * the ciphertext only after a decrypt round trip gives that key back.
 */
package com.miterio.idexpert_c.model.view.CommonUI.Verification;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.manager.SafeManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.HexUtils;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Verificationa {
    private Activity activity;
    private CommonUI commonUI;
    private SharedPreferences preferences;

    /**
     * Created in the constructor from the activity's default shared preferences; used only by
     * encrypt_sha for encrypting and decrypting.
     */
    private SafeManager safeManager = null;

    private String title;
    private String message;

    private String second_title;
    private String second_message;

    /**
     * First entry, held between the set and confirm dialogs. It is non-empty only while a
     * confirmation is pending or after back was pressed in the confirm dialog.
     */
    private String pwd = "";

    public Verificationa(Activity activity, CommonUI commonUI){
        this.activity = activity;
        this.commonUI = commonUI;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        safeManager = new SafeManager(preferences);
    }

    public void setMessage(String title, String message){
        this.title = title;
        this.message = message;
    }
    public void setSecond_message(String title, String message){
        this.second_title = title;
        this.second_message = message;
    }

    public void showSetPin(SetVerificationCallback callback){
        if (this.title == null)this.title = activity.getString(R.string.set_pin_title);
        if (this.second_title == null)this.second_title = activity.getString(R.string.confirm_pin_title);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pin, null);
        EditText etPin = (EditText) dialogView.findViewById(R.id.et_pin);
        // Clears whatever hint the shared dialog_pin layout defines.
        etPin.setHint("");
        ImageButton eyeButton = (ImageButton) dialogView.findViewById(R.id.btn_show_pin);

        // Prefills the field when returning from the confirm dialog's back button.
        if (!this.pwd.equals("")){
            etPin.setText(this.pwd);
        }

        // The PIN shows while the eye button is pressed and is masked on release. Returning false
        // leaves the event unconsumed.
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
                        // Length is counted after trim. Entries shorter than four characters end
                        // the flow through the failure alert.
                        if (pin.length() < 4) {
                            showDialogSetPINFail(callback, R.string.pin_too_short);
                            return;
                        }
                        pwd = pin;
                        showDialog4CheckPIN(callback);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Cancel drops the pending entry and reports onFailed(-1, "click cancel")
                        // at once.
                        pwd = "";
                        dialog.dismiss();
                        callback.onFailed(-1, "click cancel");
                        break;
                    }
                }
            }
        }).show();
    }

    private void showDialog4CheckPIN(SetVerificationCallback callback) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pin, null);
        EditText etPin = (EditText) dialogView.findViewById(R.id.et_pin);
        etPin.setHint("");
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
        // Without fingerprint, the confirm message is cleared on the field itself, so it stays
        // null for later flows on this instance.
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

                            String encry_data = null;

                            try {
                                // On a match, the caller receives the hex produced by encrypt_sha,
                                // with 2 as the first argument, and not the PIN text.
                                encry_data = encrypt_sha(checkPIN);
                                // A null result means the round-trip check inside encrypt_sha
                                // failed; it is reported as "sha error." with code -1.
                                if (encry_data == null || encry_data.isEmpty()){
                                    callback.onFailed(-1, "sha error.");
                                }else {
                                    callback.onSuccess(2, encry_data);
                                }
                                pwd = "";
                            } catch (Exception ex) {
                                // Any exception from hashing or from SafeManager is reported with
                                // -1 and the exception's toString as the message.
                                callback.onFailed(-1, ex.toString());
                            }
                        }
                        break;
                    }
                    // Back returns to showSetPin with pwd still holding the first entry, so that
                    // dialog reopens prefilled.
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
     * Synchronized, so calls on one instance run one at a time. The entry's bytes, in the platform
     * default charset, are hashed to a 32-byte SHA-256 value. That value is the first argument to
     * SafeManager.EncryptData, with the profile key's bytes as the second. The result is the hex
     * of the ciphertext, or null when the check below fails.
     */
    public synchronized String encrypt_sha(String raw_数据) throws NoSuchAlgorithmException, UnsupportedEncodingException,
            IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {

        //Hash data
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] encry_byte = digest.digest(raw_数据.getBytes());
        digest.digest(IDExpertApplication.getProfileKey().getBytes());
        //Encrypt profile key
        byte[] encrypted = safeManager.EncryptData(encry_byte, IDExpertApplication.getProfileKey().getBytes());

        //Decrypt profile key test
        byte[] decrypt = safeManager.DecryData(encry_byte, encrypted);
        // Decrypts the ciphertext with the same hash and decodes it as UTF-8 for comparison with
        // the profile key.
        String test = new String(decrypt, "UTF-8");

        // Only an exact round trip to the profile key lets the ciphertext out; any other result
        // returns null.
        if (IDExpertApplication.getProfileKey().equals(test)) {
            return HexUtils.bytesToHex(encrypted);
        }
        return null;
    }

    /**
     * Shows msg as an alert. When the user dismisses it, pwd is cleared and onFailed(-1, text of
     * msg) follows.
     */
    private void showDialogSetPINFail(SetVerificationCallback callback, int msg) {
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

    /**
     * Single-dialog check using the dialog_check_pin layout and caller-supplied texts. Positive
     * derives the hex through encrypt_sha and applies no length rule. Negative reports onFailed(0,
     * "cancel"), the only 0 code in this class; every other failure uses -1.
     */
    public void checkVerification(String title, String message, String PositiveBtn, String NegtiveBtn, CheckVerificationCallback callback) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_check_pin, null);
        EditText etPin = (EditText) dialogView.findViewById(R.id.et_pin);
        etPin.setHint("");
        commonUI.createEditDialog(title, message, PositiveBtn, NegtiveBtn, dialogView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        String checkPIN = etPin.getText().toString().trim();
                        String encry_data = null;

                        try {
                            // An empty entry is not rejected here; it is hashed like any other.
                            encry_data = encrypt_sha(checkPIN);
                            if (encry_data == null || encry_data.isEmpty()){
                                callback.onFailed(-1, "encrypt error.");
                            }else {
                                callback.onSuccess(encry_data);
                            }
                            // This flow never sets pwd. Clearing it also drops any entry left over
                            // from an unfinished setup on this instance.
                            pwd = "";
                        } catch (Exception ex) {
                            callback.onFailed(-1, ex.toString());
                        }
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        dialog.dismiss();
                        // Negative dismisses the dialog before reporting, while the positive path
                        // leaves dismissal to the dialog.
                        callback.onFailed(0, "cancel");
                        break;
                    }
                }
            }
        }).show();
    }
}
