/*
 * Shows a pending push sign-in request and lets the user approve or reject it, backed by a
 * PushVerification object that reports progress, replies, timeouts and FIDO failures through the
 * holder callbacks implemented here. A request enters either from PushManager in onCreateView and
 * reset, or from the manual "get unverified push" call. Each request then passes checkGeofence,
 * whose ReadyCallback starts the verification; its show callback draws the prompt and runs
 * processPush and recordPush. Confirm or cancel goes through a plain reply, FIDO, a fingerprint
 * prompt or a verification code, each carrying the location in geofencing.bean. Geofence results
 * and timeouts share the static PushVerification.state under a lock on PushVerification.class, so
 * results arriving after a timeout are dropped.
 */
package app.otp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.log.AppLogger;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.fido.FidoError;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_c.model.util.CommonUtils;
import com.miterio.idexpert_c.model.util.Geofencing.Geofencing;
import com.miterio.idexpert_c.model.util.Geofencing.GeofencingGsonFormat;
import com.miterio.idexpert_c.model.util.Log.LogUploader;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.miterio.idexpert_c.model.util.UmengHelper;
import com.miterio.idexpert_c.model.util.Geofencing.callback.GeofencingLocationUpdater;
import com.miterio.idexpert_c.model.util.Geofencing.callback.GeofencingPermissionResponse;
import com.miterio.idexpert_c.model.util.push.PushVerification;
import com.miterio.idexpert_c.model.util.push.PushVerifyError;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_c.model.view.PushProgressView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the push prompt UI and acts as the PushVerification holder and the default BiometricControl
 * holder, so verification and biometric events land in the overridden methods below.
 */
public class PushVerifyFragment extends Fragment implements View.OnClickListener, PushVerification.PushVerificationHolder, BiometricControlHolder {

    PushProgressView progressView;
    /**
     * The active verification, or null when no push is pending; most callbacks check it for null
     * because reset and onDestroy clear it.
     */
    PushVerification pushVerification;
    CommonUI commonUi;
    ImageButton confirmButton;
    ImageButton cancelButton;
    /**
     * Its bean holds the last location, which is attached to every confirm and cancel reply.
     */
    Geofencing geofencing;
    /**
     * Holds the callback passed to the most recent checkGeofence call.
     */
    public ReadyCallback readyCallback;
    private RecordManager recordManager;
    private ProfileManager profileManager;
    /**
     * Rebuilt on every fingerprint start and set to null by reset and cancelPushDialog; the
     * delayed retry in startFingerprintVerify checks it for null before showing.
     */
    private BiometricControl biometricControl;
    private SettingManager settingManager;
    private TextView titleView;
    private Button manualPushButton;
    private LinearLayout contentLayout;
    private TextView recordView;
    private PushManager pushManager;
    private SharedPreferences preferences;
    /**
     * Profile whose push key signs confirm replies; set by recordPush from the push's sn and by
     * the profile activity result.
     */
    private Profile selectedProfile;
    /**
     * Set in onAttach and used as the Context for dialogs, preferences and system services
     * throughout.
     */
    private Activity activity;
    /**
     * Static, so once showRecord sees records the flag stays true for later instances of this
     * fragment in the same process.
     */
    private static Boolean hasRecords = false;
    /**
     * Time in milliseconds of the last accepted click; onClick uses it to drop taps that come
     * within one second.
     */
    private long lastClickTime = 0;
    /**
     * Counts failed verification attempts for the current push; the third one triggers cancel, and
     * showPushProgress puts it back to zero.
     */
    private int fingerprintFailCount = 0;

