package com.miterio.idexpert_c.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.HexUtils;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.util.Register.RegisterError;
import com.miterio.idexpert_c.model.util.SendDataTaskHolder;
import com.miterio.idexpert_c.model.util.UmengHelper;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.util.ArrayList;

public class URLRegisterActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Middle part of the key material; processIntentData and decodeRegisterData join it between
     * two string resources and convert the whole hex string to bytes.
     */
    private static final String KEY_HEX = "10905D8A9C9D6B8D9A9102";

    /**
     * Outcomes of the FIDO-or-verification list from showProtectionChoice; handleChoice calls
     * exactly one of them per tap.
     */
    public interface ProtectionChoice {
        void onCancel();

        void onSetVerification();

        void onFidoSelected();
    }

    private SharedPreferences preferences;
    /**
     * Created in initialize; package-private so RegisterCallback can call fidoErrorAlert and
     * clearVerification on it.
     */
    Register register;
    /**
     * Set to null in onDestroy only when a dialog was open, after that dialog is dismissed.
     */
    CommonUI commonUI;
    private SettingManager settingManager;
    /**
     * Holds this activity once initialize runs; RegisterCallback uses it to build the MainActivity
     * intent.
     */
    Context context;

    private TextView statusText;
    private Button confirmButton;
    private Button cancelButton;
    private ProgressBar progressBar;

    /**
     * Marks the registration failed when a Register exists, then closes the screen; the cancel
     * button, the protection choice and the unknown-protection alert all end here.
     */
    final void cancelRegister() {
        if (register != null) {
            register.failed();
        }

        finish();
    }

    /**
     * IDs must match the layout set in onCreate; the fields stay null until this runs.
     */
    private void bindViews() {
        statusText = findViewById(R.id.p0);
        confirmButton = findViewById(R.id.d);
        cancelButton = findViewById(R.id.f);
        progressBar = findViewById(R.id.X);
    }

    /**
     * Shows the failure text with the reason in parentheses, or (unknown) when none is given.
     * Example: a reason of timeout gives the E0 text followed by (timeout). The retry button
     * clears the stored failure message before starting registration again.
     */
    private void showFailedDialog(String failMessage) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        String msg = getString(R.string.E0);
                        if (failMessage != null) {
                            msg += "(" + failMessage + ")";
                        } else {
                            msg += "(unknown)";
                        }

                        commonUI.showAlertDialogWithPositive(
                                msg,
                                R.string.E3,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // try again
                                        UmengHelper.getInstance().setFailedMessage(null);
                                        startRegister();
                                        dialog.dismiss();
                                    }
                                },
                                true);
                    }
                });
    }

    /**
     * Initialises the UmengHelper singleton with this activity, installs a holder for its outcome,
     * then starts its registration. Success parses the launching URI on the UI thread; failure
     * shows the retry dialog.
     */
    private void startRegister() {
        UmengHelper helper = UmengHelper.getInstance();
        helper.init(this);
        helper.setCompleteHolder(
                new UmengHelper.CompleteHolder() {
                    @Override
                    public void failed(final String failMessage) {
                        showFailedDialog(failMessage);
                    }

                    @Override
                    public void success() {

                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        processIntentData();
                                    }
                                });
                    }
                });
        helper.register();
    }

    /**
     * Dismisses the list, then compares the tapped label with the two known options; a label
     * matching neither cancels registration. Example: which 0 is the FIDO label, so onFidoSelected
     * runs.
     */
    private static void handleChoice(ArrayList list, String fidoOption, ProtectionChoice choice, String verificationOption, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (((String) list.get(which)).equals(fidoOption)) {
            choice.onFidoSelected();
        } else if (((String) list.get(which)).equals(verificationOption)) {
            choice.onSetVerification();
        } else {
            choice.onCancel();
        }
    }


    /**
     * Shared close action for fatal alerts: marks the registration failed, dismisses the dialog
     * and finishes the activity.
     */
    DialogInterface.OnClickListener failedListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (register != null)
                        register.failed();
                    dialog.dismiss();
                    finish();
                }
            };

    /**
     * On DECODE_SUCCESS the status text greets the decoded account and short serial. PUSH_ID_NIL
     * offers a retry of the UmengHelper registration, adding its stored failure reason when it has
     * failed; any other code shows its value through string b0 and closes the screen on confirm.
     */
    private void onRegisterResult(RegisterError code) {
        if (code == RegisterError.DECODE_SUCCESS) {
            Profile profile = register.getProfile();

            String greeting = getString(R.string.W2, profile.getAccount(), profile.getShortSn());
            statusText.setText(greeting);
        } else {
            if (code == RegisterError.PUSH_ID_NIL) {

                if (UmengHelper.getInstance().isFailed()) {
                    String msg = getString(R.string.E0);
                    msg += "(" + UmengHelper.getInstance().getFailedMessage() + ")";

                    commonUI.showAlertDialogWithPositive(
                            msg,
                            R.string.E3,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // try again
                                    startRegister();
                                    dialog.dismiss();
                                }
                            },
                            true);
                } else {

                    String strMsg = getString(R.string.E0);
                    commonUI.showAlertDialogWithPositive(
                            strMsg,
                            R.string.E3,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // try again
                                    startRegister();
                                    dialog.dismiss();
                                }
                            },
                            true);
                }
            } else {
                String strMsg = getResources().getString(R.string.b0, code.getValue());
                commonUI.showAlertDialog(getString(R.string.g), strMsg, failedListener, false);
            }

            // On every non-success path both buttons are disabled, leaving the dialog as the only
            // way forward.
            statusText.setText(R.string.F3);
            confirmButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }
    }

    private void processIntentData() {
        Uri data = getIntent().getData();
        if (data == null)
            return;

        String qrCodeContent = data.getQueryParameter("data");
        if (qrCodeContent == null &&
                data.toString().contains("cgide://"))
            qrCodeContent = data.toString().replace("cgide://", "");
        // Assemble the key from its parts
        final String strUI = context.getString(R.string.j);
        final String str = KEY_HEX;
        final String strCryptoData = context.getString(R.string.P3);

        // The first resource, the constant and the second resource must be joined in this order
        // before hex conversion; decodeRegisterData repeats the same assembly.
        byte[] keyData = HexUtils.hexStrToBytes(strUI+str+strCryptoData);

        if (null == register.encContents_base64(keyData, qrCodeContent)) {
            if (register != null)
                register.failed();
            finish();
        } else {
            decodeRegisterData(qrCodeContent);
        }
    }

    /**
     * Labels go in list order to CommonUI.setProtection together with the callback that reports
     * the chosen method.
     */
    final void showVerificationMethods(SetVerificationCallback setVerifyCallback) {
        ArrayList<String> arrayList = new ArrayList();
        arrayList.add(getString(R.string.y3));
        arrayList.add(getString(R.string.x3));
        arrayList.add(getString(R.string.y3));
        arrayList.add(getString(R.string.w3));
        String[] vMethods = arrayList.toArray(new String[0]);

        commonUI.setProtection(setVerifyCallback, vMethods);
    }

    /**
     * Offers FIDO first and verification second; handleChoice turns the dialog's click index back
     * into a label to decide.
     */
    final void showProtectionChoice(ProtectionChoice protectionChoice) {

        String title = getString(R.string.y3);
        String message = getString(R.string.p3);

        ArrayList<String> optionList = new ArrayList();
        String optionFido = getString(R.string.q3);
        optionList.add(optionFido);
        String optionVerification = getString(R.string.r3);
        optionList.add(optionVerification);
        String[] stringOptionList = optionList.toArray(new String[0]);

        commonUI.createListDialog(
                title,
                message,
                stringOptionList,
                false,
                (dialogInterface, option) -> handleChoice(optionList, optionFido, protectionChoice, optionVerification, dialogInterface, option));
    }

    /**
     * Rebuilds the same key as processIntentData and hands the decode result straight to
     * onRegisterResult, which updates views; both callers run on the UI thread.
     */
    private void decodeRegisterData(String qrCode) {

        final String strUI = getString(R.string.j);
        final String str = KEY_HEX;
        final String strCryptoData = getString(R.string.P3);

        byte[] keyData = HexUtils.hexStrToBytes(strUI+str+strCryptoData);

        RegisterError code = register.base64Decode(keyData, qrCode);
        onRegisterResult(code);
    }

    /**
     * Views must be bound before initialize, which attaches click listeners to the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j);

        bindViews();

        initialize();
    }

    /**
     * CommonUI is created before Register because the Register callbacks show dialogs through it.
     * The settings manager is initialised last, before onResume and onClick read it.
     */
    private void initialize() {

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.commonUI = new CommonUI(this);

        // Register gets this activity, a network-result holder and a RegisterCallback; each holder
        // method posts its UI work with runOnUiThread.
        this.register =
                new Register(
                        this,
                        new SendDataTaskHolder() {
                            @Override
                            public void jsonError(final String error) {
                                runOnUiThread(
                                        () -> commonUI.showAlertDialogNoTitle(error, failedListener));
                            }

                            @Override
                            public void sendDataComplete() {
                                runOnUiThread(
                                        () -> setProgressVisible(false));
                            }

                            @Override
                            public void sendDataError(final int errorCode, final String errorMsg) {
                                // The code's decimal text is shown in every branch; only the
                                // second text differs.
                                final String errorCodeValue = String.valueOf(errorCode);
                                runOnUiThread(
                                        () -> {
                                            // 66003, 66203 and 4321 show a dedicated resource
                                            // message instead of errorMsg and return early.
                                            if (errorCode == 66003) {
                                                String errorTitle = getString(R.string.v0);
                                                commonUI.showAlertDialog(
                                                        errorCodeValue,
                                                        errorTitle,
                                                        failedListener,
                                                        false);
                                                return;
                                            }

                                            if (errorCode == 66203) {
                                                String errorTitle = getString(R.string.w0);
                                                commonUI.showAlertDialog(
                                                        errorCodeValue,
                                                        errorTitle,
                                                        failedListener,
                                                        false);
                                                return;
                                            }

                                            if (errorCode == 4321) {
                                                String errorTitle = getString(R.string.u0);
                                                commonUI.showAlertDialog(
                                                        errorCodeValue,
                                                        errorTitle,
                                                        failedListener,
                                                        false);
                                                return;
                                            }

                                            commonUI.showAlertDialog(
                                                    errorCodeValue,
                                                    errorMsg,
                                                    failedListener,
                                                    false);
                                        });
                            }

                            @Override
                            public void sendDataHTTPError() {
                                // An HTTP failure shows a fixed message whose button calls
                                // register.sendFailed instead of failedListener, so the activity
                                // is not finished here.
                                runOnUiThread(
                                        () ->
                                                commonUI.showAlertDialog(
                                                        R.string.I2,
                                                        (dialog, which) -> register.sendFailed()));
                            }

                            @Override
                            public void sendDataResultEmpty() {
                                // An empty result is handled like an HTTP failure, with a
                                // different fixed message.
                                runOnUiThread(
                                        () ->
                                                commonUI.showAlertDialog(
                                                        R.string.a3,
                                                        (dialog, which) -> register.sendFailed()));
                            }
                        },
                        new RegisterCallback(this));

        // Must be ready before onResume, which reads hasPIN and isVerified right after onCreate.
        settingManager = SettingManager.getInstance();
        settingManager.initPreferences(this);
    }

    /**
     * Confirm asks for the PIN first while one is set and not yet verified; otherwise it shows the
     * spinner and runs FIDO registration when the decoded profile has FIDO data, or plain
     * registration if not.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.d) {
            if (settingManager.hasPIN() && !settingManager.isVerified()) {
                Intent intent = new Intent(this, VerifyPINActivity.class);
                startActivity(intent);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);

                if (register.getProfile().hasFidoData())
                    register.fidoRegisterForUrl();
                else
                    register.start(null);
            }
        } else if (id == R.id.f) {
            cancelRegister();
        }
    }

    /**
     * Dismisses any open CommonUI dialog so it does not outlive the activity window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (commonUI != null &&
                commonUI.getDialog() != null) {
            commonUI.getDialog().dismiss();
            commonUI.setDialog(null);
            commonUI = null;
        }
    }

    /**
     * Runs on every return to the screen: an unverified PIN leads to VerifyPINActivity, a missing
     * READ_DONE_PERMISSION flag leads to PermissionActivity, and otherwise the URI is parsed, so
     * coming back from either screen ends in parsing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (settingManager.hasPIN() && !settingManager.isVerified()) {
            Intent intent = new Intent(this, VerifyPINActivity.class);
            startActivity(intent);
        } else if (preferences.getBoolean("READ_DONE_PERMISSION", false)) {
            processIntentData();
        } else {
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Called on the UI thread by RegisterCallback and the send holder; hiding the bar also sets it
     * back to determinate.
     */
    public void setProgressVisible(boolean visible) {

        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setIndeterminate(false);
        }
    }
}
