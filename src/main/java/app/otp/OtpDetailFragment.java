/*
 * Displays a one-time password for the selected profile on a progress button and can hide it
 * behind biometric or entered-code verification. onResume loads the selected profile and starts
 * OneTimePassword with the profile's push key and the offset stored under "<sn>_timestamp". The
 * generator then calls update and updateProgress, which show either the password or a placeholder
 * depending on isOtpVisible. A tap either opens the options dialog (advance, copy,
 * picture-in-picture) or starts verification. Successful verification records the profile's serial
 * number in the static verifiedCodes map, which every instance in the process shares and
 * isOtpVisible reads. onPause stops the generator and cancels biometric listening.
 */
package app.otp;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.log.AppLogger;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_c.model.util.otp.OneTimePassword;
import com.miterio.idexpert_c.model.util.otp.OneTimePasswordUpdater;
import com.miterio.idexpert_c.model.util.otp.TimeAction;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_c.model.view.ProgressButton;

import java.util.ArrayList;
import java.util.HashMap;

public class OtpDetailFragment extends Fragment implements View.OnClickListener, OneTimePasswordUpdater {
    private ProgressButton otpButton;
    private Activity activity;
    private OneTimePassword oneTimePassword;
    private CommonUI commonUi;
    private SharedPreferences preferences;
    private BiometricControl biometricControl;

    public OtpDetailFragment() {
        super();
        // Created at construction so it exists before onCreateView sets this fragment as its
        // updater and before onResume starts it.
        oneTimePassword = new OneTimePassword();
    }