    /**
     * Ignores what the launched activity returns and simply reloads the selected profile from
     * ProfileManager into selectedProfile.
     */
    private final ActivityResultLauncher profileResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    updateSelectedProfile((ActivityResult) result);
                }

                private void updateSelectedProfile(ActivityResult result) {
                    ProfileManager profileManager = ProfileManager.getInstance();
                    selectedProfile = profileManager.getSelectProfile();
                }
            });

    /**
     * Handles a push whose sn has no local profile: the current push is marked cancelled, and
     * dismissing the dialog fetches another pending push for the same account.
     */
    private void confirmOtherPush(PushData push) {
        String title = getResources().getString(R.string.other_profile_push_title);
        String message = getString(R.string.other_profile_push_message, maskSn(push.getSn()));

        // A running legacy fingerprint prompt is stopped first so it does not stay over the
        // dialog; FIDO verification has no such prompt to stop.
        if (!pushVerification.useFido() && settingManager.isEnableFingerPrint()) {
            if (biometricControl != null) {
                biometricControl.stopFingerprint();
            }
        }
        // Only acts when the push's sn still has no profile, which is the case when recordPush
        // calls this method.
        markPushCancelled();
        commonUi.showAlertDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Looks for a push of the same account under a different sn; with none found,
                // dismissing the dialog does nothing more.
                PushData otherPush = findOtherPush(push.getAcct(), push.getSn());
                if (otherPush != null) {
                    if (CommonUtils.checkNetwork(activity)) {
                        fetchPushBySn(otherPush.getSn());
                    } else {
                        showMessage(R.string.network_unavailable);
                    }
                }
            }
        }, false);
    }

    /**
     * Turns a get_unverified_push response into the current push and runs the same
     * geofence-then-start path as a delivered push.
     */
    private void onPushReceived(JSONObject r) {
        try {
            // Both keys are required; a missing one throws JSONException, which is only logged, so
            // nothing appears on screen.
            String title = r.getString("pushTitle");
            String content = r.getString("pushContent");
            PushData pushData = new PushData(title, content);
            pushData.setManual(true);
            pushData.log(activity, "PushSIFragment");

            // The push is stored in PushManager first because generatePushVerification builds the
            // new verification from the stored push.
            pushManager.catchPush(pushData);
            pushVerification = pushManager.generatePushVerification();
            pushVerification.setUpdater(this);
            // Verification starts only after the geofence check calls back, so the location is
            // known before any reply is sent.
            checkGeofence(() -> {
                startVerifyOnReady();
            });
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
        }
    }

    /**
     * Starts the second factor chosen by the push: a FIDO confirm when the verification uses FIDO,
     * otherwise a fingerprint prompt whose result comes back through this fragment's
     * BiometricOnAuthentication callbacks.
     */
    final void startFingerprintVerify() {
        if (pushVerification.useFido()) {
            // A FIDO check already in progress is not started again, which stops repeated taps or
            // retries from opening a second one.
            if (!pushVerification.isUafVerifying()) {
                Location location = geofencing.bean.getLocation();
                pushVerification.fidoConfirm(activity, selectedProfile, location).log(null, getClass());
            }
            return;
        }

        // A new BiometricControl is made for each attempt, with this fragment as holder, so
        // success confirms directly with selectedProfile's push key.
        biometricControl = new BiometricControl(this.activity);
        biometricControl.setBiometricControlHolder(this);
        if (biometricControl.canUseFingerprint()) {
            biometricControl.setEnable(true);
            // API 28 and above use the system prompt tied to the activity; older versions use the
            // dialog overload, whose cancel button gives the confirm and cancel buttons back.
            if (Build.VERSION.SDK_INT >= 28) {
                String title = pushManager.getPush().getTitle(this.activity);
                String message = pushManager.getPush().getLocalize(this.activity, false);
                try {
                    biometricControl.show(
                            activity,
                            title,
                            message);
                } catch (IllegalStateException e) {
                    // Showing the prompt can throw IllegalStateException; it is tried once more
                    // after 500 ms, but only if the control was not cleared meanwhile by reset or
                    // cancelPushDialog.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (biometricControl != null) {
                                biometricControl.show(
                                        activity,
                                        title,
                                        message);
                            }
                        }
                    }, 500);
                }
            } else {
                String title = pushManager.getPush().getTitle(this.activity);
                String message = pushManager.getPush().getLocalize(this.activity, false);
                biometricControl.show(title, message, true, new BiometricControl.AlertCancelEvent() {
                    @Override
                    public void onClicked() {
                        setButtonsEnabled(true);
                    }
                });
            }
        }
    }


    /**
     * Failures from the code dialog, from startBiometricVerify and from lock dialogs all land
     * here; for example the counts 1 and 2 do nothing and the third click presses cancel for the
     * user.
     */
    private void onFingerprintFailed() {
        fingerprintFailCount++;
        if (fingerprintFailCount >= 3) {
            // callOnClick goes through onClick, so it passes the same one-second click filter as a
            // real tap.
            cancelButton.callOnClick();
        }
    }

        /**
         * Enabling shows both buttons at full opacity and hides the loading spinner; disabling
         * dims them to half opacity and shows the spinner.
         */
        private void setButtonsEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        if(enabled){
            confirmButton.setAlpha(1.0f);
            cancelButton.setAlpha(1.0f);
            progressView.showLoading(!enabled);
        }else{
            confirmButton.setAlpha(0.5f);
            cancelButton.setAlpha(0.5f);
            progressView.showLoading(!enabled);
        }
    }
    /**
     * Accepts any active network using Wi-Fi, cellular, Ethernet or Bluetooth transport; it looks
     * only at the transport type, not at whether the network reaches the internet.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * Handles the push confirmation flow, including fingerprint or FIDO verification.
     *
     * @param pass boolean indicating whether the push request has passed any necessary validation.
     */
    private void confirmPush(boolean pass) {
        // Disable confirm and cancel buttons
        setButtonsEnabled(false);

        // pass is true once the verification code or biometric check from startBiometricVerify has
        // succeeded, so no further factor is asked for.
        if (pass) {
            // If the push has already passed validation, confirm it immediately
            pushVerification.confirm(selectedProfile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
            // Clears all of the app's notifications so the notification for this push does not
            // stay after the reply.
            cancelNotifications();
            return;
        }

        // If FIDO is not used and fingerprint is not enabled, confirm immediately
        if (!pushVerification.useFido() && !settingManager.isEnableFingerPrint()) {
            // With no second factor configured, the reply is sent at once with the selected
            // profile's push key and the current location.
            pushVerification.confirm(selectedProfile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
            cancelNotifications();
        }else{

            // Being detached is only logged and reported to Crashlytics; the fingerprint or FIDO
            // step still runs afterwards.
            if (!isAdded()) {
                logMessage(AppLogger.LogCategory.PUSH, "The fragment is not currently added to its activity.");
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("The fragment is not currently added to its activity."));
            }

             startFingerprintVerify();
        }
    }

    /**
     * The push is cancelled before the error dialog appears, so the request is already rejected
     * while the user reads it; the dialog's positive button uploads the app log.
     */
    private void showFidoFailure(FidoError error, String username) {
        String title = error.toErrorInfo().getTitle(activity, true);
        String message = error.toErrorInfo().getMessage(activity, username);
        fidoCancel();
        commonUi.showFidoError(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LogUploader(activity).upload();
            }
        }, null, null);
    }

    /**
     * Must run before any other UI method, since every view field is assigned here; this fragment
     * is the click listener for the confirm, cancel and manual buttons.
     */
    private void bindViews(View view) {
        progressView = (PushProgressView) view.findViewById(R.id.push_progress_view);
        titleView = (TextView) view.findViewById(R.id.title_text);
        confirmButton = (ImageButton) view.findViewById(R.id.confirm_button);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel_button);
        manualPushButton = (Button) view.findViewById(R.id.manual_push_button);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        recordView = (TextView) view.findViewById(R.id.record_text);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        manualPushButton.setOnClickListener(this);
    }

    /**
     * Asks the server in the given sn's profile for its unverified push. Checks run in order:
     * local profile, stored push id, sn, server URL, and each one that fails shows its own dialog
     * and stops.
     */
    private void fetchPushBySn(String sn) {
        Profile profile = profileManager.getProfile(sn);
        if (profile == null) {
            CommonUI commonUI = new CommonUI(this.activity);
            commonUI.showAlertDialog(getString(R.string.profile_not_found), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return;
        }
        // The push id is read from default SharedPreferences under PREF_PUSH_ID; the suffixes "-1"
        // and "-2" tell a missing push id apart from a missing sn within the same message.
        String pushId = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("PREF_PUSH_ID", null);
        if (pushId == null || pushId.length() == 0) {
            CommonUI commonUI = new CommonUI(this.activity);
            commonUI.showAlertDialog(getString(R.string.push_id_missing) + "-1", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return;
        }

        if (sn == null) {
            CommonUI commonUI = new CommonUI(this.activity);
            commonUI.showAlertDialog(getString(R.string.push_id_missing) + "-2", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return;
        }

        String apiUrl = profile.getPgUrl();

        if (apiUrl == null || apiUrl.length() == 0) {
            showMessage(R.string.push_url_missing);
            return;
        }

        // An empty sn or push id is only logged; the request is still sent with the empty value.
        if(sn.isEmpty()){
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getOtherPush: sn is EMPTY.");
        }

        if(pushId.isEmpty()){
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getOtherPush: pushId is EMPTY.");
        }
        // Form-encoded body; for example sn "A1" and pushId "P9" give
        // "operation=get_unverified_push&sn=A1&pushId=P9". Values are joined as they are, without
        // URL encoding.
        String request = "operation=get_unverified_push" +
                "&sn=" + sn +
                "&pushId=" + pushId;
        SendDataTask sendDataTask = new SendDataTask(apiUrl, request);
        // This endpoint answers with "code" and "message" keys, unlike the offline push calls,
        // which use "returnCode" and "msg".
        sendDataTask.setResponseCodeName("code");
        sendDataTask.setResponseMessageName("message");
        // 10000 is the request timeout handed to SendDataTask. The complete callback undoes the
        // loading state set below and shows the enable-push button again for a profile without
        // push.
        sendDataTask.postWithHolder(10000, new SendDataTask.CompleteHolder() {
            @Override
            public void complete() {
                manualPushButton.setEnabled(true);
                progressView.showLoading(false);
                if (!profile.isEnablePush()) {
                    progressView.showEnablePushButton();
                }
            }
        }, new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject result) {
                onPushReceived(result);
            }
        }, new SendDataTask.FailHolder() {
            @Override
            public void fail(int c, String m) {
                // On failure the record status that was hidden before the request is shown again,
                // but only if records were ever displayed.
                if (hasRecords) {
                    progressView.recordStatus(true);
                }
                showPushError(c, m);
            }
        });
        // The UI is put into its busy state right after the request is handed over: the manual
        // button is locked against repeat requests and the spinner is shown.
        manualPushButton.setEnabled(false);
        progressView.showLoading(true);
        if (profile.isEnablePush()) {
            if (hasRecords) {
                progressView.recordStatus(false);
            }
        } else {
            progressView.hideEnablePushButton();
        }


    }

    /**
     * Entry point of the manual-push button: checks the stored push id, then asks the selected
     * profile's server for a pending push.
     */
    private void requestManualPush() {
        String pushId = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_PUSH_ID", null);
        if (pushId == null || pushId.length() == 0) {
            CommonUI commonUI = new CommonUI(activity);
            commonUI.showAlertDialog(getString(R.string.push_id_missing) + "-1", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return;
        }
        getUnverifiedPush(pushId);
    }

    /**
     * Linear scan of PushManager's list; returns the first push with the same account and a
     * different sn, or null when there is none.
     */
    private PushData findOtherPush(String acct, String currentSn) {
        for (PushData data : pushManager.getPushList()) {
            if (data.getAcct().equals(acct) && !data.getSn().equals(currentSn)) {
                return data;
            }
        }
        return null;
    }

    /**
     * Same request and UI flow as fetchPushBySn, but for the currently selected profile and with a
     * push id already checked by requestManualPush.
     */
    private void getUnverifiedPush(String pushId) {
        Profile profile = profileManager.getSelectProfile();
        String sn = profile.getSn();
        if (sn == null) {
            CommonUI commonUI = new CommonUI(this.activity);
            commonUI.showAlertDialog(getString(R.string.push_id_missing) + "-2", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return;
        }
        // The URL comes from the profile; recordPush overwrites it with the push's URL whenever a
        // push for that profile is recorded.
        String apiUrl = profile.getPgUrl();

        if (apiUrl == null || apiUrl.length() == 0) {
            showMessage(R.string.push_url_missing);
            return;
        }

        if(sn.isEmpty()){
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getUnverifiedPush: sn is EMPTY.");
        }

        if(pushId == null || pushId.isEmpty()){
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getUnverifiedPush: pushId is EMPTY.");
        }
        String request = "operation=get_unverified_push" +
                "&sn=" + sn +
                "&pushId=" + pushId;
        SendDataTask sendDataTask = new SendDataTask(apiUrl, request);
        sendDataTask.setResponseCodeName("code");
        sendDataTask.setResponseMessageName("message");
        sendDataTask.postWithHolder(10000, new SendDataTask.CompleteHolder() {
            @Override
            public void complete() {
                manualPushButton.setEnabled(true);
                progressView.showLoading(false);
                if (!profile.isEnablePush()) {
                    progressView.showEnablePushButton();
                }
            }
        }, new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject result) {
                onPushReceived(result);
            }
        }, new SendDataTask.FailHolder() {
            @Override
            public void fail(int c, String m) {
                if (hasRecords) {
                    progressView.recordStatus(true);
                }
                showPushError(c, m);
            }
        });
        manualPushButton.setEnabled(false);
        progressView.showLoading(true);
        if (profile.isEnablePush()) {
            if (hasRecords) {
                progressView.recordStatus(false);
            }
        } else {
            progressView.hideEnablePushButton();
        }
    }

    /**
     * Builds the text from the code: known codes map to localised strings, and any other code
     * gives "Error:<message>(<code>)", for example code 500 with message "busy" gives
     * "Error:busy(500)".
     */
    private void showPushError(int code, String message) {
        String string = "Error:" + message + "(" + code + ")";

        switch (code) {
            // -4 is the code for which a connection-failed text is shown; the offline push calls
            // below handle it the same way.
            case -4:
                string = activity.getString(R.string.connection_failed);
                break;
            case 66001:
                string = activity.getString(R.string.push_error_66001);
                break;
            case 66002:
                string = activity.getString(R.string.push_error_66002);
                break;
            case 66003:
                string = activity.getString(R.string.push_error_66003);
                break;
            case 66303:
                string = activity.getString(R.string.push_error_66303);
                break;
        }
        CommonUI commonUI = new CommonUI(activity);
        commonUI.showAlertDialog(string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Click filter: a tap is dropped when 0 < elapsed < 1000 ms since the last accepted tap.
        // For example, accepted at 10,000 and tapped at 10,400 gives 400, so it is dropped;
        // dropped taps do not move lastClickTime.
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        // An elapsed time of 0 or below, such as the first click after lastClickTime 0 is not, or
        // a clock moved back, is let through.
        if (0 < elapsedTime && elapsedTime < 1000) {
            return;
        }
        lastClickTime = currentClickTime;
        if (v.getId() == R.id.manual_push_button) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click Manually push notification.");
            if (CommonUtils.checkNetwork(activity)) {
                AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Manually get push.");
                requestManualPush();
            } else {
                showMessage(R.string.network_unavailable);
            }
        } else if (v.getId() == R.id.inactive_view) {
            // Nothing to do for this view.
        } else if (v.getId() == R.id.confirm_button) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click confirm push notification.");

            // The profile belonging to the push's sn, not the selected one, decides which factor
            // is used.
            Profile profile = ProfileManager.getInstance().getProfile(pushVerification.getPush().getSn());
            // A FIDO-token profile goes to confirmPush(false) whether or not fingerprint is
            // enabled; both branches lead there.
            if (profile.isFidoToken() && SettingManager.getInstance().isEnableFingerPrint()) {
                confirmPush(false);
            } else {
                if (profile.isFidoToken()) {
                    confirmPush(false);
                } else {
                    // Non-FIDO profiles: protection 1 with verification state 1 asks for a
                    // biometric check, state 2 asks for a typed code, and any other combination
                    // falls through to confirmPush(false).
                    if (profile.getEnableVerifyProtection() == 1 && profile.getVerificationState() == 1) {
                        // Authenticate with Fingerprint.
                        startBiometricVerify();
                    } else if (profile.getEnableVerifyProtection() == 1
                            && profile.getVerificationState() == 2) {

                        // Custom verification code.
                        final String title = getString(R.string.verification_code_title);
                        final String posBtn = getString(R.string.confirm);
                        final String negBtn = getString(R.string.cancel);

                        commonUi.checkProtection("", title, negBtn, posBtn,
                                new CheckVerificationCallback() {
                                    @Override
                                    public void onSuccess(String verificationCode) {
                                        // A code different from the stored one gives the buttons
                                        // back and shows a failure dialog; dismissing it counts
                                        // one failure, so three wrong codes cancel the push.
                                        if (profile != null && !profile.getVerificationCode().equals(verificationCode)) {
                                            setButtonsEnabled(true);
                                            commonUi.showAlertDialog(getString(R.string.verification_failed), (dialog, which) -> onSecondDismiss(dialog, which));
                                        } else {
                                            // A matching code confirms at once through the
                                            // already-passed path, with no fingerprint step.
                                            confirmPush(true);
                                        }
                                        return;
                                    }

                                    @Override
                                    public void onFailed(int code, String message) {
                                        setButtonsEnabled(true);
                                        // Code 0 only gives the buttons back with no dialog; any
                                        // other code is logged as "message(code)" and shown, and
                                        // dismissing it counts as a failure.
                                        if (code == 0) {

                                        } else {
                                            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, String.format("%s(%d)", message, code));

                                            commonUi.showAlertDialog(message, (dialog, which) -> onFirstDismiss(dialog, which));
                                        }
                                    }

                                    private void onFirstDismiss(DialogInterface dialogInterface, int which) {
                                        onFingerprintFailed();
                                    }

                                    private void onSecondDismiss(DialogInterface dialogInterface, int which) {
                                        onFingerprintFailed();
                                    }
                                });
                    } else {
                        confirmPush(false);
                    }
                }
            }
        } else if (v.getId() == R.id.cancel_button) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click cancel push notification.");
            // Buttons are disabled before the reject is sent, so a second tap cannot send it
            // twice; the current location goes with the reject.
            setButtonsEnabled(false);
            pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
            cancelNotifications();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Relies on onAttach having set activity, since preferences, CommonUI and the managers are
        // all built from it here.
        View view = getLayoutInflater().inflate(R.layout.fragment_push_verify, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        bindViews(view);
        commonUi = new CommonUI(this.activity);
        profileManager = ProfileManager.getInstance();
        // The singleton managers receive their preferences here, before anything else in this
        // fragment uses them.
        profileManager.setPreferences(activity);
        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(this.activity);
        geofencing = new Geofencing(this.activity);
        settingManager = SettingManager.getInstance();
        settingManager.initPreferences(this.activity);
        pushManager = PushManager.getInstance(IDExpertApplication.appContext);
        // Picks up a push already held by PushManager; when one exists the prompt starts at
        // progress 30 and verification starts after the geofence check.
        pushVerification = pushManager.generatePushVerification();
        if (pushVerification != null) {
            pushVerification.setUpdater(this);
            showPushProgress(30);
            checkGeofence(() -> startVerifyFromGeofence());
        } else if (Build.VERSION.SDK_INT > 28 && !preferences.getBoolean("not_ask_again", false) && !Settings.canDrawOverlays(activity)) {
            requestOverlayPermission();
        }
        return view;
    }

    private void requestOverlayPermission() {
        // Positive opens the system overlay settings for this package (request code 105), negative
        // only closes, and neutral saves not_ask_again so onCreateView stops asking.
        commonUi.showAlertDialogHasNeverAgain(R.string.overlay_permission_title, R.string.overlay_permission_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        startActivityForResult(intent, 105);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        preferences.edit().putBoolean("not_ask_again", true).apply();
                        dialogInterface.dismiss();
                        break;
                }
            }
        });

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Caches the host activity once attached, because many callbacks run later through
        // activity.runOnUiThread and need it.
        this.activity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An open dialog is dismissed so it does not outlive the fragment; CommonUI is dropped
        // only in that case.
        if (commonUi != null && commonUi.getDialog() != null) {
            commonUi.getDialog().dismiss();
            commonUi.setDialog(null);
            commonUi = null;
        }

        // The geofencing and verification are stopped only when a verification exists, so no
        // location or countdown callbacks reach a destroyed fragment.
        if (pushVerification != null) {
            geofencing.stop();
            pushVerification.stop();
            pushVerification = null;
        }
    }

    /**
     * Called by the verification when a push ends: puts the idle screen back, ends the current
     * verification, shows the latest record or the enable-push prompt, and starts the next pending
     * push if PushManager has one.
     */
    @Override
    public void reset() {

        // Assumes the host is MainActivity, as the cast would fail for any other activity.
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.refreshNavigation();

        progressView.reset();
        progressView.recordStatus(true);
        titleView.setVisibility(View.VISIBLE);
        manualPushButton.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        cancelNotifications();
        // PushManager is cleaned and the verification stopped and set to null before the next push
        // is looked up, so the old and new verifications never run at the same time.
        pushManager.clean();
        pushVerification.setUafVerifying(false);
        pushVerification.stop();
        pushVerification = null;
        // The record is redrawn only while the fragment is visible; a profile without push gets
        // the enable-push prompt instead.
        if (profileManager.getSelectProfile().isEnablePush()) {
            if(isVisible()) {
                MainActivity mA = (MainActivity) getActivity();
                mA.updateBottomNavigationIcon();
                showRecord(true);
            }
        } else {
            showEnablePushPrompt();
        }

        // getLast hands pushes to the holder so they are added to the records, and returns a push
        // still to be verified, or null.
        PushData push = pushManager.getLast(new PushManager.RefreshRecordHolder() {
            @Override
            public void refresh(PushData data) {
                recordManager.addRecord(data);
            }
        });
        // A further pending push goes through the same geofence check before its verification
        // starts.
        if (push != null) {
            pushVerification = pushManager.generatePushVerification();
            pushVerification.setUpdater(this);
            checkGeofence(() -> startVerifyFromRetry());
        }
        // Any running fingerprint prompt is stopped last, so it cannot confirm the push that just
        // ended.
        if (biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl = null;
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the one for the current
     * push.
     */
    final void cancelNotifications() {
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        notificationManager.cancelAll();
    }

    /**
     * Used for a push whose time is marked wrong: the fingerprint prompt is stopped and the
     * dialog's button rejects the push with the current location.
     */
    private void cancelPushDialog() {
        if (biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl = null;
        }

        String title = getString(R.string.push_time_wrong_title);
        String message = getString(R.string.push_time_wrong_message);
        commonUi.showAlertDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
                cancelNotifications();
            }
        }, false);
    }

    /**
     * Turns on push delivery for the selected profile: UmengHelper registers the device, and on
     * success the push id is uploaded to the server. Only a successful upload sets the profile's
     * flag.
     */
    private void registerOfflinePush() {
        final Profile profile = profileManager.getSelectProfile();
        final UmengHelper umeng = UmengHelper.getInstance();
        umeng.init(this.activity);
        umeng.setCompleteHolder(new UmengHelper.CompleteHolder() {
            @Override
            public void failed(String message) {
                // The failure is moved to the UI thread before the view and dialogs are touched.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.showLoading(false);
                        showEnablePushPrompt();
                        commonUi.showAlertDialog(message, null);
                    }
                });
            }

            @Override
            public void success() {
                SendDataTask sendDataTask = umeng.offlineRegisterUploadPushId(profile);
                // The offline push endpoints answer with "returnCode" and "msg" keys.
                sendDataTask.setResponseCodeName("returnCode");
                sendDataTask.setResponseMessageName("msg");
                sendDataTask.postWithHolder(10000, new SendDataTask.CompleteHolder() {
                    @Override
                    public void complete() {
                        progressView.showLoading(false);
                    }
                }, new SendDataTask.SuccessHolder() {
                    @Override
                    public void success(JSONObject result) {
                        // The flag is saved through ProfileManager, and the prompt is rebuilt so
                        // its button now offers to turn push off.
                        profile.setSandEnablePush(true);
                        profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
                        showEnablePushPrompt();
                    }
                }, new SendDataTask.FailHolder() {
                    @Override
                    public void fail(int c, String m) {
                        showEnablePushPrompt();
                        // -4 shows the connection-failed text; any other failure shows the
                        // server's message.
                        if (c == -4) {
                            commonUi.showAlertDialog(getString(R.string.connection_failed), null);
                        } else {
                            commonUi.showAlertDialog(m, null);
                        }
                    }
                });
            }
        });
        umeng.register();
    }

    /**
     * Mirrors registerOfflinePush for turning push off; does nothing when the flag is already off,
     * so the spinner shown by the caller is not hidden in that case.
     */
    private void cancelOfflinePush() {
        final Profile profile = profileManager.getSelectProfile();
        if (profile.isSandEnablePush()) {
            SendDataTask sendDataTask = UmengHelper.getInstance().offlineCancelPushActivate(profile);
            sendDataTask.setResponseCodeName("returnCode");
            sendDataTask.setResponseMessageName("msg");
            sendDataTask.postWithHolder(10000, new SendDataTask.CompleteHolder() {
                @Override
                public void complete() {
                    progressView.showLoading(false);
                }
            }, new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject result) {
                    profile.setSandEnablePush(false);
                    profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
                    showEnablePushPrompt();
                }
            }, new SendDataTask.FailHolder() {
                @Override
                public void fail(int c, String m) {
                    showEnablePushPrompt();
                    if (c == -4) {
                        commonUi.showAlertDialog(getString(R.string.connection_failed), null);
                    } else {
                        commonUi.showAlertDialog(m, null);
                    }
                }
            });
        }
    }

    /**
     * Each of these three starts the verification with this fragment as holder; each is named for
     * the path that reaches it (reset, onCreateView and a manual fetch).
     */
    private void startVerifyFromRetry() {
        pushVerification.start(this);
    }

    private void startVerifyFromGeofence() {
        pushVerification.start(this);
    }

    private void startVerifyOnReady() {
        pushVerification.start(this);
    }

    /**
     * Locks the reply: PushManager is marked as replying and both buttons are hidden and disabled;
     * markPushCancelled calls this through runOnUiThread.
     */
    private void disableActions() {
        pushManager.setReplying(true);
        progressView.cleanFingerTip();
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setEnabled(false);
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setEnabled(false);
    }

    @Override
    public void disableView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pushManager.setReplying(true);
                progressView.showLoading(true);
                progressView.cleanFingerTip();
                confirmButton.setVisibility(View.INVISIBLE);
                confirmButton.setEnabled(false);
                cancelButton.setVisibility(View.INVISIBLE);
                cancelButton.setEnabled(false);
            }
        });
    }

    @Override
    public void replyComplete() {
        progressView.showLoading(false);
    }

    @Override
    public void replyFailed(PushData data, int code, String message) {
        commonUi.showAlertDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                recordManager.updateRecord(data).log(data.getPgId(), this.getClass());
                progressView.showCheck("cancel");
                dialogInterface.dismiss();
            }
        });
    }

    @Override
    public void replySuccess(PushData data, JSONObject responseJSON) {
        // The progress view first animates the new status; the record, the server history and the
        // verification reset are handled in its done callback, so they follow the animation.
        progressView.setStatus(data.getStatus(), new PushProgressView.CheckHandler() {
            @Override
            public void done() {
                recordManager.updateRecord(data).log(data.getPgId(), this.getClass());
                recordManager.saveHistory(responseJSON);
                if (pushVerification != null) {
                    pushVerification.reset();
                }
            }
        });
    }

    @Override
    public void replyError(PushData data, PushVerifyError error) {
        DialogInterface.OnClickListener listener = null;
        switch (error) {
            case HTTP_ERROR:
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With the verification still active the push is saved and marked as timed
                        // out; if it has already been cleared, the enable-push prompt is shown
                        // instead.
                        if (pushVerification != null) {
                            recordManager.updateRecord(data).log(data.getPgId(), this.getClass());
                            progressView.showCheck("timeout");
                        } else {
                            showEnablePushPrompt();
                        }
                        dialogInterface.dismiss();
                    }
                };
                break;
        }

        if (listener != null) {
            commonUi.showAlertDialogNoTitle(error.getString(), listener, false);
        }
    }


    @Override
    public void update(long result) {
        progressView.setProgress(result);
    }

    @Override
    public void timeout(final PushData timeoutData) {
        synchronized (PushVerification.class) {
            PushVerification.state = PushVerification.STATE.TIMEOUT;
            recordManager.updateRecord(timeoutData).log(timeoutData.getPgId(), getClass());

            cancelNotifications();

            if (pushVerification != null) {
                pushVerification.reset();
            }

            // The timeout dialog is shown only while the fragment is visible; in this file, state
            // goes back to NORMAL only when that dialog is dismissed.
            if (isVisible()) {
                commonUi.showAlertDialog(getResources().getString(R.string.push_timeout), PushVerifyFragment::resetStateOnDismiss);
            }
        }
    }

    /**
     * Static dialog listener that puts the shared state back to NORMAL so the geofence handlers
     * act on the next push.
     */
    private static void resetStateOnDismiss(DialogInterface dialogInterface, int which) {
        PushVerification.state = PushVerification.STATE.NORMAL;
    }

    /**
     * Switches the screen from idle to an active prompt: it starts the countdown at progress,
     * hides the manual-fetch widgets and shows enabled confirm and cancel buttons.
     */
    private void showPushProgress(long progress) {
        progressView.reset();
        progressView.recordStatus(false);
        progressView.start(pushVerification.getTitle(getActivity()), pushVerification.getLocalize(getActivity()), progress, false);
        recordView.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        manualPushButton.setVisibility(View.INVISIBLE);
        // Each new prompt starts with zero failures, so the three-failure cancel counts per push.
        fingerprintFailCount = 0;
        Profile profile = profileManager.getProfile(pushVerification.getPush().getSn());
        // && binds tighter than ||, so the fingerprint icon appears for FIDO, for state 1, or for
        // state 0 with fingerprint enabled; for example, state 0 with fingerprint off keeps the
        // default icon.
        if (profile != null && (pushVerification.useFido() || profile.getVerificationState() == 1
                || profile.getVerificationState() == 0 && settingManager.isEnableFingerPrint())
        ) {
            confirmButton.setImageDrawable(activity.getDrawable(R.drawable.ic_fingerprint));
        }
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(true);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(true);

        progressView.recordStatus(true);
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden widgets keep their space in the layout.
     */
    private int visibilityOf(boolean state) {
        return state ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Shows a string resource in a fresh one-button dialog that only closes itself.
     */
    private void showMessage(int msg) {
        CommonUI commonUI = new CommonUI(this.activity);
        commonUI.showAlertDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }


    /**
     * Shows the push on/off prompt for the selected profile, whose button turns push delivery on
     * or off on the server.
     */
    private void showEnablePushPrompt() {
        Profile profile = profileManager.getSelectProfile();
        // A FIDO-token profile with push on gets the no-push view and a refreshed navigation icon;
        // this returns before the isAdded check below.
        if (profile.isFidoToken() && profile.isSandEnablePush()) {
            progressView.showNoPush();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateBottomNavigationIcon();
            return;
        }
        // Returns early when detached, because getString below needs the fragment attached.
        if (!isAdded()) {
            logMessage(AppLogger.LogCategory.PUSH, "The fragment is not currently added to its activity.");
            return;
        }

        int btnStringId;
        String message;
        // With push on the button reads confirm; with push off it reads enable push, and the
        // message text depends on whether the profile has FIDO data.
        if (profile.isSandEnablePush()) {
            btnStringId = R.string.confirm;
            message = getString(R.string.push_enabled_message, profile.getAccount(), profile.getShortSn());
        } else {
            if (profile.hasFidoData()) {
                message = getString(R.string.fido_push_disabled_message, profile.getAccount(), profile.getShortSn());
                btnStringId = R.string.enable_push;
            } else {
                message = getString(R.string.push_disabled_message, profile.getAccount(), profile.getShortSn());
                btnStringId = R.string.enable_push;
            }


        }

        progressView.setMessage(message);
        progressView.setEnabledPushButton(btnStringId, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected profile is read again when tapped, so the action follows the flag
                // at click time rather than when the prompt was built.
                if (isNetworkAvailable()) {
                    progressView.showLoading(true);
                    progressView.hideEnablePushButton();

                    Profile profile = profileManager.getSelectProfile();
                    if (profile.isSandEnablePush()) {
                        cancelOfflinePush();
                    } else {
                        registerOfflinePush();
                    }
                } else {
                    commonUi.showAlertDialogNoTitle(R.string.network_unavailable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, false);
                }
            }
        });
    }

    /**
     * Shows the most recent push record on the idle screen; isLabel is passed to the progress view
     * unchanged.
     */
    private void showRecord(Boolean isLabel) {
        if (recordManager.getRecords().size() == 0) {
            if (!isAdded()) {
                logMessage(AppLogger.LogCategory.PUSH_RECORD, "The fragment is not currently added to its activity.");
                return;
            }

            progressView.showNoPush();
        } else {
            // Set before the record is drawn and never cleared here, so fetch failures and
            // onResume keep treating records as present.
            hasRecords = true;

            // The most recent record is the one with the largest check time, not the last one in
            // the list.
            PushData data = recordManager.getRecords().stream().max(Comparator.comparingLong(PushData::getCheckTime)).orElse(null);

            Date rT = new Date(data.getReceiveTime());
            Date cT = new Date(data.getCheckTime());
            // Times are formatted in the device's default time zone, for example "2024-01-05
            // 09:30:00"-style text from millisecond timestamps.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String receiveTime = dateFormat.format(rT);
            String checkTime = dateFormat.format(cT);
            if (!isAdded()) {
                logMessage(AppLogger.LogCategory.PUSH_RECORD, "The fragment is not currently added to its activity.");
                return;
            }

            progressView.showRecord(data, isLabel);
            recordView.setVisibility(View.VISIBLE);

            // Timed-out and not-arrived records were never checked, so only the receive time is
            // shown for them.
            if (data.getStatus().equals("timeout") || data.getStatus().equals("not arrived")) {
                recordView.setText(getString(R.string.receive_time, receiveTime));
            } else {
                recordView.setText(getString(R.string.receive_time, receiveTime) + "\n" + getString(R.string.check_time, checkTime));
            }
        }
    }

    /**
     * Decides whether the shown push can be handled: a push with no record, or whose record timed
     * out, goes on; anything else was handled already and is only acknowledged.
     */
    private void processPush() {
        if (pushVerification != null) {
            // Any dialog from an earlier push is closed before the new push is judged.
            commonUi.dismiss(activity);
            PushData push = pushVerification.getPush();
            PushData record = recordManager.getRecord(push);

            if (record == null || record.getStatus().equals("timeout")) {
                // A push whose time is wrong never reaches recordPush; the user can only reject
                // it.
                if (pushVerification.getPush().isTimeWrong()) {
                    cancelPushDialog();
                    return;
                }

                recordPush(push);
            } else {
                commonUi.showAlertDialog(R.string.push_already_handled, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (pushVerification != null) {
                            // Resetting the verification ends the prompt for a push that was
                            // already handled.
                            pushVerification.reset();
                        }
                        dialogInterface.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Saves the push as a record, syncs older history, and makes the push's profile the selected
     * one.
     */
    private void recordPush(PushData push) {
        recordManager.addRecord(push);
        PushData historyPush = recordManager.getLastRecord();
        // If the latest record has a pgId different from this push's, that earlier push's history
        // is downloaded and saved.
        if (historyPush != null && historyPush.getPgId() != null && !historyPush.getPgId().equals(push.getPgId())) {
            pushManager.downloadTimeoutHistory(historyPush, profileManager.getProfileList(), new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject result) {
                    recordManager.saveHistory(result);
                }
            });
        }

        selectedProfile = profileManager.getProfile(push.getSn());
        // No local profile matches the push's sn, so the push is rejected and another push for the
        // account is offered.
        if (selectedProfile == null) {
            confirmOtherPush(push);
            return;
        }

        selectedProfile.setSelected(PreferenceManager.getDefaultSharedPreferences(activity)).log(selectedProfile.getShortSn(), getClass());
        // The profile's server URL is taken from the push, so later manual fetches go to the same
        // server.
        selectedProfile.setPgUrl(push.getUrl());

        // The push flag already set on the server is copied into the local enablePush flag before
        // the profile is saved.
        if (!selectedProfile.isEnablePush() && selectedProfile.isSandEnablePush()) {
            selectedProfile.setEnablePush(true);
        }
        profileManager.updateProfile(selectedProfile).log(selectedProfile.getShortSn(), getClass());
    }

    /**
     * Lets PushManager add any pushes it knows of to the records; runs on every resume.
     */
    private void refreshRecords() {
        pushManager.refresh(new PushManager.RefreshRecordHolder() {
            @Override
            public void refresh(PushData data) {
                recordManager.addRecord(data);
            }
        });
    }

    /**
     * Rejects the current push locally when its sn has no profile: buttons are locked, it is
     * stamped with the current time and status "cancel", and the record is saved after the status
     * animation.
     */
    private void markPushCancelled() {
        PushData push = pushVerification.getPush();
        if (profileManager.getProfile(push.getSn()) == null) {
            activity.runOnUiThread(() -> disableActions());
            push.setCheckTime(new Date().getTime());
            push.setStatus("cancel");
            progressView.setStatus(push.getStatus(), new PushProgressView.CheckHandler() {
                @Override
                public void done() {
                    recordManager.updateRecord(push).log(push.getPgId(), getClass());
                    if (pushVerification != null) {
                        pushVerification.reset();
                    }
                }
            });
            cancelNotifications();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The prompt is stopped and disabled only when fingerprint is enabled in settings; the
        // holder in startBiometricVerify is not stopped by other paths.
        if (settingManager.isEnableFingerPrint()) {
            if (biometricControl != null) {
                biometricControl.stopFingerprint();
                biometricControl.setEnable(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Profile profile = profileManager.getSelectProfile();
        if (profile != null) {
            // With no active verification the idle screen is rebuilt; manual-fetch controls appear
            // only if the profile allows manual fetching.
            boolean noVerification = pushVerification == null;
            boolean showContent = profile.canUseManual() && noVerification;
            contentLayout.setVisibility(visibilityOf(showContent));
            titleView.setVisibility(visibilityOf(showContent));
            manualPushButton.setVisibility(visibilityOf(showContent));
            recordView.setVisibility(visibilityOf(profile.isEnablePush()));
            if (noVerification) {
                if (profile.isEnablePush()) {
                    if (hasRecords) {
                        showRecord(false);
                    } else {
                        progressView.showNoPush();
                    }
                    progressView.hideEnablePushButton();
                } else {
                    showEnablePushPrompt();
                }
            }
        }
        refreshRecords();
    }

    /**
     * Calls readyCallback once the push's location requirement is met. Without geofences it runs
     * at once; otherwise GPS permission is requested through MainActivity and
     * GeofencePermissionHandler drives the rest.
     */
    public void checkGeofence(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
        final MainActivity mainActivity = (MainActivity) getActivity();
        final ArrayList<GeofencingGsonFormat.GeoFence> geoFences = pushVerification.getPush().getGeoFence();
        // If the activity is missing or finishing, neither branch runs and readyCallback is never
        // called.
        if (mainActivity != null && !mainActivity.isFinishing()) {
            if (geoFences != null) {
                logMessage(AppLogger.LogCategory.GEOFENCING, "getLocation: geoFences != null");
                mainActivity.requestGpsPermission(new GeofencePermissionHandler(this, geoFences, mainActivity, readyCallback));
            } else {
                logMessage(AppLogger.LogCategory.GEOFENCING, "getLocation: geoFences == null");
                readyCallback.onReady();
            }
        }
    }

    @Override
    public void show(long progress) {
        showPushProgress(progress);
        processPush();
    }

    @Override
    public void fidoCancel() {
        pushVerification.cancel(geofencing.bean.getLocation()).log("fido cancel", getClass());
        cancelNotifications();
    }

    @Override
    public void fidoFailed(final FidoError error, final String userName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFidoFailure(error, userName);
            }
        });
    }

    @Override
    public void BiometricOnAuthenticationError(int errMsgId, CharSequence errString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2,
                String.format("[PushSIFragment.BiometricOnAuthenticationError] [%d] %s", errMsgId, errString));
        // Error codes -1 and 5 return before any change to the screen or the push.
        if (errMsgId == -1 || errMsgId == 5) return;
        progressView.setFingerTip(errString.toString());
        // On API 28 and above any other error also rejects the push; below that, only the finger
        // tip text changes.
        if (Build.VERSION.SDK_INT >= 28) {
            Toast.makeText(getActivity(), errString, Toast.LENGTH_SHORT).show();
            pushVerification.cancel(geofencing.bean.getLocation()).log("Bio cancel", getClass());
            cancelNotifications();
        }
    }


    @Override
    public void BiometricOnAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2,
                String.format("[PushSIFragment.BiometricOnAuthenticationHelp] [%d] %s", helpMsgId, helpString));
        Toast.makeText(getActivity(), helpString.toString(), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void BiometricOnAuthenticationFailed(String result) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2,
                String.format("[PushSIFragment.BiometricOnAuthenticationFailed] %s", result));
        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        pushVerification.confirm(selectedProfile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
        cancelNotifications();


    }

    @Override
    public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        pushVerification.confirm(selectedProfile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
        cancelNotifications();
    }

    @Override
    public void BiometricLock(int i, CharSequence string) {
        getActivity().runOnUiThread(() -> showBiometricLockDialog(i));
    }

    private void showBiometricLockDialog(int i) {
        // Prefixes the lock code in parentheses, for example i = 7 gives "(7) " followed by the
        // lock text, which names the OK button.
        String message = String.format("(%s) %s", i, getActivity().getString(R.string.biometric_locked, getString(android.R.string.ok)));
        commonUi.showAlertDialog(message, new FingerprintRetryListener(this));
    }

    /**
     * Biometric check for profiles with verification protection. Its own holder makes success go
     * through confirmPush(true), and errors, mismatches and lock each count toward the
     * three-failure cancel.
     */
    private void startBiometricVerify() {
        biometricControl = new BiometricControl(activity);
        if (biometricControl.canUseFingerprint()) {
            biometricControl.setBiometricControlHolder(new BiometricControlHolder() {
                @Override
                public void BiometricOnAuthenticationError(int i, CharSequence charSequence) {
                    // Each error counts as a failure right away, so three errors cancel the push.
                    onFingerprintFailed();
                    Toast.makeText(activity, charSequence, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void BiometricOnAuthenticationHelp(int i, CharSequence charSequence) {
                }

                @Override
                public void BiometricOnAuthenticationFailed(String s) {
                    // A mismatch shows a dialog; the failure is counted only when the dialog is
                    // dismissed.
                    commonUi.showAlertDialog(getString(R.string.verification_failed), (dialog, which) -> onSecondDismiss(dialog, which));
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {
                    confirmPush(true);
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
                    confirmPush(true);
                }

                @Override
                public void BiometricLock(int i, CharSequence charSequence) {
                    commonUi.showAlertDialog(getString(R.string.verification_failed), (dialog, which) -> onFirstDismiss(dialog, which));
                }

                private void onFirstDismiss(DialogInterface dialogInterface, int which) {
                    onFingerprintFailed();
                }

                private void onSecondDismiss(DialogInterface dialogInterface, int which) {
                    onFingerprintFailed();
                }
            });

            final String title = getString(R.string.fingerprint_title);
            final String message = getString(R.string.fingerprint_message);
            // API 28 and above use the system prompt; older versions use the dialog overload
            // without a cancel handler.
            if (Build.VERSION.SDK_INT >= 28) {
                biometricControl.show(
                        activity,
                        title,
                        message);
            } else {
                biometricControl.show(title, message, true, null);
            }
            biometricControl.setEnable(true);
        } else {
            // Without usable fingerprint hardware or an enrolled finger, the dialog offers to open
            // the security settings.
            commonUi.showAlertDialogWithPositive(R.string.fingerprint_title, R.string.fingerprint_not_enrolled, R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            }, true);
        }
    }


    /**
     * Writes a message to AppLogger at level 1 under the given category.
     */
    public void logMessage(AppLogger.LogCategory category, String message) {
        AppLogger.getInstance().log(category, 1, message);
    }

    /**
     * Called once the push's geofence requirement is met, to start verification.
     */
    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Shortens an sn for display: values under 10 characters stay as they are; longer ones keep
     * the first and last five around a dash, for example "ABCDEFGHIJKL" gives "ABCDE-HIJKL".
     */
    public String maskSn(String serialNumber) {
        if (serialNumber.length() < 10) {
            return serialNumber;
        }

        String firstPart = serialNumber.substring(0, 5);
        String lastPart = serialNumber.substring(serialNumber.length() - 5);

        return firstPart + "-" + lastPart;
    }

    /**
     * Lock-dialog listener that restarts the fingerprint step, but only while a verification
     * exists and its push has not timed out.
     */
    class FingerprintRetryListener implements DialogInterface.OnClickListener {
        private final PushVerifyFragment fragment;

        FingerprintRetryListener(PushVerifyFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (fragment.pushVerification != null && !fragment.pushVerification.getPush().isTimeout()) {
                fragment.startFingerprintVerify();
            }
        }
    }

    /**
     * Receives the GPS permission result for a push with geofences and holds the fence list and
     * the ReadyCallback for the range check.
     */
    class GeofencePermissionHandler implements GeofencingPermissionResponse {
        private final PushVerifyFragment fragment;
        private final ArrayList geoFences;
        private final MainActivity activity;
        private final ReadyCallback readyCallback;

        GeofencePermissionHandler(PushVerifyFragment fragment, ArrayList geoFences, MainActivity activity, ReadyCallback readyCallback) {
            this.fragment = fragment;
            this.geoFences = geoFences;
            this.activity = activity;
            this.readyCallback = readyCallback;
        }

        @Override
        public void onSuccess() {
            fragment.logMessage(AppLogger.LogCategory.PERMISSION, "getLocation: GPS_Permission - onSuccess");
            // Permission granted: the range check runs, and its results go to
            // GeofenceLocationHandler.
            fragment.geofencing.checkRange(geoFences, new GeofenceLocationHandler(this));
        }

        @Override
        public void onReject() {
            // Skipped entirely once the push has timed out, so a late refusal does not send a
            // second reply.
            synchronized (PushVerification.class) {
                if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    fragment.logMessage(AppLogger.LogCategory.PERMISSION, "getLocation: checkRange - onReject");
                    if (fragment.pushVerification != null) {
                        // The NO_PERMISSION value is stored as both coordinates and in a Location
                        // with provider "permission", so the reject carries that value instead of
                        // a real position.
                        int errorCode = Geofencing.cancelState.NO_PERMISSION.getValue();
                        fragment.pushVerification.setLoaction(errorCode, errorCode);
                        Location mockLocation = new Location("permission");
                        mockLocation.setLatitude(errorCode);
                        mockLocation.setLongitude(errorCode);
                        fragment.geofencing.bean.setLocation(mockLocation);
                        String errorMessage = "(" + errorCode + ")" + fragment.getString(R.string.location_failed);
                        fragment.pushVerification.cancel(fragment.geofencing.bean.getLocation()).log(errorMessage, getClass());
                        fragment.cancelNotifications();
                    }
                } else {
                    fragment.logMessage(AppLogger.LogCategory.PERMISSION, "getLocation: onReject - PushVerification.state is Timeout");
                }
            }
        }

        /**
         * Turns range-check callbacks into UI work; each one is moved to the UI thread before it
         * touches the fragment.
         */
        class GeofenceLocationHandler implements GeofencingLocationUpdater {
            private final GeofencePermissionHandler permissionHandler;

            GeofenceLocationHandler(GeofencePermissionHandler handler) {
                this.permissionHandler = handler;
            }

            @Override
            public void onVerifySuccess(Location location) {
                permissionHandler.activity.runOnUiThread(() -> onVerifySucceeded(permissionHandler.readyCallback));
            }

            @Override
            public void onVerifyFail(Location location) {
                permissionHandler.activity.runOnUiThread(() -> onVerifyFailed());
            }

            @Override
            public void onLoading(Boolean isLoading) {
                permissionHandler.activity.runOnUiThread(() -> showLoadingState(isLoading));
            }

            @Override
            public void onFail(int errorCode) {
                permissionHandler.activity.runOnUiThread(() -> onLocationFail(errorCode));
            }

            /**
             * Inside the range: stores the real coordinates and mark name on the verification,
             * then runs the ReadyCallback given when the handler was built.
             */
            private void onVerifySucceeded(ReadyCallback readyCallback) {
                synchronized (PushVerification.class) {
                    // The same state check as in onReject, so nothing starts after a timeout.
                    if (PushVerification.state == PushVerification.STATE.NORMAL) {
                        permissionHandler.fragment.logMessage(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifySuccess");
                        if (permissionHandler.fragment.pushVerification != null) {
                            permissionHandler.fragment.pushVerification.setLoaction(
                                    permissionHandler.fragment.geofencing.bean.getLocation().getLatitude(),
                                    permissionHandler.fragment.geofencing.bean.getLocation().getLongitude()
                            );
                            permissionHandler.fragment.pushVerification.setMarkName(permissionHandler.fragment.geofencing.bean.getMarkName());
                        }
                        readyCallback.onReady();
                    } else {
                        permissionHandler.fragment.logMessage(AppLogger.LogCategory.GEOFENCING, "getLocation: onVerifySuccess - PushVerification.state is Timeout");
                    }
                }
            }

            /**
             * Outside the range: the push is rejected with the measured location, and dismissing
             * the dialog resets the verification.
             */
            private void onVerifyFailed() {
                synchronized (PushVerification.class) {
                    if (PushVerification.state == PushVerification.STATE.NORMAL) {
                        permissionHandler.fragment.logMessage(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifyFail");
                        if (permissionHandler.fragment.pushVerification != null) {
                            permissionHandler.fragment.pushVerification.setLoaction(
                                    permissionHandler.fragment.geofencing.bean.getLocation().getLatitude(),
                                    permissionHandler.fragment.geofencing.bean.getLocation().getLongitude()
                            );

                            String errorMessage = permissionHandler.fragment.getString(R.string.location_out_of_range);
                            permissionHandler.fragment.pushVerification.cancel(permissionHandler.fragment.geofencing.bean.getLocation()).log(errorMessage, getClass());
                            permissionHandler.fragment.cancelNotifications();
                        }
                        permissionHandler.fragment.commonUi.showAlertDialog(permissionHandler.fragment.getString(R.string.location_out_of_range), (dialog, which) -> onVerifyDismissed(dialog));
                    } else {
                        permissionHandler.fragment.logMessage(AppLogger.LogCategory.GEOFENCING, "getLocation: onVerifyFail - PushVerification.state is Timeout");
                    }
                }
            }

            private void onVerifyDismissed(DialogInterface dialog) {
                if (permissionHandler.fragment.pushVerification != null) {
                    permissionHandler.fragment.pushVerification.reset();
                }
                dialog.dismiss();
            }

            /**
             * While loading, the buttons are hidden and disabled; when loading ends only the
             * spinner goes away, and the buttons come back with the prompt drawn by show.
             */
            private void showLoadingState(Boolean isLoading) {
                if (isLoading) {
                    permissionHandler.fragment.confirmButton.setVisibility(View.INVISIBLE);
                    permissionHandler.fragment.confirmButton.setEnabled(false);
                    permissionHandler.fragment.cancelButton.setVisibility(View.INVISIBLE);
                    permissionHandler.fragment.cancelButton.setEnabled(false);
                    permissionHandler.fragment.progressView.showLoading(true);
                } else {
                    permissionHandler.fragment.progressView.showLoading(false);
                }
            }

            /**
             * The location could not be read: the push is rejected with the GET_ERROR value as
             * both coordinates, and the dialog text ends with errorCode, for example errorCode 3
             * gives "...(3)".
             */
            private void onLocationFail(int errorCode) {
                synchronized (PushVerification.class) {
                    // Logged before the state check, so a failure after a timeout is logged twice.
                    permissionHandler.fragment.logMessage(AppLogger.LogCategory.PUSH, "getLocation: checkRange - onFail");
                    if (PushVerification.state == PushVerification.STATE.NORMAL) {
                        int cancelValue = Geofencing.cancelState.GET_ERROR.getValue();
                        if (permissionHandler.fragment.pushVerification != null) {
                            permissionHandler.fragment.pushVerification.setLoaction(cancelValue, cancelValue);
                            Location mockLocation = new Location("fail");
                            mockLocation.setLatitude(cancelValue);
                            mockLocation.setLongitude(cancelValue);
                            permissionHandler.fragment.geofencing.bean.setLocation(mockLocation);
                            String errorMessage = "(" + cancelValue + ")" + permissionHandler.fragment.getString(R.string.location_failed) + "(" + errorCode + ")";
                            permissionHandler.fragment.pushVerification.cancel(permissionHandler.fragment.geofencing.bean.getLocation()).log(errorMessage, getClass());
                            permissionHandler.fragment.cancelNotifications();
                        }
                        permissionHandler.fragment.commonUi.showAlertDialog(permissionHandler.fragment.getString(R.string.location_failed) + "(" + errorCode + ")", (dialog, which) -> onRetryDismissed(dialog));
                    } else {
                        permissionHandler.fragment.logMessage(AppLogger.LogCategory.PUSH, "getLocation: onFail - PushVerification.state is Timeout");
                    }
                }
            }

            /**
             * Resets the verification when the failure dialog is dismissed, ending the rejected
             * prompt.
             */
            private void onRetryDismissed(DialogInterface dialog) {
                if (permissionHandler.fragment.pushVerification != null) {
                    permissionHandler.fragment.pushVerification.reset();
                }
                dialog.dismiss();
            }
        }
    }
}
