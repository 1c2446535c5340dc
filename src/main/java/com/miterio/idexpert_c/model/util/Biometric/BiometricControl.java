/*
 * Runs biometric authentication through one of two Android paths chosen by API level: on P and
 * above an androidx BiometricPrompt, below P a FingerprintManager scan backed by a keystore AES
 * cipher, optionally inside the class's own AlertDialog. Callers construct it with an Activity,
 * set a BiometricControlHolder and enable it, then call the show overload that matches the device
 * level. stopFingerprint cancels whichever path is in use. Both callback sets forward results to
 * the holder only while enable is true. They also update or dismiss any dialog held in
 * fingerprintAlert and write its messages through log.
 */
package com.miterio.idexpert_c.model.util.Biometric;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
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

import app.log.AppLogger;

public class BiometricControl {
    private Context context ;
    /**
     * The same object as context, cast in the constructor; it supplies dialogs, string resources
     * and the CommonUI.
     */
    private Activity activity;
    // BIOMETRIC_WEAK authenticators
    private final int bioClass= 255;
    private CancellationSignal cancellationSignal;
    private FingerprintManager.AuthenticationCallback fingerCallBack;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private AlertDialog fingerprintAlert;
    private AlertDialog.Builder alertDialog;
    /**
     * Gates every call into biometricControlHolder in both callback sets; while false, results
     * only touch the dialog and the log. The callbacks dereference the holder without a null
     * check, so it must be set before this is turned on.
     */
    private boolean enable = false;
    private CommonUI commonUI;
    private BiometricControlHolder biometricControlHolder;
    private androidx.biometric.BiometricPrompt biometricPrompt;
    /**
     * Assigned by show(Context, ...) to the main-thread executor just before verifyBio reads it,
     * so prompt callbacks run on the main thread.
     */
    private Executor executor;
    private BiometricPrompt.AuthenticationCallback biometricCallback;

    @RequiresApi(api = Build.VERSION_CODES.M)
    public BiometricControl(Context context) {
        this.context = context;
        activity = (Activity) context;
        this.commonUI = new CommonUI(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            this.keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            this.fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // Replaced with a fresh signal before each FingerprintManager authenticate call made
            // by this instance.
            cancellationSignal = new CancellationSignal();
        }

    }

