/*
 * Shows an incoming push approval request and sends the user's confirm or cancel decision back
 * through PushSecondGeneration. onCreate binds the buttons, then loadPushData creates the
 * PushSecondGeneration, whose callbacks close the screen on success or show errors, and turns the
 * push JSON into the on-screen message and the isFido flag. A confirm click picks a check from the
 * stored Profile: FIDO, fingerprint through BiometricControl, or a typed verification code, and
 * every successful check ends in a confirm send. Buttons are disabled while a check or send runs
 * and re-enabled on failure. failedAttempts counts failures and fires a cancel once FAILED_LIMIT
 * is reached.
 */
package com.miterio.idexpert_c.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;

import app.log.AppLogger;

import com.miterio.exception.CGException;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.fido.FidoHelper;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_c.model.util.PushVerify.PushSecondGeneration;
import com.miterio.idexpert_c.model.util.PushVerify.PushSecondGeneration.PSG_Data;
import com.miterio.idexpert_c.model.util.PushVerify.PushSecondGeneration.send_operation;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_c.model.view.PushProgressView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as its own BiometricControlHolder for startFingerprintVerify, while
 * setupFingerprintAuth installs a separate anonymous holder with stricter failure counting.
 */
public class PushVerifyActivity extends BaseActivity implements View.OnClickListener, BiometricControlHolder {
    //Push 驗證
    private PushProgressView progressView;
    private ImageButton cancelButton, confirmButton;
    private PushSecondGeneration pushSecondGeneration;
    private String message;
    /**
     * Package-private so VerifyDialogClickListener can choose between FIDO and fingerprint when it
     * restarts verification; set only in loadPushData and false until then.
     */
    boolean isFido;
    private Context context;
    private CommonUI commonUI;
    private BiometricControl biometricControl;
    /**
     * Reset to 0 in loadPushData; only the anonymous holder in setupFingerprintAuth and the
     * code-entry path in onClick increase it.
     */
    private int failedAttempts = 0;
    private static final int FAILED_LIMIT = 3;