    /**
     * Dialog positions map straight to the which argument, so the order of the add calls must
     * match the switch cases. The picture-in-picture entry is added only on API 24+ outside
     * multi-window mode. For example, in split screen the list holds two items, so which is only 0
     * or 1.
     */
    private void showOptionsDialog() {
        final int stateNone = 0;
        final int stateOne = 1;
        final int stateTwo = 2;
        ArrayList<String> chooseItems = new ArrayList<String>();
        chooseItems.add(getResources().getString(R.string.u1));
        chooseItems.add(getResources().getString(R.string.Y));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (!activity.isInMultiWindowMode()) {
                chooseItems.add(getResources().getString(R.string.C2));
            }
        }
        commonUi.createListDialog(null, chooseItems.toArray(new String[chooseItems.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case stateNone:
                        advanceTimestamp();
                        break;
                    case stateOne:
                        copyOtpToClipboard();
                        break;
                    case stateTwo:
                        enterPipMode();
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    private void bindClickListener(){
        otpButton.setOnClickListener(this);
    }

    private void copyOtpToClipboard(){
        // The same string is used as the clip label and as the toast text.
        String id = getResources().getString(R.string.Z);
        // Copies whatever the button currently shows, which is the password itself whenever
        // isOtpVisible was true at the last update.
        String clipText = otpButton.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(id, clipText);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
    }

    private void enterPipMode(){
        // The platform throws IllegalStateException when the activity cannot enter
        // picture-in-picture, and this is reported with an alert instead of crashing.
        try{
            // API 26+ goes through PipParamsFactory, API 24-25 uses the no-argument call, and
            // older versions do nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                PictureInPictureParams.Builder pipBuilder = PipParamsFactory.newPipBuilder();
                activity.enterPictureInPictureMode(pipBuilder.build());
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                activity.enterPictureInPictureMode();
            }
        }catch (IllegalStateException illegalStateException){
            commonUi.showAlertDialog(R.string.F, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void bindButton(View view){
        otpButton = view.findViewById(R.id.j);
    }

    private Profile loadSelectedProfile(){
        ProfileManager profileManager = ProfileManager.getInstance();
        // The singleton needs preferences set from the activity before getSelectProfile. The
        // result may be null, and onResume checks for that.
        profileManager.setPreferences(activity);
        return profileManager.getSelectProfile();
    }

    /**
     * Writes 0 as the stored offset, so the next onResume starts the generator from a zero offset.
     * It is used as the TimeAction.toZero callback.
     */
    private void resetTimestamp(String timestampKey ){
        preferences.edit().putLong(timestampKey, 0).apply();
    }

    private void advanceTimestamp() {
        // Does nothing without a profile.
        if (profile != null) {
            // The alert is informational only, because the new offset is still stored below.
            if (oneTimePassword.getAdd() > 1) {
                commonUi.showAlertDialog(R.string.n2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            // Persists the offset returned by next() under the per-profile key, so the advance
            // survives pause and resume. For example, serial "A7" uses key "A7_timestamp".
            preferences.edit().putLong(profile.getSn() + "_timestamp", oneTimePassword.next()).apply();
        }
    }

    // Profile serial numbers verified in this process, mapped to the entered code (null after biometric verification)
    public static HashMap verifiedCodes;
    /**
     * A new BiometricControl is made on each call and kept in the field so onPause can stop it. If
     * fingerprint use is unavailable, the user is offered the security settings instead.
     */
    private void showBiometricPrompt(){
        biometricControl = new BiometricControl(activity);
        if (biometricControl.canUseFingerprint()) {
            biometricControl.setBiometricControlHolder(new BiometricControlHolder() {
                @Override
                public void BiometricLock(final int errMsgId, final CharSequence errString) {
                    // Lock, error and failure all drop any earlier verification for this serial,
                    // so the password hides again at the next update.
                    if (verifiedCodes != null) {
                        verifiedCodes.remove(profile.getSn());
                    }
                    String errorMessage = getString(R.string.M3);
                    commonUi.showAlertDialog(errorMessage, null);
                }
                @Override
                public void BiometricOnAuthenticationError(int errorCode, CharSequence errString) {
                    if (verifiedCodes != null) {
                        verifiedCodes.remove(profile.getSn());
                    }
                    Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
                }
                @Override
                public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    if (verifiedCodes == null) {
                        verifiedCodes = new HashMap();
                    }
                    // A null value satisfies verification state 1, which only checks containsKey.
                    // It never satisfies state 2, which needs the stored code to equal the
                    // profile's verification code.
                    verifiedCodes.put(profile.getSn(), null);
                }
                @Override
                public void BiometricOnAuthenticationFailed(String errString) {
                    if (verifiedCodes != null) {
                        verifiedCodes.remove(profile.getSn());
                    }
                    String errorMessage = getString(R.string.M3);
                    commonUi.showAlertDialog(errorMessage, null);
                }
                @Override
                public void BiometricOnAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (verifiedCodes == null) {
                        verifiedCodes = new HashMap();
                    }
                    verifiedCodes.put(profile.getSn(), null);
                }
            });
            final String title_txt = getString(R.string.s1);
            final String description_txt = getString(R.string.f1);
            // API 28+ uses the activity-based show overload, and older versions use the
            // four-argument one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                biometricControl.show(activity, title_txt, description_txt);
            }else{
                biometricControl.show(title_txt, description_txt, true, null);
            }
            // Enabled after show. onPause disables it again.
            biometricControl.setEnable(true);
        }else{
            commonUi.showAlertDialogWithPositive(R.string.s1, R.string.o2, R.string.w1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button opens the system security settings so the user can
                    // enroll a fingerprint.
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            }, true);
        }
    }

    private ActivityResultLauncher noopLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(ActivityResult result) {
                }
            }
    );
    /**
     * On any result, re-reads the selected profile from the ProfileManager singleton. The
     * generator keeps its current key until the next onResume restarts it.
     */
    private final ActivityResultLauncher profileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(ActivityResult result) {
                    ProfileManager profileManager = ProfileManager.getInstance();
                    profile = profileManager.getSelectProfile();
                }
            }
    );


    /**
     * Time of the last accepted tap. Ignored taps do not update it.
     */
    private long lastClickTime = 0;
    @Override
    public void onClick(View v) {
        // Ignore repeated taps within one second
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastClickTime;
        // Example: accepted tap at 5000 ms, then taps at 5600 and 5900 are ignored and a tap at
        // 6100 is accepted. A zero or negative interval, such as after a clock change, is not
        // filtered.
        if (0 < interval && interval < 1000) {
            return;
        }
        lastClickTime = currentTime;
        if (v.getId() == R.id.j) {
            // A visible password opens the options directly. Otherwise the profile's verification
            // state picks the check. With protection enabled and any state other than 1 or 2, a
            // tap that is not visible does nothing.
            if (isOtpVisible()) {
                showOptionsDialog();
            } else {
                // A stored entered code matching the profile's code also opens the options. A
                // biometric entry (null value) does not match here.
                if (verifiedCodes != null && verifiedCodes.get(profile.getSn()) != null && ((String) verifiedCodes.get(profile.getSn())).equals(profile.getVerificationCode())) {
                    showOptionsDialog();
                } else if (profile.getEnableOtpProtection() == 1 && profile.getVerificationState() == 1) {
                    showBiometricPrompt();
                } else if (profile.getEnableOtpProtection() == 1 && profile.getVerificationState() == 2) {
                    String title = getString(R.string.R);
                    String hint = getString(R.string.Q);
                    String positive = getString(R.string.G);
                    String negative = getString(R.string.G3);
                    commonUi.checkProtection(title, hint, positive, negative, new CheckVerificationCallback() {
                        @Override
                        public void onSuccess(String codeTemp) {
                            // A wrong code removes any earlier entry and shows the error. A
                            // matching code is stored, so isOtpVisible's state-2 check passes at
                            // the next update.
                            if (profile != null && !profile.getVerificationCode().equals(codeTemp)) {
                                if (verifiedCodes != null) {
                                    verifiedCodes.remove(profile.getSn());
                                }
                                String errorMessage = getString(R.string.M3);
                                commonUi.showAlertDialog(errorMessage, null);
                            } else {
                                if (verifiedCodes == null) {
                                    verifiedCodes = new HashMap();
                                }
                                verifiedCodes.put(profile.getSn(), codeTemp);
                            }
                        }
                        @Override
                        public void onFailed(final int messageID, String message) {
                            // Only nonzero message IDs are logged under the PUSH category and
                            // shown to the user.
                            if (messageID != 0) {
                                AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, String.format("%s(%d)", message, messageID));
                                commonUi.showAlertDialog(message, null);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.t, container, false);
        activity = getActivity();
        // CommonUI requires a FragmentActivity, so the cached activity is cast.
        commonUi = new CommonUI((FragmentActivity) activity);
        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        // The button must be bound before the click listener is attached to it.
        bindButton(view);
        // Set before onResume calls start so the first update reaches this fragment.
        oneTimePassword.setUpdater(this);
        bindClickListener();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // commonUi is cleared only when a dialog was open. Otherwise the instance is kept.
        if (commonUi != null) {
            if (commonUi.getDialog() != null) {
                commonUi.getDialog().dismiss();
                commonUi.setDialog(null);
                commonUi = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the generator while paused. onResume restarts it from the stored offset.
        oneTimePassword.stop();
        // biometricControl is non-null only after showBiometricPrompt has run at least once.
        if (biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl.setEnable(false);
            biometricControl.dismissAlert();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, replacing any profile given through setProfile or
        // profileLauncher.
        profile = loadSelectedProfile();
        if (profile != null) {
            final String timestampKey = profile.getSn() + "_timestamp";
            // A missing key reads as 0, meaning no stored offset.
            long sharedPreferenceLong = preferences.getLong(timestampKey, 0);
            oneTimePassword.start(profile.getPushKey(), sharedPreferenceLong, new TimeAction() {
                @Override
                public void toZero() {
                    resetTimestamp(timestampKey);
                }
            });
        }
    }

    /**
     * State values as read by isOtpVisible: 0 means no check, 1 means biometric, and 2 means an
     * entered code.
     */
    private final int stateNone = 0;
    private final int stateOne = 1;
    private final int stateTwo = 2;

    /**
     * Rules: protection not equal to 1 means visible. State 0 means visible. State 1 needs any
     * entry for the serial. State 2 needs a non-null entry equal to the verification code. Any
     * other state is hidden. Example: state 2 after biometric success (null value) stays hidden.
     * Requires a non-null profile.
     */
    public boolean isOtpVisible() {
        if (profile.getEnableOtpProtection() == stateOne) {
            if (profile.getVerificationState() == stateNone) {
                return true;
            }
            if (profile.getVerificationState() == stateOne) {
                if (verifiedCodes != null && verifiedCodes.containsKey(profile.getSn())) {
                    return true;
                }
            }
            if (profile.getVerificationState() == stateTwo) {
                if (verifiedCodes != null && verifiedCodes.containsKey(profile.getSn()) && verifiedCodes.get(profile.getSn()) != null && ((String) verifiedCodes.get(profile.getSn())).equals(profile.getVerificationCode())) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }


    private Profile profile = null;
    @Override
    public void update(String otp) {
        // Visibility is re-checked on every generator tick, so a completed verification shows the
        // password at the next update rather than immediately.
        if (isOtpVisible()) {
            otpButton.setTextSize(56);
            otpButton.setText(otp);
        } else {
            otpButton.setTextSize(24);
            otpButton.setText(getString(R.string.P));
        }
    }

    @Override
    public void updateProgress(long remaineningTimestamp, long timestamp) {
        // The generator's total becomes the maximum and the remaining value the progress. Both are
        // narrowed from long to int.
        otpButton.setMax((int) timestamp);
        otpButton.setProgress((int) remaineningTimestamp);
    }

    public void setProfile(Profile profile) {
        // Overwritten by the next onResume, which loads the selected profile.
        this.profile = profile;
    }

}
