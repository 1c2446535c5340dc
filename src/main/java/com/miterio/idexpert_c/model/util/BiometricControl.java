/*
 * Runs a fingerprint or biometric check and forwards its outcome to a registered
 * BiometricControlHolder. show(String, String, boolean) can open a non-cancelable dialog and then
 * starts FingerprintManager.authenticate with an AES/CBC cipher from the Android keystore.
 * show(Context, String, String) builds and shows an androidx BiometricPrompt instead. Both paths
 * share the enable flag and the fingerprintAlert dialog. The flag decides whether holder callbacks
 * run, and the dialog's message is updated and logged on errors and failures, then dismissed on
 * success. The holder must be set before enable is set true, because every callback calls it
 * without a null check.
 */
package com.miterio.idexpert_c.model.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.e_2;
import androidx.core.content.a_2;

import c3.c_2;

import com.miterio.idexpert_c.R$drawable;
import com.miterio.idexpert_c.R$string;
import com.miterio.idexpert_c.model.view.CommonUI;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricControl {
    /**
     * Passed unchanged to both the availability check and the prompt builder, so checking and
     * prompting use the same authenticator setting.
     */
    private final int bioClass = 255;

    private Context context;
    private Activity activity;
    private BiometricControlHolder biometricControlHolder;
    /**
     * Gates every BiometricControlHolder callback; while false, results only update and log the
     * dialog.
     */
    private boolean enable = false;
    private CommonUI commonUI;
    private Executor executor;
    private AlertDialog.Builder alertDialog;
    /**
     * Set only when show is called with ShowMessage true; every use is null-checked, so
     * authentication without a dialog simply skips the message updates.
     */
    private AlertDialog fingerprintAlert;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.a_2 biometricCallback;
    private FingerprintManager.AuthenticationCallback fingerCallBack;

    /**
     * The context must be an Activity because it is cast directly; on Android 9 and above the
     * keyguard and fingerprint fields stay null here.
     */
    public BiometricControl(Context _context) {
        context = _context;
        activity = (Activity) context;
        commonUI = new CommonUI(activity);
        // Below Android 9 the FingerprintManager API is used
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            keyguardManager = (KeyguardManager) (context.getSystemService(Context.KEYGUARD_SERVICE));
            fingerprintManager = (FingerprintManager) (context.getSystemService(Context.FINGERPRINT_SERVICE));
            // The signal is shared by authenticate calls and stopFingerprint until it is cancelled.
            cancellationSignal = new CancellationSignal();
        }
    }

    /**
     * Method to check the device will be able to use finger print authentication
     *
     * @return true if can use, false if can't use
     */
    public boolean canUseFingerprint() {
        boolean result = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only a result of 0 counts as usable. This check does not use the FingerprintManager
            // fields.
            result = e_2.h(context).b(bioClass) == 0;
        } else {
            // All five conditions must hold: both services present, a secure lock screen, detected
            // hardware and at least one enrolled fingerprint.
            if (keyguardManager != null && fingerprintManager != null && keyguardManager.isKeyguardSecure() && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                result = true;
            }
        }
        return result;
    }

    public void dismissAlert() {
        if (fingerprintAlert != null) {
            fingerprintAlert.dismiss();
        }
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Joins a fixed prefix, the class name, a comma only when both parts are non-empty, and the
     * message; for example log("Main", "busy") gives "[FingerPrint] :Main,busy" and log(null,
     * "busy") gives "[FingerPrint] :busy".
     */
    public void log(String className, String msg) {
        String cutomizedMsg = "[FingerPrint] :";
        if (className != null && className.length() > 0) {
            cutomizedMsg = cutomizedMsg + className;
            if (msg != null && msg.length() > 0) cutomizedMsg += ",";
        }
        if (msg != null && msg.length() > 0) cutomizedMsg += msg;
        c_2.c().e(activity.getClass(), 1, cutomizedMsg);
    }

    public void setBiometricControlHolder(BiometricControlHolder _holder) {
        biometricControlHolder = _holder;
    }

    public void setEnable(boolean _enable) {
        enable = _enable;
    }

    /**
     * 指紋辨識驗證
     */
    public void show(String Subject, String strHTML, boolean ShowMessage) {
        // Always takes the FingerprintManager path; only the availability check inside
        // canUseFingerprint varies with the SDK level.
        verifyFingerprint(Subject, strHTML, ShowMessage);
    }

    /**
     * Chooses what to cancel by API level, not by which show was used; on Android 9 and above it
     * acts on the prompt created by the last show(Context, String, String).
     */
    public void stopFingerprint() {
        // Android 9 and above use BiometricPrompt
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            biometricPrompt.d();
        else {
            // The no-argument verifyFingerprint replaces a cancelled signal, so a later show can
            // authenticate again.
            cancellationSignal.cancel();
        }
    }

    public void show(Context context, String pinTitle, String pinMessage) {
        // Stored in a field because verifyBio reads it when constructing the prompt, so it must be
        // assigned first.
        executor = a_2.h(context);
        BiometricPrompt.d_2.a_2 promptInfoBuilder = new BiometricPrompt.d_2.a_2();
        promptInfoBuilder.g(pinTitle)
                .f(pinMessage)
                .b(bioClass);
        // The negative button reuses the string resource of the fingerprint dialog's cancel
        // button.
        promptInfoBuilder.e(context.getText(R$string.B));
        verifyBio(context, promptInfoBuilder.a());
    }

    private void verifyFingerprint(final String Subject, String strHTML, boolean ShowMessage) {
        // Returns before any dialog or callback is created when the device check fails.
        if (!canUseFingerprint()) return;
        if (ShowMessage) {
            alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(Subject);
            alertDialog.setIcon(R$drawable.c);
            alertDialog.setMessage(Html.fromHtml(strHTML));
            // Non-cancelable, so the dialog closes only through its button, a successful result or
            // dismissAlert.
            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton(activity.getString(R$string.B),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancels authentication before dismissing so the sensor stops
                            // listening once the dialog is gone.
                            stopFingerprint();
                            dialog.dismiss();
                        }
                    });
            fingerprintAlert = alertDialog.show();
        }
        // Kept in a field because the no-argument verifyFingerprint passes it to authenticate.
        fingerCallBack = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);
                if (enable) {
                    // Error code 10 goes to BiometricLock; every other code goes to the general
                    // error callback.
                    if (errMsgId == 10)
                        biometricControlHolder.BiometricLock(errMsgId, errString);
                    else
                        biometricControlHolder.BiometricOnAuthenticationError(errMsgId, errString);
                }
                // The dialog is updated and logged whether or not enable is set.
                if (fingerprintAlert != null) {
                    fingerprintAlert.setMessage(errString);
                    log(null, errString.toString());
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
                if (enable) {
                    biometricControlHolder.BiometricOnAuthenticationHelp(helpMsgId, helpString);
                }
                if (fingerprintAlert != null) {
                    fingerprintAlert.setMessage(helpString);
                    log(null, helpString.toString());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // The holder receives one string resource while the dialog shows and logs a
                // different one.
                if (enable) biometricControlHolder.BiometricOnAuthenticationFailed(activity.getResources().getString(R$string.X0));
                String msg = activity.getString(R$string.W0);
                if (fingerprintAlert != null) {
                    fingerprintAlert.setMessage(msg);
                    log(null, msg);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (enable) {
                    biometricControlHolder.BiometricOnAuthenticationSucceeded(result);
                }
                if (fingerprintAlert != null) fingerprintAlert.dismiss();
            }
        };
        // Called only after fingerCallBack is assigned, since authenticate reads that field.
        verifyFingerprint();
    }

    private void verifyBio(Context context, BiometricPrompt.d_2 promptInfo) {
        // Any nonzero result returns silently with no prompt and no callback.
        if (e_2.h(context).b(bioClass) != 0) return;
        // The context is cast to AppCompatActivity, so this overload needs one; unlike the
        // fingerprint path there is no help callback.
        biometricPrompt = new BiometricPrompt((AppCompatActivity) context, executor, new BiometricPrompt.a_2() {
            @Override
            public void onAuthenticationError(int errCode,
                                              CharSequence errString) {
                super.onAuthenticationError(errCode, errString);
                if (enable) {
                    // Same routing as the FingerprintManager callback: code 10 locks, other codes
                    // report a general error.
                    if (errCode == 10) {
                        biometricControlHolder.BiometricLock(errCode, errString);
                    } else {
                        biometricControlHolder.BiometricOnAuthenticationError(errCode, errString);
                    }
                }
                if (fingerprintAlert != null) {
                    fingerprintAlert.setMessage(errString);
                    log(null, errString.toString());
                }
            }

            // 驗證錯誤時 (指紋錯誤)
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                if (enable) biometricControlHolder.BiometricOnAuthenticationFailed(activity.getResources().getString(R$string.X0));
                String msg = activity.getString(R$string.W0);
                if (fingerprintAlert != null) {
                    fingerprintAlert.setMessage(msg);
                    log(null, msg);
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.b_2 result) {
                super.onAuthenticationSucceeded(result);
                if (enable) {
                    biometricControlHolder.BiometricOnAuthenticationSucceeded(result);
                }
                if (fingerprintAlert != null) fingerprintAlert.dismiss();
            }
        });
        // Shows the prompt; callbacks run on the executor stored by show(Context, String, String).
        biometricPrompt.a(promptInfo);
    }

    /**
     * Reuses the keystore entry named "fingerprint" if present, otherwise generates an AES key
     * under that alias that needs user authentication, then returns an encryption cipher wrapped
     * for FingerprintManager. Any listed exception is logged and yields null, which authenticate
     * then receives.
     */
    private FingerprintManager.CryptoObject getCrypto() {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before entries can be read.
            keystore.load(null);
            SecretKey key = (SecretKey) keystore.getKey("fingerprint", null);
            if (key == null) {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGen.init(new KeyGenParameterSpec.Builder("fingerprint", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
                keyGen.generateKey();
                // Read back from the keystore so both branches obtain the key the same way.
                key = (SecretKey) keystore.getKey("fingerprint", null);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new FingerprintManager.CryptoObject(cipher);
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | UnrecoverableKeyException | InvalidKeyException | NoSuchPaddingException e) {
            c_2.c().b(getClass(), e);
            return null;
        }
    }

    private void verifyFingerprint() {
        // Fetched lazily because on Android 9 and above the constructor leaves this field null.
        if (fingerprintManager == null)
            fingerprintManager = (FingerprintManager) (context.getSystemService(Context.FINGERPRINT_SERVICE));
        if (fingerprintManager == null) return;
        // A cancelled signal is replaced, so authentication can restart after stopFingerprint.
        if (cancellationSignal == null || cancellationSignal.isCanceled())
            cancellationSignal = new CancellationSignal();
        // Passes flags 0 and a null handler; the crypto object is null when getCrypto failed.
        fingerprintManager.authenticate(getCrypto(), cancellationSignal, 0 /* flags */, fingerCallBack, null);
    }
}