    /**
     * On P and above this does nothing until a prompt has been built. Below P it cancels the
     * signal from the latest authenticate call, or the constructor's signal if none was made.
     */
    public void stopFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                }
        } else {

            if (cancellationSignal != null) {

                cancellationSignal.cancel();

            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private FingerprintManager.CryptoObject getCrypto(){
        try
        {
            java.security.KeyStore keyStore =
                    java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("fingerprint", null);
            if(key==null)
            {  // Key is not yet created, so create it.
                KeyGenerator keyGenerator= KeyGenerator.getInstance("AES","AndroidKeyStore");
                // The block mode and padding fixed here must match the transformation requested
                // below, or cipher.init throws and the method returns null. The key can only be
                // used after the user authenticates.
                KeyGenParameterSpec specs=   new android.security.keystore.KeyGenParameterSpec.Builder("fingerprint",
                        KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();


                keyGenerator.init(specs);
                keyGenerator.generateKey();

                // Retrieve the key from storage, then try again to get the cipher.
                key = (SecretKey) keyStore.getKey("fingerprint", null);
            }

            final Cipher cipher =   Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES+"/"+KeyProperties.BLOCK_MODE_CBC+"/"+
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // Try to initialize the cipher.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new FingerprintManager.CryptoObject(cipher);
        }
        catch(KeyStoreException e)
        {

            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch (IOException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch (CertificateException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch(NoSuchAlgorithmException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch (NoSuchProviderException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch (UnrecoverableKeyException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch (InvalidKeyException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }
        catch (NoSuchPaddingException e)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE,e);
            return null;
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void verifyFingerprint(String titlestring, String message,boolean isShow,AlertCancelEvent cancelEvent)
    {
        if(!canUseFingerprint()) return;
        if(isShow)
        {
            alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(titlestring);
            alertDialog.setIcon(R.drawable.d);
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            // The caller's hook runs first, then the scan is cancelled and the dialog closed.
            // Because the dialog is not cancelable, this button and a successful scan are the ways
            // it goes away.
            alertDialog.setNegativeButton(activity.getString( R.string.G), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(cancelEvent!=null ) cancelEvent.onClicked();
                    stopFingerprint();
                    dialog.dismiss();
                }
            });
            // show returns the live dialog, kept so the callbacks can rewrite its message and
            // dismiss it on success.
            fingerprintAlert = alertDialog.show();
        }
        fingerCallBack= new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                if(enable)
                {
                    // Error code 10 goes to BiometricLock and every other code to the general
                    // error method; verifyBio splits codes the same way.
                    if(errorCode==10)
                        biometricControlHolder.BiometricLock(errorCode,errString);
                    else
                        biometricControlHolder.BiometricOnAuthenticationError(errorCode,errString);
                }

                if(fingerprintAlert!=null)
                {
                    fingerprintAlert.setMessage(errString);
                    log(null,errString.toString());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                // A non-matching finger does not end the scan, so the holder and dialog get fixed
                // string resources while authentication keeps running.
                if(enable) biometricControlHolder.BiometricOnAuthenticationFailed(activity.getResources().getString(R.string.q1));

                String errorMessage=activity.getString(R.string.p1);
                if(fingerprintAlert!=null)
                {
                    fingerprintAlert.setMessage(errorMessage);
                    log(null,errorMessage);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);

                if(enable) biometricControlHolder.BiometricOnAuthenticationHelp(helpCode,helpString);

                if(fingerprintAlert!=null)
                {
                    fingerprintAlert.setMessage(helpString);
                    log(null,helpString.toString());
                }

            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

               // The holder receives the FingerprintManager result overload here, and the
               // BiometricPrompt overload from verifyBio.
               if(enable) biometricControlHolder.BiometricOnAuthenticationSucceeded(result);

                if(fingerprintAlert!=null)
                {
                    fingerprintAlert.dismiss();
                }

            }
        };
        verifyFingerprint();
    }

    /**
     * A cancelled CancellationSignal stays cancelled, so a fresh one is made per call; this also
     * lets stopFingerprint reach the current scan.
     */
    private void verifyFingerprint()
    {
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(getCrypto(),cancellationSignal,0,fingerCallBack,null);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void verifyBio(Context context,BiometricPrompt.PromptInfo promptInfo )
    {

         if(BiometricManager.from(context).canAuthenticate(bioClass)!= BiometricManager.BIOMETRIC_SUCCESS)return;
         biometricPrompt= new androidx.biometric.BiometricPrompt((AppCompatActivity) context, executor, new BiometricPrompt.AuthenticationCallback()
        {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                if(enable)
                {
                    if(errorCode==10)
                    biometricControlHolder.BiometricLock(errorCode,errString);
                    else
                    biometricControlHolder.BiometricOnAuthenticationError(errorCode,errString);
                }

                if(fingerprintAlert!=null)
                {
                    fingerprintAlert.setMessage(errString);
                    log(null,errString.toString());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                if(enable) biometricControlHolder.BiometricOnAuthenticationFailed(activity.getResources().getString(R.string.q1));

                String errorMessage=activity.getString(R.string.p1);
                if(fingerprintAlert!=null)
                {
                    fingerprintAlert.setMessage(errorMessage);
                    log(null,errorMessage);
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // Only this path passes the BiometricPrompt result, so holders must implement both
                // success overloads.
                if(enable)
                    biometricControlHolder.BiometricOnAuthenticationSucceeded(result);

                if(fingerprintAlert!=null)
                {
                    fingerprintAlert.dismiss();
                }

            }
        });

        biometricPrompt.authenticate(promptInfo);

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean canUseFingerprint(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return BiometricManager.from(context).canAuthenticate(bioClass) == BiometricManager.BIOMETRIC_SUCCESS ;

        return keyguardManager != null &&
                fingerprintManager != null &&
                keyguardManager.isKeyguardSecure() &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void dismissAlert()
    {
        if(fingerprintAlert!=null) fingerprintAlert.dismiss();

    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public void show(Context context,String title,String SubTitle){
        executor = ContextCompat.getMainExecutor(context);
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(SubTitle)
                .setAllowedAuthenticators(bioClass);
        builder.setNegativeButtonText(context.getText(R.string.G));
        BiometricPrompt.PromptInfo pInfo = builder.build();
        verifyBio(context, pInfo );

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void show(String title,String message,boolean isShow,AlertCancelEvent cancelEvent)
    {
       verifyFingerprint(title,message,isShow,cancelEvent);
    }

    /**
     * Prefixes a fixed tag and adds a comma only when both parts are non-empty. Example: tag A and
     * message B give "[FingerPrint] :A,B"; a null tag with message B gives "[FingerPrint] :B". The
     * result is written at level 1.
     */
    public void log(String tag ,String message)
    {
        String outputMessage="[FingerPrint] :";
        if(tag!=null && tag.length()>0)
        {
            outputMessage+=tag;
            if(message!=null && message.length()>0)
            outputMessage+=",";
        }

        if(message!=null && message.length()>0)
            outputMessage+=message;

        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 1,outputMessage);
    }

    public void setBiometricControlHolder(BiometricControlHolder biometricControlHolder) {
        this.biometricControlHolder = biometricControlHolder;
    }

    /**
     * Callback run by the fingerprint dialog's negative button before the scan is stopped.
     */
    public interface AlertCancelEvent {
        void onClicked();
    }

}
