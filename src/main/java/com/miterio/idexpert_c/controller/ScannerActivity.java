/*
 * Hosts the QR scanner screen and sends each scanned code into one of three flows:
 * first-generation push, second-generation push verification, or registration. onCreate builds the
 * shared dialog helper, a Register with its error callbacks and a RegisterListener, and the
 * CameraUtils whose onResponse classifies scanned text with parseQRCodeType. When
 * MainActivity.qrCodeLaunch is set, the screen works on its own: it asks which profile to use when
 * several exist and lets the push handlers and Register drive dialogs and follow-up activities.
 * Otherwise it returns the raw scanned string to its caller. Push alerts and the results of
 * follow-up activities finish this activity, and the chosen profile is saved in the instance
 * state.
 */
package com.miterio.idexpert_c.controller;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import app.log.AppLogger;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.util.Camera.CameraUtils;
import com.miterio.idexpert_c.model.util.PushVerify.PushFirstGeneration;
import com.miterio.idexpert_c.model.util.PushVerify.PushSecondGeneration;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.util.Register.RegisterError;
import com.miterio.idexpert_c.model.util.SendDataTaskHolder;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends BaseActivity {

    /**
     * Shared dialog helper, also used by RegisterListener. Dismissing a loader relies on
     * commonUI.getDialog returning the loading dialog shown last.
     */
    CommonUI commonUI;

    /**
     * Camera preview and decoder. Scanning is stopped before push requests and many dialogs, and
     * is started again only by restartScan, onSettingsResult or Register_Scanner.
     */
    CameraUtils cameraUtils;
    /**
     * Registration engine built in onCreate; RegisterListener reads it for error alerts and for
     * clearing verification state.
     */
    Register register;

    /**
     * Both push handlers are rebuilt by initPushGenerations, which must run before the camera
     * callback calls decode or analyzeQRCode on them.
     */
    private PushFirstGeneration pushFirstGeneration;
    private PushSecondGeneration pushSecondGeneration;

    private TextView zoomText;
    private PreviewView previewView;
    private ImageButton closeButton;

    private Context context;
    /**
     * Profile used for push requests. It stays null until it is chosen or restored from saved
     * state, and it also stays null when there are no profiles or qrCodeLaunch is false.
     */
    private Profile selectedProfile;

    /**
     * The launchers are registered as field initialisers because the Activity Result API requires
     * registration before the activity reaches the started state.
     */
    private ActivityResultLauncher pushVerifyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPushVerifyResult);
    private ActivityResultLauncher pushSILauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPushSIResult);
    /**
     * Package-private so that RegisterListener can open the system settings; coming back from them
     * restarts scanning.
     */
    ActivityResultLauncher settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
    /**
     * When permission is granted, profile selection runs and scanning begins. When it is denied,
     * only a toast appears and the camera stays off with no further prompt.
     */
    private ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean result) {
            onPermissionResult(result);
        }

        public void onPermissionResult(Boolean isGranted) {
            if (isGranted) {
                selectProfileThen(ScannerActivity.this::restartScan);
            } else {
                Toast.makeText(ScannerActivity.this, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    });

    /**
     * Kinds of scanned content that the switch in onResponse dispatches on.
     */
    public enum QRCodeType {
        PFG,
        PSG,
        Register,//註冊
        UNKNOW//未知
    }

    /**
     * Valid JSON that has both the sn and ik keys is a registration, and any other valid JSON
     * falls through to PFG. Text that is not JSON is read as a URI: if both the pg and qrId query
     * parameters are present it is PSG, otherwise Register. Example: a query of pg=a&qrId=b gives
     * PSG, while pg=a alone gives Register.
     */
    public QRCodeType parseQRCodeType(String urlString) {
        // Result for parsed JSON that lacks the registration keys.
        QRCodeType type = QRCodeType.PFG;
        try {
            JSONObject jsonObject = new JSONObject(urlString);
            if (jsonObject.has("sn") && jsonObject.has("ik")) {
                return QRCodeType.Register;
            }
        } catch (JSONException je) {
            boolean hasPushCatcher = false;
            boolean hasVerification = false;
            Uri uri = Uri.parse(urlString);
            if (uri != null) {
                hasPushCatcher = uri.getQueryParameter("pg") != null;
                hasVerification = uri.getQueryParameter("qrId") != null;
            }
            if (hasPushCatcher && hasVerification) {
                return QRCodeType.PSG;
            } else {
                return QRCodeType.Register;
            }
        }
        return type;
    }

    /**
     * Tries to set selectedProfile before running the callback. In qrCodeLaunch mode with several
     * profiles, a list dialog asks the user and the callback runs from the click. With exactly one
     * profile, it is picked without asking. With no profiles, or outside qrCodeLaunch, the
     * callback runs with selectedProfile unchanged. The callback receives a null Message on every
     * path, and its boolean return is discarded.
     */
    private void selectProfileThen(Handler.Callback callback) {
        if (MainActivity.qrCodeLaunch) {
            final List<Profile> profileList = ProfileManager.getInstance().getProfileList();
            if (profileList.size() > 1) {
                // Titles are built in list order, so row i of the dialog is profileList.get(i).
                final String[] profileTitleArray = new String[profileList.size()];
                for (int i = 0; i < profileList.size(); i++) {
                    profileTitleArray[i] = profileList.get(i).getFullName();
                }
                Dialog dialog = commonUI.createListDialog(getString(R.string.c), profileTitleArray, (dialogInterface, position) -> onProfileSelected(profileList, callback, dialogInterface, position));
                // Back presses and outside taps are disabled, so the flow continues only after a
                // profile is picked.
                dialog.setCancelable(false);
                dialog.show();
            } else if (profileList.size() == 1) {
                selectedProfile = profileList.get(0);
                callback.handleMessage(null);
            } else {
                callback.handleMessage(null);
            }
        } else {
            callback.handleMessage(null);
        }
    }

    /**
     * The tapped position indexes the same list the titles were built from, so it yields the
     * matching profile before the deferred callback runs.
     */
    private void onProfileSelected(List<Profile> profileList, Handler.Callback callback, DialogInterface dialogInterface, int position) {
        selectedProfile = profileList.get(position);
        callback.handleMessage(null);
    }

    /**
     * Returns true when the camera permission is already held. Otherwise it starts the system
     * prompt and returns false, and startup continues from the cameraPermissionLauncher callback.
     */
    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return false;
        } else {
            return true;
        }
    }

    private void dismissAndFinish(DialogInterface dialogInterface, int position) {
        dialogInterface.dismiss();
        finish();
    }

    /**
     * The result contents are not read; coming back from either push screen simply closes this
     * one.
     */
    private void onPushVerifyResult(ActivityResult result) {
        finish();
    }

    private void onPushSIResult(ActivityResult result) {
        finish();
    }

    /**
     * Restarts decoding after the user returns from the security settings opened by
     * RegisterListener.
     */
    private void onSettingsResult(ActivityResult result) {
        cameraUtils.startScan();
    }

    /**
     * Handler.Callback adapter: it rebuilds the push handlers first so that onResponse can use
     * them, then starts the camera.
     */
    private boolean restartScan(Message message) {
        initPushGenerations();
        cameraUtils.startScan();
        return false;
    }

    /**
     * Handles a verify URI passed in the launch intent without starting the camera. Without a
     * profile, the activity closes. Otherwise the second-generation handler parses the URI, and
     * its pg and qrId values drive either the plain or the FIDO verification request, depending on
     * the profile's token type.
     */
    private boolean verifyQrCode(String uri, Message message) {
        if (selectedProfile == null) {
            finish();
            return false;
        }
        initPushGenerations();
        HashMap<String, String> urlData = pushSecondGeneration.analyzeQRCode(uri);
        // A null result from analyzeQRCode means no request is sent.
        if (urlData != null) {
            String pg = urlData.get("pg");
            String _qrId = urlData.get("qrId");
            if (!selectedProfile.isFidoToken()) {
                pushSecondGeneration.get_qrCode_verify_data(_qrId, selectedProfile, pg);
            } else {
                pushSecondGeneration.get_qrCode_verify_data_fido(_qrId, selectedProfile, pg);
            }
        }
        return false;
    }

    /**
     * Recreates both push handlers with callbacks bound to this activity. Each loading callback
     * pauses the camera and opens a loader when shown, and dismisses the current commonUI dialog
     * when hidden.
     */
    private void initPushGenerations() {
        pushFirstGeneration = new PushFirstGeneration(this, new PushFirstGeneration.PushFirstGenerationInterface() {
            @Override
            public void PFG_Loading(Boolean isShow, int message, int value) {
                runOnUiThread(() -> {
                    if (isShow) {
                        cameraUtils.stopScan();
                        commonUI.showLoading(message, value).show();
                    } else {
                        commonUI.getDialog().dismiss();
                    }
                });
            }

            @Override
            public void PFG_Alert(int message, String title, String value) {
                // Only value is shown; the button dismisses the alert and closes the screen.
                runOnUiThread(() -> commonUI.showAlertDialog(value, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    finish();
                }));
            }

            @Override
            public void PFG_onSuccess(JSONObject jsonData) {
                // Builds a PushData from the response's pushTitle and pushContent and copies any
                // redirect URL it reports onto the handler. It then marks the data manual, passes
                // it to PushManager after preInit, and opens PushSIActivity, whose return finishes
                // this activity. A missing key throws JSONException, which is only logged, and
                // nothing is launched.
                runOnUiThread(() -> {
                    try {
                        String title = jsonData.getString("pushTitle");
                        String content = jsonData.getString("pushContent");
                        PushData pushData = new PushData(title, content);
                        if (pushData.getRedirect_Url() != null) {
                            pushFirstGeneration.setRedirect_Url(pushData.getRedirect_Url());
                        }
                        pushData.setManual(true);
                        PushManager pushManager = PushManager.getInstance(context);
                        pushManager.preInit(context);
                        pushManager.catchPush(pushData).log(null, this.getClass());
                        Intent intent = new Intent(context, PushSIActivity.class);
                        pushSILauncher.launch(intent);
                    } catch (JSONException e) {
                        AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
                    }
                });
            }

            @Override
            public void PFG_onFailure(int message, String value) {}
        });

        // Second-generation handler: its alerts and failure dialogs finish the activity when
        // dismissed, and success leads to PushVerifyActivity, whose return also finishes it.
        pushSecondGeneration = new PushSecondGeneration(this, new PushSecondGeneration.PushSecondGenerationInterface() {

            @Override
            public void PSG_Loading(Boolean isShow, int message, int value) {
                runOnUiThread(() -> {
                    if (isShow) {
                        cameraUtils.stopScan();
                        commonUI.showLoading(message, value).show();
                    } else {
                        commonUI.getDialog().dismiss();
                    }
                });
            }

            @Override
            public void PSG_Alert(String title, String content) {
                runOnUiThread(() -> commonUI.showAlertDialog(content, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    finish();
                }));
            }

            @Override
            public void PSG_onSuccess() {
                // PushVerifyActivity opens 300 ms after success. The Handler is created inside the
                // UI runnable, so it posts to the main looper.
                runOnUiThread(() -> new Handler().postDelayed(() -> {
                    Intent intent = new Intent(context, PushVerifyActivity.class);
                    pushVerifyLauncher.launch(intent);
                }, 300));
            }

            @Override
            public void PSG_onFailure(int errorCode, String message) {
                runOnUiThread(() -> {
                    cameraUtils.stopScan();
                    // The message wraps the numeric code in two string resources; for example,
                    // code 12 gives the first text, then "12", then the second text. Code -4
                    // replaces the whole message with a dedicated one.
                    String alertMessage = getString(R.string.B0) + errorCode + getString(R.string.C0);
                    if (errorCode == -4) {
                        alertMessage = getString(R.string.o0);
                    }
                    commonUI.showAlertDialog(alertMessage, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        finish();
                    });
                });
            }
        });
    }

    /**
     * Shows value in an alert whose button dismisses it and finishes the activity.
     */
    void showAlertAndFinish(int message, String value) {
        commonUI.showAlertDialog(value, (dialog, which) -> dismissAndFinish(dialog, which));
    }

    /**
     * Passes four option labels, in this order, to commonUI.setProtection, which reports the
     * user's choice through callback.
     */
    void showVerificationOptions(SetVerificationCallback callback) {
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.y3));
        options.add(getString(R.string.x3));
        options.add(getString(R.string.y3));
        options.add(getString(R.string.w3));
        commonUI.setProtection(callback, options.toArray(new String[0]));
    }

    /**
     * Maps the tapped label back by string equality: a match with the first label calls
     * onFidoSelected, a match with the second calls onSetVerification, and any label matching
     * neither calls onCancel. The dialog is dismissed before the listener runs.
     */
    void showBioVerificationOptions(URLRegisterActivity.ProtectionChoice listener) {
        String title = getString(R.string.y3);
        String message = getString(R.string.p3);
        List<String> options = new ArrayList<>();
        String fidoOption = this.getString(R.string.q3);
        options.add(fidoOption);
        String otpOption = this.getString(R.string.r3);
        options.add(otpOption);
        String[] optionArray = options.toArray(new String[0]);
        commonUI.createListDialog(title, message, optionArray, false, (dialog, position) -> {
            dialog.dismiss();
            if (options.get(position).equals(fidoOption)) {
                listener.onFidoSelected();
            } else if (options.get(position).equals(otpOption)) {
                listener.onSetVerification();
            } else {
                listener.onCancel();
            }
        });
    }

    /**
     * Back reports RESULT_OK with no data, the same as the close button, so the caller gets no
     * scanned value.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g);

        // Kept so that anonymous callbacks, where this refers to the inner class, can still reach
        // the activity.
        context = this;
        commonUI = new CommonUI(this);

        zoomText = findViewById(R.id.J0);
        closeButton = findViewById(R.id.A);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, null);
                finish();
            }
        });
        previewView = findViewById(R.id.b0);

        // Register reports parse and transport problems through these callbacks. Each one stops
        // the camera on the UI thread and shows an alert wired back into Register.
        register = new Register(this, new SendDataTaskHolder() {
            @Override
            public void jsonError(String jsonException) {
                runOnUiThread(() -> {
                    cameraUtils.stopScan();
                    commonUI.showAlertDialogNoTitle(jsonException, register.registerFailed_BtnListener);
                });
            }

            @Override
            public void sendDataError(int errorCode, String errorMessage) {
                // The error code becomes the dialog title, and Register formats the body from the
                // code and the server message.
                final String message = String.valueOf(errorCode);
                final String content = register.getDataErrorMsg(errorCode, errorMessage);
                runOnUiThread(() -> {
                    cameraUtils.stopScan();
                    commonUI.showAlertDialog(message, content, register.registerFailed_BtnListener, false);
                });
            }

            @Override
            public void sendDataHTTPError() {
                // HTTP failures and empty results show a fixed message, and tapping the button
                // hands control back to register.sendFailed.
                runOnUiThread(() -> {
                    cameraUtils.stopScan();
                    commonUI.showAlertDialog(R.string.I2, (dialog, which) -> register.sendFailed());
                });
            }

            @Override
            public void sendDataComplete() {}

            @Override
            public void sendDataResultEmpty() {
                runOnUiThread(() -> {
                    cameraUtils.stopScan();
                    commonUI.showAlertDialog(R.string.a3, (dialog, which) -> register.sendFailed());
                });
            }
        }, new RegisterListener(this));//新增註冊

        // onResponse receives each decoded string; zoom updates refresh the resolution label.
        cameraUtils = new CameraUtils(this, previewView, new CameraUtils.CameraInterface() {
            @Override
            public void onResponse(String urlString) {
                // qrCodeLaunch chooses between handling the code here and returning the text to
                // the calling activity.
                if (MainActivity.qrCodeLaunch) {
                    if (urlString == null) {
                        Toast.makeText(context, "Cancel", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A URI whose query holds a non-empty data parameter is unwrapped: for
                    // example, data=X is replaced by pushFirstGeneration.decode(X) before
                    // classification. Other text is classified as scanned.
                    Uri uri = Uri.parse(urlString);
                    if (uri != null && uri.getScheme() != null && uri.getQuery() != null) {
                        String data = uri.getQueryParameter("data");
                        if (data != null && !data.isEmpty()) {
                            urlString = pushFirstGeneration.decode(data);
                        }
                    }

                    // Scanning stops before dispatch, and none of the branches below restarts it
                    // directly.
                    cameraUtils.stopScan();
                    QRCodeType qrCodeType = new ScannerActivity().parseQRCodeType(urlString);
                    switch (qrCodeType) {
                        case PFG:
                            HashMap<String, String> urlData = pushFirstGeneration.analyzeQRCode(urlString);
                            if (urlData != null) {
                                // pgUrl is placed between an https scheme and the fixed
                                // /PushGateway/PS path, and the result is sent with the agent code
                                // and the selected profile.
                                String url = "https://" + urlData.get("pgUrl") + "/PushGateway/PS";
                                String agentCode = urlData.get("agentCode");
                                pushFirstGeneration.getQRCodePush(url, selectedProfile, agentCode);
                            }
                            break;
                        case PSG://推播 - 手機推播
                            HashMap<String, String> urlData2 = pushSecondGeneration.analyzeQRCode(urlString);
                            // Requires a selected profile; the profile's token type picks the
                            // plain or the FIDO verification request.
                            if (urlData2 != null && selectedProfile != null) {
                                String pg = urlData2.get("pg");
                                String _qrId = urlData2.get("qrId");
                                if (!selectedProfile.isFidoToken()) {
                                    pushSecondGeneration.get_qrCode_verify_data(_qrId, selectedProfile, pg);
                                } else {
                                    pushSecondGeneration.get_qrCode_verify_data_fido(_qrId, selectedProfile, pg);
                                }
                            }
                            break;
                        case Register:
                            // isIKRegister is cleared before each scanned registration is decoded,
                            // checked and prepared.
                            register.isIKRegister = false;
                            if (urlString == null) {
                                Toast.makeText(context, "Cancel", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String str = register.registerDecode(urlString);//解析
                            RegisterError contentsFromJson = register.setContents(str);//檢查
                            register.prepare(contentsFromJson, str);//準備註冊
                            break;
                        case UNKNOW:
                            // Logs the raw text together with the message, then shows that message
                            // in an alert with a null listener.
                            AppLogger.getInstance().log(AppLogger.LogCategory.UNKNOWN, 1, getString(R.string.K2) + "：" + urlString);
                            commonUI.showAlertDialog(getString(R.string.K2), null);
                            break;
                    }
                } else {
                    // In picker mode, the raw text, even when null, is returned under the data
                    // extra with RESULT_OK and the activity finishes.
                    final String result = urlString;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("data", result);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onZoomChanged(float currentZoomRatio, float linearZoom, float maxZoom, int width, int height) {
                runOnUiThread(() -> {
                    String zoomFormat = String.format("%.1fx", currentZoomRatio);
                    String contentText = height + "x" + width + " | Zoom: " + zoomFormat;
                    if (!zoomText.getText().toString().contains(zoomFormat)) {
                        AppLogger.getInstance().log(AppLogger.LogCategory.CAMERA, 1, contentText);
                    }
                    zoomText.setText(contentText);
                });
            }
        });

        Intent intent = getIntent();
        String uri = intent.getStringExtra("uri");

        // A saved profile takes precedence: on recreation it is restored, the verify shortcut is
        // not taken, and startup falls through to the permission check and scanning.
        if (savedInstanceState != null && savedInstanceState.getSerializable("selectProfile") != null) {
            selectedProfile = (Profile) savedInstanceState.getSerializable("selectProfile");
        } else if (uri != null && uri.contains("/verify")) {
            selectProfileThen(message -> verifyQrCode(uri, message));
            return;
        }
        // Without the permission, startup resumes from the permission launcher's callback.
        if (hasCameraPermission()) {
            selectProfileThen(this::restartScan);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MainActivity.qrCodeLaunch) {
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only a chosen profile is saved; onCreate reads it back under the same key.
        if (selectedProfile != null) {
            outState.putSerializable("selectProfile", selectedProfile);
        }
        super.onSaveInstanceState(outState);
    }
}
