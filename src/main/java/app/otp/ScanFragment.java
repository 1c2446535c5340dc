/*
 * Scan screen that reads codes from the camera preview or a typed id and routes them to a
 * first-generation push, a second-generation push or a registration. onCreateView builds CommonUI,
 * PushFirstGeneration, PushSecondGeneration, CameraView and Register in that order, each with an
 * anonymous callback that mostly posts its UI work through getActivity().runOnUiThread and often
 * ends in updateCameraState to resume scanning. A decoded code stops the camera, is classified by
 * ScannerActivity.parseQRCodeType and, for push codes, is first checked by checkRecord against
 * stored records, which may show an existing record instead of sending a request. The static
 * inputLocked flag, set by lockInput and cleared by resetInputState, keeps onResume from
 * restarting the camera while RegisterListener has locked input.
 */
package app.otp;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.controller.PushSIActivity;
import com.miterio.idexpert_c.controller.PushVerifyActivity;
import com.miterio.idexpert_c.controller.RecordSIActivity;
import com.miterio.idexpert_c.controller.ScannerActivity;
import com.miterio.idexpert_c.controller.URLRegisterActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.util.Camera.CameraView;
import com.miterio.idexpert_c.model.util.PushVerify.PushFirstGeneration;
import com.miterio.idexpert_c.model.util.PushVerify.PushSecondGeneration;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.util.SendDataTaskHolder;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;
import app.log.CameraEvent;

public class ScanFragment extends Fragment {
    private TextView zoomLabel;
    private TextView cameraHint;
    private TextView permissionButton;
    private EditText manualIdInput;
    private PreviewView previewView;

    /**
     * Static, so it is shared by every ScanFragment instance and outlives a single fragment; true
     * from lockInput until resetInputState.
     */
    public static boolean inputLocked;

    private CameraView cameraView;
    private PushFirstGeneration pushFirstGen;
    private PushSecondGeneration pushSecondGen;
    /**
     * Record found by the last checkRecord call that matched; openRecordDetail sends it to
     * RecordSIActivity.
     */
    private PushData selectedRecord;