    /**
     * 綁定驗證View元件
     */
    private void bindViews() {
        // Must run before loadPushData, which writes to progressView and changes button visibility
        // and images.
        progressView = findViewById(R.id.loading_view);
        cancelButton = findViewById(R.id.cansel_button);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * count finger failed attemp
     */
    private void countFailedAttempt() {
        failedAttempts++;
        // With a limit of 3, the third counted failure (0→1→2→3) simulates a cancel tap, which
        // disables the buttons and sends cancel; the counter is not reset, so any later failure
        // cancels again.
        if (failedAttempts >= FAILED_LIMIT) cancelButton.callOnClick();
    }

    /**
     * 鎖定/解鎖 按鈕
     * @param enabled
     */
    private void setButtonsEnabled(boolean enabled) {
        // Disabled means a verification or send is in progress: both buttons are dimmed to half
        // alpha and the loading indicator is shown.
        confirmButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        confirmButton.setAlpha(enabled ? 1 : 0.5f);
        cancelButton.setAlpha(enabled ? 1 : 0.5f);
        progressView.showLoading(!enabled);
    }

    /**
     * 指紋認證失敗，鎖定功能Dialog
     */
    @Override
    public void BiometricLock(int id,CharSequence activ_string) {
        // Posted to the UI thread because the lock can be reported off the main thread; pressing
        // the dialog button restarts FIDO or fingerprint verification through
        // VerifyDialogClickListener.
        runOnUiThread(() -> {
            setButtonsEnabled(true);
            commonUI.showAlertDialog(String.format("(%s) %s",id,getString(R.string.biometric_locked_message, getString(android.R.string.ok))), new VerifyDialogClickListener(this));
        });
    }
    @Override
    public void BiometricOnAuthenticationError(int i,@NonNull CharSequence charSequence) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushVerifyActivity.BiometricOnAuthenticationError] [%d] %s",i,charSequence));
        setButtonsEnabled(true);
        // Codes -1 and 5 only re-enable the buttons, so the request stays open; any other code
        // cancels the request, but only on API 28 and later.
        if (i != -1 && i != 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Toast.makeText(this, charSequence, Toast.LENGTH_SHORT).show();
                pushSecondGeneration.send_qrcode_verify_result(send_operation.cancel);
            }
        }
    }

    @Override
    public void BiometricOnAuthenticationFailed(String string) {
        // A failed match is not counted here, unlike the anonymous holder, so the user can retry
        // without limit on this path.
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushVerifyActivity.BiometricOnAuthenticationFailed] %s",string));
        setButtonsEnabled(true);
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void BiometricOnAuthenticationHelp(int i,@NonNull CharSequence charSequence) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushVerifyActivity.BiometricOnAuthenticationHelp] [%d] %s",i,charSequence));
        Toast.makeText(this, charSequence.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void BiometricOnAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
        // Both success overloads, one for the older FingerprintManager API and one for
        // BiometricPrompt, stop the sensor first and then report confirm.
        if (biometricControl != null)
            biometricControl.stopFingerprint();
        pushSecondGeneration.send_qrcode_verify_result(send_operation.confirm);
    }

    @Override
    public void BiometricOnAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
        if (biometricControl != null)
            biometricControl.stopFingerprint();
        pushSecondGeneration.send_qrcode_verify_result(send_operation.confirm);
    }

    /**
     * true means the user is already verified, so confirm is sent at once; false means a check
     * still has to run, FIDO when isFido is set and the fingerprint flow otherwise.
     */
    private void handleVerifyChoice(boolean success){
        if(success){
            pushSecondGeneration.send_qrcode_verify_result(send_operation.confirm);
        } else {
            if (isFido) {
                verifyWithFido();
            } else {
                startFingerprintVerify();
            }
        }
    }

    /**
     * Fingerprint check for profiles with verify protection in state 1; unlike
     * startFingerprintVerify, every error or failure counts toward FAILED_LIMIT, and success is
     * routed through handleVerifyChoice(true).
     */
    private void setupFingerprintAuth() {
        biometricControl = new BiometricControl(PushVerifyActivity.this);
        if (biometricControl.canUseFingerprint()) {
            biometricControl.setBiometricControlHolder(new BiometricControlHolder() {
                @Override
                public void BiometricLock(int i,CharSequence activ_string) {
                    setButtonsEnabled(true);
                    // The failure is counted only when the user presses the dialog button, not
                    // when the lock occurs.
                    commonUI.showAlertDialog(getString(R.string.verify_failed_message), (dialog, which) -> {
                        countFailedAttempt();
                    });
                }

                @Override
                public void BiometricOnAuthenticationError(int i,@NonNull CharSequence charSequence) {
                    setButtonsEnabled(true);
                    // Errors count immediately and only show a toast; no cancel is sent unless the
                    // limit is reached.
                    countFailedAttempt();
                    Toast.makeText(context, charSequence, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void BiometricOnAuthenticationFailed(String string) {
                    setButtonsEnabled(true);
                    commonUI.showAlertDialog(getString(R.string.verify_failed_message), (dialog, which) -> {
                        countFailedAttempt();
                    });
                }

                @Override
                public void BiometricOnAuthenticationHelp(int i,@NonNull CharSequence charSequence) {

                }

                @Override
                public void BiometricOnAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
                    handleVerifyChoice(true);
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                    handleVerifyChoice(true);
                }
            });
            String description = getString(R.string.fingerprint_verify_description);
            String verify_msg = getString(R.string.fingerprint_verify_title);
            // API 28 and later show a prompt bound to this activity; older versions use the dialog
            // form with no cancel handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                biometricControl.show(PushVerifyActivity.this, verify_msg, description);
            else
                biometricControl.show(verify_msg, description, true, null);
                // Runs after show on either API level, since the else branch covers only the
                // single show call.
                biometricControl.setEnable(true);
            } else {
                setButtonsEnabled(true);
            // When no fingerprint is usable, the dialog's positive button opens the system
            // security settings instead of verifying.
            commonUI.showAlertDialogWithPositive(R.string.fingerprint_verify_title, R.string.fingerprint_unavailable_message, R.string.open_security_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(intent);
                }
            }, true);
        }
    }

    /**
     * 驗證功能
     */
    final void startFingerprintVerify() {
        // When fingerprint use is switched off in settings, confirm is sent with no biometric
        // check at all.
        if(SettingManager.getInstance().isEnableFingerPrint()){
            this.biometricControl = new BiometricControl(PushVerifyActivity.this);
            // Results come back to this activity's own callbacks above, so success confirms and
            // failures are not counted.
            biometricControl.setBiometricControlHolder(this);
            if (biometricControl.canUseFingerprint()) {
                String verify_msg = PushVerifyActivity.this.getString(R.string.push_verify_title);
                // The prompt shows the request details assembled in loadPushData; this is null if
                // no push data was loaded.
                String description = PushVerifyActivity.this.message;
                biometricControl.setEnable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    biometricControl.show(PushVerifyActivity.this, verify_msg, description);
                else
                    biometricControl.show(verify_msg, description, true, new BiometricControl.AlertCancelEvent() {
                        @Override
                        public void onClicked() {
                            // On older versions, cancelling the fingerprint dialog only re-enables
                            // the buttons and leaves the request open.
                            setButtonsEnabled(true);
                        }
                    });
            } else {
                setButtonsEnabled(true);
                Toast.makeText(this, R.string.fingerprint_unavailable_message, Toast.LENGTH_SHORT).show();
            }
        } else {
            pushSecondGeneration.send_qrcode_verify_result(send_operation.confirm);
        }
    }

    /**
     * FIDO驗證
     */
    public void verifyWithFido() {
        try {
            // uafRequest is read from the push JSON, decoded as URL-safe Base64 and read as UTF-8
            // text; a missing key or bad JSON lands in the first catch.
            String data = pushSecondGeneration.getData(PSG_Data.PSG_DATA);
            JSONObject jsonObject = new JSONObject(data);
            String uafRequestBase64 = jsonObject.get("uafRequest").toString();
            byte[] uafRequestBytes = Base64.decode(uafRequestBase64, Base64.URL_SAFE);
            String uafRequest = new String(uafRequestBytes, "UTF-8");

            String sn = pushSecondGeneration.getData(PSG_Data.PSG_SN);
            Profile profile = ProfileManager.getInstance().getProfile(sn);
            // The profile is looked up by the push serial number, and its weak-type flag is passed
            // to FidoHelper.
            FidoHelper fidoHelper = new FidoHelper(context, profile, profile.isFidoAllowWeakType());
            fidoHelper.startAuthentication(profile, uafRequest, new FidoHelper.FidoAuthListener() {
                @Override
                public void onFailed(int code, final String msg) {
                    runOnUiThread(() -> {
                        // A FIDO failure is reported as a cancel with no UAF response; the failure
                        // code and message are not forwarded.
                        pushSecondGeneration.send_qrcode_verify_result_fido(send_operation.cancel, null);
                    });
                }

                @Override
                public void onSuccess(final String uafResponse) {
                    runOnUiThread(() -> pushSecondGeneration.send_qrcode_verify_result_fido(send_operation.confirm, uafResponse));
                }
            });
        } catch (UnsupportedEncodingException | JSONException e) {
            runOnUiThread(() -> commonUI.showAlertDialog(e.toString(), (dialog, which) -> {
                dialog.dismiss();
                finish();
            }));
        } catch (CGException e) {
            // Error code 25050 also clears three preference files before the error is shown; every
            // CGException still ends in an alert that finishes the activity.
            if (e.getErrorCode() == 25050) {
                //清除已儲存的資料
                SharedPreferences tlogSharedPreferences = getSharedPreferences("0076#0001_data", Context.MODE_PRIVATE);
                tlogSharedPreferences.edit()
                        .clear()
                        .apply();

                SharedPreferences dlogSharedPreferences = getSharedPreferences("0076#0003_data", Context.MODE_PRIVATE);
                dlogSharedPreferences.edit()
                        .clear().apply();

                SharedPreferences pinSharedPreferences = getSharedPreferences("0076#9001_data", Context.MODE_PRIVATE);
                pinSharedPreferences.edit()
                        .clear().apply();
            }
            runOnUiThread(() -> commonUI.showAlertDialog(e.toString(), (dialog, which) -> {
                dialog.dismiss();
                finish();
            }));
        }
    }

    /**
     * 點擊驗證按鈕操作
     * @param view
     */
    @Override
    public void onClick(View view) {

        // Both buttons lock as soon as either is tapped, which blocks repeat taps while a check or
        // send is pending.
        if (view.getId() == R.id.confirm_button || view.getId() == R.id.cansel_button) {
            setButtonsEnabled(false);
        }

        if (view.getId() == R.id.confirm_button) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click confirm push notification.");
            String sn = pushSecondGeneration.getData(PSG_Data.PSG_SN);
            Profile profile = ProfileManager.getInstance().getProfile(sn);
            // Any FIDO-token profile goes to handleVerifyChoice(false) in both of the first two
            // branches, whatever the fingerprint setting is.
            if (profile.isFidoToken() && SettingManager.getInstance().isEnableFingerPrint()) {
                handleVerifyChoice(false);
            } else if (profile.isFidoToken()) {
                handleVerifyChoice(false);
            } else if(profile.getEnableVerifyProtection()==1 && profile.getVerificationState()==1) {
                setupFingerprintAuth();
            } else if(profile.getEnableVerifyProtection() == 1 && profile.getVerificationState()==2) {
                String title = getString(R.string.Q);
                String verify_msg = getString(R.string.G);
                String verify_no = getString(R.string.G3);
                commonUI.checkProtection("", title, verify_msg, verify_no, new CheckVerificationCallback() {
                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        setButtonsEnabled(true);
                        // Error code 0 only re-enables the buttons, with no alert and no counted
                        // attempt.
                        if(errorCode == 0) return;
                        AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, String.format("%s(%d)", errorMessage, errorCode));
                        commonUI.showAlertDialog(errorMessage, ((dialog, which) -> countFailedAttempt()));
                    }

                    @Override
                    public void onSuccess(String pass) {
                        // The typed value must equal the profile's stored verification code; three
                        // mismatches, each dismissed through its dialog, reach FAILED_LIMIT and
                        // trigger a cancel.
                        if(profile != null && !profile.getVerificationCode().equals(pass)) {
                            setButtonsEnabled(true);
                            commonUI.showAlertDialog(getString(R.string.verify_failed_message), (dialog, which) -> {
                                countFailedAttempt();
                            });
                            return;
                        }
                        handleVerifyChoice(true);
                    }
                });
            }  else {
                // Profiles without verify protection fall back to FIDO or fingerprint through
                // handleVerifyChoice(false).
                handleVerifyChoice(false);
            }
        } else if (view.getId() == R.id.cansel_button) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click cancel push notification.");
            // The buttons stay disabled after cancel; the outcome comes back through the
            // PushSecondGeneration callbacks set in loadPushData.
            pushSecondGeneration.send_qrcode_verify_result(send_operation.cancel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_verify);
        Log.d("onCreate: ", "PushVerifyActivity.class");
        // bindViews must come first because loadPushData changes the bound views.
        bindViews();
        loadPushData();
    }


    //取得Push資訊並且Parse資訊
    private void loadPushData() {
        // context and commonUI are assigned here, before any callback or click can use them; they
        // stay null until this method runs.
        context = this;
        commonUI = new CommonUI(this);
        pushSecondGeneration = new PushSecondGeneration(PushVerifyActivity.this,
                new PushSecondGeneration.PushSecondGenerationInterface() {
                    @Override
                    public void PSG_onSuccess() {
                        // A completed send of any result closes the screen.
                        runOnUiThread(() -> finish());
                    }

                    @Override
                    public void PSG_onFailure(int ret, String error) {
                        runOnUiThread(() ->
                        {
                            // The error text wraps the numeric code; for example, ret 7 gives
                            // prefix + "7" + suffix, while -4 gets its own message instead.
                            String message = getString(R.string.push_error_prefix) + ret + getString(R.string.push_error_suffix);
                            if (ret == -4) {
                                message = getString(R.string.push_error_minus_four);
                            }
                            commonUI.showAlertDialog(message, (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            });
                        });
                    }

                    @Override
                    public void PSG_Loading(Boolean bool, int message, int title) {
                        runOnUiThread(() -> {
                            // The same CommonUI dialog is shown for true and dismissed for false,
                            // so the two calls must come in pairs.
                            if (bool) commonUI.showLoading(message, title).show();
                            else commonUI.getDialog().dismiss();
                        });
                    }

                    @Override
                    public void PSG_Alert(String title, String message) {
                        runOnUiThread(() -> {
                            commonUI.showAlertDialog(message, (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            });
                        });
                    }
                });
        String pushData = pushSecondGeneration.getData(PSG_Data.PSG_DATA);
        // Without push data nothing is parsed: message stays null, isFido stays false, and the
        // buttons keep their layout visibility.
        if (pushData != null) {
            try {
                JSONObject pushObject = new JSONObject(pushData);
                // application and timeStamp are required, and a missing key throws JSONException,
                // which shows an alert and finishes the activity; the otherInfo keys are optional.
                String application = pushObject.get("application").toString();
                String timestamp = pushObject.get("timeStamp").toString();
                String pcName=null, client_IP=null, operator_IP=null, application_IP=null, redirect_Url=null;
                if (pushObject.has("otherInfo")) {
                    // otherInfo is parsed again from its string form, and each absent key stays
                    // null so its line is left out of the message.
                    JSONObject otherInfo = new JSONObject(pushObject.get("otherInfo").toString());
                    pcName = otherInfo.has("PC_Name") ? otherInfo.get("PC_Name").toString() : null;
                    client_IP = otherInfo.has("Client_IP") ? otherInfo.get("Client_IP").toString() : null;
                    operator_IP = otherInfo.has("Operator_IP") ? otherInfo.get("Operator_IP").toString() : null;
                    application_IP = otherInfo.has("Application_IP") ? otherInfo.get("Application_IP").toString() : null;
                    redirect_Url = otherInfo.has("Redirect_Url") ? otherInfo.get("Redirect_Url").toString() : null;
                }
                String qpin = pushSecondGeneration.getData(PSG_Data.PSG_QRID);

                message = getString(R.string.label_application) + ":" + application + "\n";
                message += getString(R.string.label_account) + ":" + pushSecondGeneration.getData(PSG_Data.PSG_ACCOUNT) + "\n";
                // The push timestamp is in seconds, so it is multiplied by 1000; for example, 90
                // becomes 90000 ms before formatting.
                String request_time = formatTimestamp(Long.valueOf(timestamp) * 1000);
                message += getString(R.string.label_request_time, request_time) + "\n";
                try {
                    // This second timestamp is used only for the log line; any failure here is
                    // logged and does not affect the displayed message.
                    String requestTimeFormatted = formatTimestamp(Long.valueOf(pushSecondGeneration.getData(PSG_Data.PSG_TIMESTAMP)) * 1000);
                    String title_message = String.format("QPin: %s, requestTime: %s", qpin, requestTimeFormatted);
                    AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, title_message);
                } catch (Exception e) {
                    AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
                }

                if (pcName != null)
                    message += getString(R.string.label_pc_name) + ":" + pcName + "\n";
                if (client_IP != null)
                    message += getString(R.string.label_client_ip) + ":" + client_IP + "\n";
                if (operator_IP != null)
                    message += getString(R.string.label_operator_ip) + ":" + operator_IP + "\n";
                if (application_IP != null)
                    message += getString(R.string.label_application_ip) + ":" + application_IP + "\n";
                if (qpin != null)
                    message += getString(R.string.label_qpin) + ":" + qpin + "\n";
                if (redirect_Url != null)
                    message += getString(R.string.label_redirect_url) + ":" + redirect_Url + "\n";

                progressView.hiddenPoint();
                progressView.setTitle(getString(R.string.push_verify_title));
                progressView.setMessage(message);
                // FIDO is used only when the stored PSG_ISFIDO preference is true and the push
                // JSON also carries a uafRequest.
                this.isFido = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PushSecondGeneration.PSG_Data.PSG_ISFIDO.toString(), false) && pushObject.has("uafRequest");
                // Each loaded request starts with a fresh failure budget.
                failedAttempts = 0;
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);

                String sn = pushSecondGeneration.getData(PSG_Data.PSG_SN);
                Profile profile = ProfileManager.getInstance().getProfile(sn);
                // The fingerprint icon is shown when the confirm tap will lead to FIDO, to
                // protection state 1, or to state 0 with fingerprint switched on in settings.
                if(isFido || profile.getVerificationState()==1 || (profile.getVerificationState()==0 && SettingManager.getInstance().isEnableFingerPrint())) {
                    confirmButton.setImageDrawable(getDrawable(R.drawable.ic_fingerprint));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                commonUI.showAlertDialog(e.toString(), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
            }
        }
    }

    /**
     * 轉換Push時間戳記 Timestamp
     * @return 格式化時間
     */
    private String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp);
        // The time is formatted in the device's default time zone and locale, and a new formatter
        // is created on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }
}
