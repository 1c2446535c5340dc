/*
 * Runs the screen for registering a profile. Once the permission step is done, the user can scan a
 * code, open the IK input dialog, read the guide, upload logs or, on tablets, flip the stored
 * orientation and restart. A Register object does the registration work and reports back through
 * SendDataListener and RegisterUiCallback. Both hold this activity and call its package-private
 * showProgress, showErrorDialog, showProtectionOptions and showVerificationChoice. View fields are
 * assigned only in findViews, called from setupScreen, so nothing may touch them before that.
 */
package com.miterio.idexpert_c.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.util.Log.LogUploader;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.util.RegisterGuide.RegisterGuide;
import com.miterio.idexpert_c.model.util.RegisterGuide.RegisterGuideUpdater;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.util.ArrayList;
import java.util.List;

import scanner.ScannerContract;
import app.otp.SettingsFragment;

public class RegisterActivity extends BaseActivity {

    private ImageButton backButton, cameraButton, moreButton;
    private TextView deviceIdText, websiteLink;
    private ProgressBar progressBar;
    private Button ikButton;
    private ImageView logoView;
    CommonUI commonUi;
    LogUploader logUploader;
    private Context context;
    private ProfileManager profileManager;
    private SharedPreferences preferences;
    private RegisterGuide registerGuide;
    Register register;
    /**
     * Registered as a field because AndroidX requires result launchers to be registered before the
     * activity starts. A null result shows a cancel toast. Otherwise the decoded text goes to both
     * setContents and prepare.
     */
    private ActivityResultLauncher<Intent> scannerLauncher = registerForActivityResult(new ScannerContract(),
            result -> {
                // Cleared on every scanner result, whether or not a code came back.
                register.isIKRegister = false;
                if (result == null) {
                    Toast.makeText(RegisterActivity.this, "Cancel", Toast.LENGTH_SHORT).show();
                } else {
                    String decodedResult = register.registerDecode(result);
                    register.prepare(register.setContents(decodedResult), decodedResult);
                }
            }
    );

    /**
     * Hands this activity to the shared ProfileManager singleton before initButtons and
     * setupScreen query its profile list.
     */
    private void initProfileManager() {
        profileManager = ProfileManager.getInstance();
        profileManager.setPreferences(this);
    }