    /**
     * Package-private so RegisterListener can reach it; assigned last in onCreateView.
     */
    Register registerManager;
    /**
     * Created first in onCreateView and shared with RegisterListener for its dialogs.
     */
    CommonUI commonUi;

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is created. A grant re-checks the camera; a denial while
     * shouldShowRequestPermissionRationale is false, the case where the system will no longer
     * prompt, offers the settings dialog, and a denial with rationale shows nothing.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    updateCameraState();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // Only the positive button opens Settings.ACTION_SETTINGS; any button
                    // dismisses the dialog.
                    commonUi.showAlertDialogNoTitle(R.string.E, R.string.w1, R.string.W1, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    });
                }
            });

    // The result of the push screen is not used.
    private final ActivityResultLauncher<Intent> pushLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            });


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.u, container, false);
        // bindViews has to run before CameraView is built below, since previewView is passed to
        // it.
        bindViews(view);
        commonUi = new CommonUI(getActivity());

        // Each callback here posts its UI work with runOnUiThread and is skipped once the fragment
        // has no activity.
        pushFirstGen = new PushFirstGeneration(getActivity(), new PushFirstGeneration.PushFirstGenerationInterface() {
            @Override
            public void PFG_Alert(int AlertStyle, String title, String message) {
                if (getActivity() != null) {
                    // Only the message reaches the dialog; confirming it re-checks the camera and
                    // then dismisses the dialog.
                    getActivity().runOnUiThread(() -> showAlert(message));
                }
            }

            @Override
            public void PFG_Loading(Boolean isLoading, int title, int message) {
                if (getActivity() != null) {
                    // True shows a new loading dialog; false dismisses whatever commonUi.getDialog
                    // returns, so a loading dialog must have been shown earlier.
                    getActivity().runOnUiThread(() -> toggleLoading(isLoading, title, message));
                }
            }

            @Override
            public void PFG_onFailure(int errorCode, String message) {
                if (getActivity() != null) {
                    // Neither errorCode nor message is shown; the failure only resumes scanning.
                    getActivity().runOnUiThread(this::onPushFailed);
                }
            }

            @Override
            public void PFG_onSuccess(JSONObject jsonObject) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> onPushSuccess(jsonObject));
                }
            }

            private void showAlert(String message) {
                commonUi.showAlertDialog(message, (dialog, which) -> onAlertConfirmed(dialog, which));
            }

            private void onAlertConfirmed(DialogInterface dialog, int which) {
                updateCameraState();
                dialog.dismiss();
            }

            private void toggleLoading(Boolean isLoading, int title, int message) {
                if (isLoading) {
                    commonUi.showLoading(title, message).show();
                    return;
                }

                commonUi.getDialog().dismiss();
            }

            private void onPushFailed() {
                updateCameraState();
            }

            private void onPushSuccess(JSONObject jsonObject) {
                try {
                    // Both keys are required: a missing pushTitle or pushContent makes getString
                    // throw JSONException, which resumes scanning and logs the exception instead
                    // of opening the push screen.
                    PushData pushData = new PushData(jsonObject.getString("pushTitle"),
                            jsonObject.getString("pushContent"));
                    if (pushData.getRedirect_Url() != null) {
                        pushFirstGen.setRedirect_Url(pushData.getRedirect_Url());
                    }

                    // The push is marked manual and handed to PushManager, after preInit with the
                    // current activity, before PushSIActivity is launched through pushLauncher.
                    pushData.setManual(true);
                    PushManager pushManager = PushManager.getInstance(IDExpertApplication.appContext);
                    pushManager.preInit(getActivity());
                    pushManager.catchPush(pushData).log(null, getClass());
                    pushLauncher.launch(new Intent(getActivity(), PushSIActivity.class));
                } catch (JSONException e) {
                    updateCameraState();
                    AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
                }
            }
        });

        // PSG_Loading, unlike the other callbacks, stops the camera and touches dialogs without
        // posting to the UI thread, so it has to be called on the main thread.
        pushSecondGen = new PushSecondGeneration(getActivity(), new PushSecondGeneration.PushSecondGenerationInterface() {
            @Override
            public void PSG_Loading(Boolean isLoading, int title, int message) {
                if (isLoading) {
                    cameraView.stopCamera();
                    commonUi.showLoading(title, message).show();
                    return;
                }

                commonUi.getDialog().dismiss();
            }

            @Override
            public void PSG_Alert(String title, String message) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showSecondAlert(message));
                }
            }

            @Override
            public void PSG_onFailure(int errorCode, String errorMessage) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showFailure(errorCode));
                }
            }

            @Override
            public void PSG_onSuccess() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> scheduleOpenVerify());
                }
            }

            private void showSecondAlert(String message) {
                commonUi.showAlertDialog(message, (dialog, which) -> onSecondAlertConfirmed(dialog, which));
            }

            private void onSecondAlertConfirmed(DialogInterface dialog, int which) {
                updateCameraState();
                dialog.dismiss();
            }

            private void showFailure(int errorCode) {
                // The text joins B0, the numeric code and C0, for example code 500 gives B0 +
                // "500" + C0; code -4 replaces the whole text with o0. Confirming resumes
                // scanning.
                String message = getString(R.string.B0) + errorCode + getString(R.string.C0);
                if (errorCode == -4) {
                    message = getString(R.string.o0);
                }

                commonUi.showAlertDialog(message, (dialog, which) -> onTimeoutConfirmed(dialog, which));
            }

            private void onTimeoutConfirmed(DialogInterface dialog, int which) {
                updateCameraState();
                dialog.dismiss();
            }

            private void scheduleOpenVerify() {
                // Runs inside runOnUiThread, so new Handler() binds to the main looper and
                // PushVerifyActivity starts about 300 ms later.
                new Handler().postDelayed(() -> openVerify(), 300L);
            }

            private void openVerify() {
                Intent intent = new Intent(getActivity(), PushVerifyActivity.class);
                startActivity(intent);
            }
        });


        // previewView must already be bound; onResponse receives each decoded code as text, and a
        // null response returns without stopping the camera.
        cameraView = new CameraView(getContext(), previewView, new CameraView.CameraInterface() {
            @Override
            public void onResponse(String response) {
                if (response == null) {
                    return;
                }

                // The camera stops before any handling; paths that stay on this screen resume it
                // through updateCameraState, for example when an alert is confirmed.
                cameraView.stopCamera();
                Uri uri = Uri.parse(response);
                if (uri != null && uri.getScheme() != null && uri.getQuery() != null) {
                    String data = uri.getQueryParameter("data");
                    if (data != null && !data.isEmpty()) {
                        response = pushFirstGen.decode(data);
                    }
                }

                // A ScannerActivity is constructed only to call parseQRCodeType on the text; it is
                // never started.
                ScannerActivity sc = new ScannerActivity();
                switch (sc.parseQRCodeType(response)) {
                    case PFG:
                        CameraEvent.QR_TYPE.log("PFG", getClass());
                        HashMap pgMap_PFG = pushFirstGen.analyzeQRCode(response);
                        if (pgMap_PFG != null) {
                            // The raw HashMap is cast to String values; checkRecord looks up
                            // agentCode, and only when no live record matches does handlePfgMap
                            // run.
                            checkRecord((String) pgMap_PFG.get("agentCode"), () -> handlePfgMap((HashMap<String, String>) pgMap_PFG));
                        }
                        break;
                    case PSG:
                        CameraEvent.QR_TYPE.log("PSG", getClass());
                        HashMap<String, String> pgMap = pushSecondGen.analyzeQRCode(response);
                        if (pgMap != null) {
                            String pgUrl = pgMap.get("pg");
                            String qrId = pgMap.get("qrId");
                            // For second-generation codes qrId serves both as the record key in
                            // checkRecord and as the request id; pgUrl is null when the map has no
                            // pg entry.
                            checkRecord(qrId, () -> requestPsgPush(qrId, pgUrl));
                        }
                        break;
                    case Register:
                        CameraEvent.QR_TYPE.log("Reg", getClass());
                        // isIKRegister is set false for every registration code read by the
                        // camera.
                        registerManager.isIKRegister = false;
                        if (response == null) {
                            Toast.makeText(getActivity(), "Cancel", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The decoded text is parsed by setContents and also passed unchanged to
                        // prepare, which starts the flow reported to RegisterListener.
                        String decoded = registerManager.registerDecode(response);
                        registerManager.prepare(registerManager.setContents(decoded), decoded);
                        break;
                    case UNKNOW:
                        // The raw text is logged after the K2 message, then the K2 message alone
                        // is shown; dismissing it resumes scanning.
                        AppLogger.getInstance().log(AppLogger.LogCategory.UNKNOWN, 1, getString(R.string.K2) + "：" + response);
                        commonUi.showAlertDialog(getString(R.string.K2), (dialog, which) -> onUnknownDismissed(dialog, which));
                        break;
                }
            }

            private void handlePfgMap(HashMap<String, String> pgMap) {
                // Without a tokenList entry the user first picks a profile from showProfileList;
                // with one, the push is requested at once.
                if (!pgMap.containsKey("tokenList")) {
                    pushFirstGen.showProfileList(getActivity(), message -> onProfileSelected(pgMap, message));
                } else {
                    requestPushFromMap(pgMap);
                }
            }

            private boolean onProfileSelected(HashMap<String, String> pgMap, Message msg) {
                ((MainActivity) getContext()).refreshNavigation();
                requestPushFromMap(pgMap);
                return false;
            }

            private void requestPsgPush(String qrId, String pgUrl) {
                // getSelectProfile must return a profile here, since isFidoToken is called on it
                // without a check; FIDO-token profiles use the _fido request.
                Profile profile = ProfileManager.getInstance().getSelectProfile();
                if (!profile.isFidoToken()) {
                    pushSecondGen.get_qrCode_verify_data(qrId, profile, pgUrl);
                } else {
                    pushSecondGen.get_qrCode_verify_data_fido(qrId, profile, pgUrl);
                }
            }

            private void onUnknownDismissed(DialogInterface dialog, int which) {
                updateCameraState();
            }

            @Override
            public void onZoomChanged(float zoomRatio, float linearZoom, float maxZoomRatio, int width, int height) {
                getActivity().runOnUiThread(() -> updateZoomLabel(zoomRatio, height, width));
            }

            private void updateZoomLabel(float zoomRatio, int height, int width) {
                // The label shows height x width, then the zoom to one decimal, for example
                // zoomRatio 2.04, width 1920 and height 1080 give "1080x1920 | 2.0x"; a log line
                // is written only when that zoom text is not already in the label, so repeated
                // callbacks at one zoom log once.
                String zoomText = String.format("%.1fx", zoomRatio);
                String previewText = height + "x" + width + " | " + zoomText;
                if (!zoomLabel.getText().toString().contains(zoomText)) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.CAMERA, 1, previewText);
                }

                zoomLabel.setText(previewText);
            }
        });

        // The SendDataTaskHolder reports network results and the RegisterListener reports flow
        // steps; both act back on this fragment.
        registerManager = new Register(getActivity(), new SendDataTaskHolder() {
            @Override
            public void jsonError(String status) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showJsonError(status));
                }
            }

            @Override
            public void sendDataComplete() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::onSendComplete);
                }
            }

            @Override
            public void sendDataError(int errorCode, String message) {
                if (getActivity() != null) {
                    // The code is turned into text for the dialog title, for example 404 becomes
                    // "404", and getDataErrorMsg builds the body before posting.
                    String status = String.valueOf(errorCode);
                    String dataErrorMsg = registerManager.getDataErrorMsg(errorCode, message);
                    getActivity().runOnUiThread(() -> showSendError(status, dataErrorMsg));
                }
            }

            @Override
            public void sendDataResultEmpty() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::showEmptyResultDialog);
                }
            }

            @Override
            public void sendDataHTTPError() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::showHttpErrorDialog);
                }
            }

            private void showJsonError(String status) {
                resetInputState();
                // registerFailed_BtnListener from registerManager handles the button for both JSON
                // and data errors.
                commonUi.showAlertDialogNoTitle(status, registerManager.registerFailed_BtnListener);
            }

            private void onSendComplete() {
                ((MainActivity) getContext()).refreshNavigation();
            }

            private void showSendError(String status, String dataErrorMsg) {
                resetInputState();
                commonUi.showAlertDialog(status, dataErrorMsg, registerManager.registerFailed_BtnListener, false);
            }

            private void showEmptyResultDialog() {
                commonUi.showAlertDialog(R.string.a3, (dialog, which) -> onEmptyRetry(dialog, which));
            }

            // Pressing the button unlocks input and calls registerManager.sendFailed; the HTTP
            // error dialog below does the same.
            private void onEmptyRetry(DialogInterface dialog, int which) {
                resetInputState();
                registerManager.sendFailed();
            }

            private void showHttpErrorDialog() {
                commonUi.showAlertDialog(R.string.I2, (dialog, which) -> onHttpRetry(dialog, which));
            }

            private void onHttpRetry(DialogInterface dialog, int which) {
                resetInputState();
                registerManager.sendFailed();
            }
        }, new RegisterListener(this));

        return view;
    }

    private void bindViews(View view) {
        zoomLabel = view.findViewById(R.id.J0);
        cameraHint = view.findViewById(R.id.I0);
        permissionButton = view.findViewById(R.id.H0);
        manualIdInput = view.findViewById(R.id.t);
        previewView = view.findViewById(R.id.a0);
        manualIdInput.setHint(R.string.a2);
        manualIdInput.addTextChangedListener(new TextWatcher() {
            // Runs on every edit and does nothing without a selected profile. Exactly 4 digits
            // send a first-generation request to the profile's PG URL; exactly 5 letters or digits
            // send a second-generation request picked by isFidoToken. For example "1234" takes the
            // first branch and "12ab5" the second, while "123" and "12-45" do nothing.
            public void afterTextChanged(Editable e) {
                Profile profile = ProfileManager.getInstance().getSelectProfile();
                if (profile != null) {
                    String code = manualIdInput.getText().toString();
                    if (code.length() == 4 && matchesPattern(code, "[0-9]*")) {
                        CameraEvent.MANUAL_INPUT_ID.log("FSG", getClass());
                        cameraView.stopCamera();
                        pushFirstGen.getQRCodePush(profile.getPgUrl(), null, code);
                        // Clearing the field calls this method again with an empty string, which
                        // matches neither length and so falls through.
                        manualIdInput.setText("");
                        hideKeyboard();
                        Toast.makeText(getActivity(), code, Toast.LENGTH_SHORT).show();
                    } else if (code.length() == 5 && matchesPattern(code, "[0-9a-zA-Z]*")) {
                        CameraEvent.MANUAL_INPUT_ID.log("2G", getClass());
                        manualIdInput.setText("");
                        hideKeyboard();
                        Toast.makeText(getActivity(), code, Toast.LENGTH_SHORT).show();

                        cameraView.stopCamera();
                        if (!profile.isFidoToken()) {
                            pushSecondGen.get_qrCode_verify_data(code, profile, null);
                        } else {
                            pushSecondGen.get_qrCode_verify_data_fido(code, profile, null);
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * matches requires the whole string to fit, so "[0-9]*" accepts "0420" but not "04a0"; the
     * pattern is compiled anew on each call.
     */
    private boolean matchesPattern(String value, String pattern) {
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(value);
        return matcher.matches();
    }

    private void requestPushFromMap(HashMap<String, String> pgMap) {
        String pushUrl = "https://" + pgMap.get("pgUrl") + "/PushGateway/PS";
        String agentCode = pgMap.get("agentCode");
        pushFirstGen.getQRCodePush(pushUrl, null, agentCode);
    }


    /**
     * Walks the stored records in order and stops at the first one whose status is not "timeout"
     * and whose key equals idInput: a 4-character id is compared with agentCode, any other length
     * with qrId. A match stores the record and shows a dialog whose buttons open RecordSIActivity
     * or resume scanning, and successCallback is not run; with no match successCallback runs. For
     * example "1234" matching only a timed-out record goes ahead with the request.
     */
    private void checkRecord(String idInput, SuccessCallback successCallback) {
        // 遍歷並檢查 agentCode
        for (PushData pushData : RecordManager.getInstance().getRecords()) {
            // 檢查 agentCode 是否符合條件
            if (idInput.length() == 4) {
                if (pushData.getAgentCode() != null && pushData.getAgentCode().equals(idInput) && !pushData.getStatus().equals("timeout")) {
                    // 如果 agentCode 符合條件，則彈出對話框
                    selectedRecord = pushData;

                } else {
                    continue;
                }
            } else {
                if (pushData.getQrId() != null && pushData.getQrId().equals(idInput) && !pushData.getStatus().equals("timeout")) {
                    // 如果 qrId 符合條件，則彈出對話框
                    selectedRecord = pushData;
                } else {
                    continue;
                }
            }

            // Reached only on a match, since each non-matching record continues the loop; the
            // return keeps successCallback from running.
            commonUi.showAlertDialog(getString(R.string.m2), getString(R.string.L3),
                    R.string.H2, R.string.E3, (dialog, which) -> openRecordDetail(dialog, which), (dialog, which) -> restartCamera(dialog, which), false);

            return;
        }

        successCallback.onSuccess();
    }

    private void openRecordDetail(DialogInterface dialog, int which) {
        Bundle bundle = new Bundle();
        // The record travels as a Serializable extra under the key selectRecord, which
        // RecordSIActivity has to read.
        bundle.putSerializable("selectRecord", selectedRecord);
        final Intent intent = new Intent(IDExpertApplication.appContext, RecordSIActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void restartCamera(DialogInterface dialog, int which) {
        updateCameraState();
    }

    /**
     * Action checkRecord runs only when no stored record matches.
     */
    interface SuccessCallback {
        void onSuccess();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The camera stops on every pause; onResume restarts it only while inputLocked is false.
        cameraView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!inputLocked) {
            updateCameraState();
        }
    }

    private void hideKeyboard() {
        // A focused view supplies the window token; with none focused the keyboard is left as it
        // is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    final void resetInputState() {
        // Reverses lockInput: clears the static flag, re-enables the typed input and restarts the
        // camera or shows the permission button.
        inputLocked = false;
        manualIdInput.setEnabled(true);
        updateCameraState();
    }

    final void showErrorDialog(int errCode, String content) {
        // Dismissing the dialog unlocks input and resumes scanning.
        commonUi.showAlertDialog(null, content, (dialog, which) -> resetInput(dialog, which), false);
    }

    private void resetInput(DialogInterface dialog, int which) {
        resetInputState();
    }

    final void showProtectionOptions(SetVerificationCallback callback) {
        List<String> protectionOptions = new ArrayList<>();
        protectionOptions.add(getString(R.string.y3));
        protectionOptions.add(getString(R.string.x3));
        protectionOptions.add(getString(R.string.y3));
        protectionOptions.add(getString(R.string.w3));
        String[] items = protectionOptions.toArray(new String[0]);
        // The four labels are handed, in this order, to commonUi.setProtection together with
        // callback, which answers the registration flow.
        commonUi.setProtection(callback, items);
    }

    final void showBioVerificationChoice(URLRegisterActivity.ProtectionChoice choice) {
        String title = getString(R.string.y3);
        String message = getString(R.string.p3);
        List<String> protectBioOptions = new ArrayList<>();
        String fidoAddedOtp = getString(R.string.q3);
        protectBioOptions.add(fidoAddedOtp);
        String fidoOnly = getString(R.string.r3);
        protectBioOptions.add(fidoOnly);
        // Two rows, q3 first and r3 second; the tap is matched by label text in
        // handleProtectionChoice.
        commonUi.createListDialog(title, message,
                protectBioOptions.toArray(new String[0]), false, (dialog, which) -> handleProtectionChoice(protectBioOptions, fidoAddedOtp, choice, fidoOnly, dialog, which));
    }

    private static void handleProtectionChoice(List<String> protectOptionList, String fido_added_otp, URLRegisterActivity.ProtectionChoice choice, String fido_only, DialogInterface dialog, int which) {
        // The dialog is dismissed first, then the tapped row's text is compared: q3 calls
        // onFidoSelected, r3 calls onSetVerification, and any other text calls onCancel. If both
        // labels had the same text, the first comparison would always win.
        dialog.dismiss();

        if (protectOptionList.get(which).equals(fido_added_otp)) {
            choice.onFidoSelected();
            return;
        }

        if (protectOptionList.get(which).equals(fido_only)) {
            choice.onSetVerification();
            return;
        }

        choice.onCancel();
    }

    final void lockInput() {
        // Called through RegisterListener.Register_Loading(true); the static flag keeps onResume
        // from restarting the camera until resetInputState runs.
        inputLocked = true;
        manualIdInput.setEnabled(false);
        cameraView.stopCamera();
    }

    private void updateCameraState() {
        // With CAMERA denied, the hint is hidden and the permission button shown, requesting
        // permission on click; otherwise the hint shows and the camera starts. INVISIBLE keeps
        // each view's layout space.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            cameraHint.setVisibility(View.INVISIBLE);
            permissionButton.setVisibility(View.VISIBLE);
            permissionButton.setOnClickListener(this::handleCameraPermissionRequest);
        } else {
            cameraHint.setVisibility(View.VISIBLE);
            permissionButton.setVisibility(View.INVISIBLE);
            cameraView.startCamera();
        }
    }

    private void handleCameraPermissionRequest(View view) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }
}