    /**
     * progressBar is null until findViews runs, so this must not be called earlier; GONE also
     * frees the bar's layout space.
     */
    final void showProgress(final boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setIndeterminate(false);
        }
    }

    private void initButtons() {
        if (ProfileManager.getInstance().getProfileList().isEmpty()) {
            backButton.setVisibility(View.GONE);
        }
        setClickListeners();
    }

    /**
     * Must run after setContentView in onCreate; it ends by wiring the listeners, hiding the back
     * button when no profile exists yet.
     */
    private void findViews() {
        backButton = (ImageButton) findViewById(R.id.z);
        cameraButton = (ImageButton) findViewById(R.id.C);
        moreButton = (ImageButton) findViewById(R.id.I);
        deviceIdText = (TextView) findViewById(R.id.m0);
        progressBar = (ProgressBar) findViewById(R.id.X);
        ikButton = (Button) findViewById(R.id.g);
        logoView = (ImageView) findViewById(R.id.L);
        websiteLink = (TextView) findViewById(R.id.F0);
        initButtons();
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The guide's updater also fires the camera and IK buttons through callOnClick, so guide
        // steps reuse these listeners.
        cameraButton.setOnClickListener(v -> openScanner());

        ikButton.setOnClickListener(v -> register.showInputIkDialog());

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String read_guide = getString(R.string.O1);
                final String send_log = getString(R.string.e3);
                // Read at click time: true picks label T, false or missing picks v2.
                final boolean isOrientationPortrait = preferences.getBoolean("SCREEN_ORIENTATION", false);
                final String curr_orientation = getString(isOrientationPortrait ? R.string.T : R.string.v2);
                final String switch_orientation = getString(R.string.A, curr_orientation);

                // The selection is matched by text rather than index because the orientation entry
                // exists only on tablets. On a phone the list is guide then log, so index 1
                // uploads logs, and an unmatched item just dismisses.
                List<String> listItems = new ArrayList<>();
                listItems.add(read_guide);
                listItems.add(send_log);

                if (SettingsFragment.isTablet(context)) {
                    listItems.add(switch_orientation);
                }
                final String[] items = listItems.toArray(new String[0]);

                commonUi.createListDialog(null, items, (dialogInterface, item) -> {
                    String selectedItem = items[item];
                    if (selectedItem.equals(read_guide)) {
                        registerGuide.start(false, false);
                    } else if (selectedItem.equals(send_log)) {
                        logUploader.upload();
                    } else if (selectedItem.equals(switch_orientation)) {
                        showOrientationDialog(isOrientationPortrait);
                    } else {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
        });

        websiteLink.setOnClickListener(v -> {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://website.example"));
            startActivity(webIntent);
        });
    }

    /**
     * Inserts a dash after the fifth character, for example ABCDEFGH becomes ABCDE-FGH, then fills
     * string l0. The ID must be non-null with at least five characters, or substring throws.
     */
    private String formatDeviceId(final String oriDeviceId) {
        String formattedId = oriDeviceId.substring(0, 5) +
                '-' +
                oriDeviceId.substring(5);
        return getResources().getString(R.string.l0, formattedId);
    }

    /**
     * Runs either directly from onCreate or from the permission screen's result. The profile
     * manager must be ready before findViews checks profiles, and the views must exist before
     * deviceIdText is filled.
     */
    private void setupScreen() {
        initProfileManager();

        commonUi = new CommonUI(this);
        findViews();

        // There is no fallback here, so PREF_DEVICE_ID must already be stored.
        String deviceId = preferences.getString("PREF_DEVICE_ID", null);
        deviceIdText.setText(formatDeviceId(deviceId));

        register.setLocation(null);

        // The guide starts on its own only when the profile list is non-null and empty and the
        // user has not opted out.
        boolean dontAskAgain = preferences.getBoolean("DONT_ASK_REGISTER_GUIDE", false);
        if (!dontAskAgain &&
                profileManager.getProfileList() != null &&
                profileManager.getProfileList().size() == 0) {
            registerGuide.start(true, false);
        }
    }

    /**
     * Button G does nothing. Only button u2 saves the flipped orientation, and the message embeds
     * both the current orientation label and u2's label.
     */
    public void showOrientationDialog(final boolean isOrientationPortrait) {
        final int positiveButtonResId = R.string.G;
        final int negativeButtonResId = R.string.u2;

        String curr_orientation = getString(isOrientationPortrait ? R.string.T : R.string.v2);
        String switch_orientation_title = getString(R.string.z);
        String switch_orientation_message = getString(R.string.B, curr_orientation, getString(negativeButtonResId));

        commonUi.showAlertDialog(
                switch_orientation_title,
                switch_orientation_message,
                positiveButtonResId,
                negativeButtonResId,
                (dialog, item) -> {/* No Op */},
                (dialog, item) -> {
                    preferences.edit().putBoolean("SCREEN_ORIENTATION", !isOrientationPortrait).apply();
                    // apply() writes asynchronously, and the restart is posted 300 ms later on
                    // this thread's Handler instead of running inside the click.
                    new Handler().postDelayed(() -> restartApplication(), 300);
                },
                false
        );
    }

    /**
     * Starts the app's launch intent as a new task, clearing any activities above it, then
     * finishes and ends the process with code 0. The process exits even when no launch intent is
     * found.
     */
    private void restartApplication() {
        // Restart the app
        Intent restartIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (restartIntent != null) {
            // Make sure we clear everything out
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartIntent);
        }
        finish();
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // With a null or empty profile list the result becomes RESULT_CANCELED.
        if (profileManager.getProfileList() == null || profileManager.getProfileList().size() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * setupScreen runs whatever result the permission screen returns.
     */
    private ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> setupScreen()
    );

    /**
     * Register must be built before setupScreen, because setupScreen and the button listeners call
     * it. The guide and preferences must also exist before setupScreen may use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.f);
        logUploader = new LogUploader(this);
        context = this;

        commonUi = new CommonUI(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        registerGuide = new RegisterGuide(this);
        registerGuide.setUpdater(new RegisterGuideUpdater() {
            @Override
            public void openCamera() {
                cameraButton.callOnClick();
            }

            @Override
            public void openIK() {
                ikButton.callOnClick();
            }
        });

        register = new Register(this, new SendDataListener(this), new RegisterUiCallback(this));

        // When READ_DONE_PERMISSION is unset, the permission screen opens first and setupScreen
        // waits for its result.
        boolean hasReadPermission = preferences.getBoolean("READ_DONE_PERMISSION", false);
        if (!hasReadPermission) {
            Intent permissionIntent = new Intent(this, PermissionActivity.class);
            permissionLauncher.launch(permissionIntent);
        } else {
            setupScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (commonUi != null && commonUi.getDialog() != null) {
            commonUi.getDialog().dismiss();
            commonUi.setDialog(null);
            commonUi = null;
        }
    }

    /**
     * Called by the camera button and by RegisterUiCallback when Register asks for a scan; the
     * result arrives in scannerLauncher.
     */
    final void openScanner() {
        Intent intent = new Intent();
        intent.setClass(this, ScannerActivity.class);
        scannerLauncher.launch(intent);
    }

    /**
     * The spinner is hidden first so it is not left over the error; the button only dismisses the
     * dialog.
     */
    final void showErrorDialog(int errorCode, String errorMessage) {
        showProgress(false);
        commonUi.showAlertDialog(errorMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    final void showProtectionOptions(SetVerificationCallback callback) {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.y3));
        items.add(getString(R.string.x3));
        items.add(getString(R.string.y3));
        items.add(getString(R.string.w3));
        final String[] choiceItems = items.toArray(new String[0]);

        commonUi.setProtection(callback, choiceItems);
    }

    /**
     * The dialog is dismissed before the choice is dispatched, and an item matching neither label
     * goes to onCancel.
     */
    final void showVerificationChoice (URLRegisterActivity.ProtectionChoice choice) {
        final String title = getString(R.string.y3);
        final String message = getString(R.string.p3);
        List<String> items = new ArrayList<>();

        String fido = getString(R.string.q3);
        items.add(fido);

        String verify = getString(R.string.r3);
        items.add(verify);

        final String[] choiceItems = items.toArray(new String[0]);
        commonUi.createListDialog(title, message, choiceItems, false,
                (dialogInterface, item) -> {
                    dialogInterface.dismiss();
                    if (choiceItems[item].equals(fido)) {
                        choice.onFidoSelected();
                    } else if (choiceItems[item].equals(verify)){
                        choice.onSetVerification();
                    } else {
                        choice.onCancel();
                    }
                });
    }
}
