/*
 * Drives the screen where the user approves or rejects one incoming push request. onCreate asks
 * PushManager for a PushVerification and registers this activity as its updater. It then runs
 * checkGeofence, which runs startVerification when the check passes. The verification calls back
 * through update, timeout, the reply methods and reset while the user confirms by PIN,
 * verification code, fingerprint or FIDO. Other code shares the static PushVerification.state:
 * timeout sets it under a lock on PushVerification.class, and every geofence and permission
 * callback checks it under the same lock before acting. Finishing is mostly deferred through
 * finishSafely, and finishIfNotChecking skips it while the static checkingPush flag is set.
 */
package com.miterio.idexpert_c.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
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
import com.miterio.idexpert_c.model.util.Geofencing.callback.GeofencingLocationUpdater;
import com.miterio.idexpert_c.model.util.Geofencing.callback.GeofencingPermissionResponse;
import com.miterio.idexpert_c.model.util.LocationManager.LocationManager;
import com.miterio.idexpert_c.model.util.Log.LogUploader;
import com.miterio.idexpert_c.model.util.PushVerify.PushFirstGeneration;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.miterio.idexpert_c.model.util.UmengHelper;
import com.miterio.idexpert_c.model.util.push.PushVerification;
import com.miterio.idexpert_c.model.util.push.PushVerifyError;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_c.model.view.PushProgressView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.log.AppLogger;
import app.log.AppLogger.LogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSIActivity extends BaseActivity
    implements PushVerification.PushVerificationHolder, View.OnClickListener, BiometricControlHolder {


  /**
   * Static, so every instance shares it. Geofence and permission failures set it true when they
   * cancel the push, so finishIfNotChecking keeps the screen open; closing the matching dialog
   * clears it. onCreate also resets it to false.
   */
  private static boolean checkingPush;
  ImageButton confirmButton, cancelButton;
  PushProgressView progressView;
  CommonUI commonUi;
  BiometricControl biometricControl;
  private PushManager pushManager;
  private RecordManager recordManager;
  private ProfileManager profileManager;
  private SettingManager settingManager;
  private PushVerification pushVerification;
  private Profile profile;
  private Dialog pinDialog;
  /**
   * Retries still offered after a wrong PIN. onPinFailed lowers it only when its warning dialog is
   * dismissed, so a start value of 2 gives three entries in all before the push is cancelled.
   */
  private int pinAttemptsLeft = 2;
  private Activity activity;
  /**
   * Response object for the current permission chain. It lives in a field because
   * checkLocationPermission and onRequestPermissionsResult need it after checkGpsPermission has
   * returned.
   */
  private GeofencingPermissionResponse seltagPermissionResponse;
  /**
   * Step to run once the geofence passes. It is stored so onRequestPermissionsResult can restart
   * checkGeofence with the same step after a permission is granted.
   */
  private PostAction pendingAction;
  /**
   * True between onResume and onPause. update starts the verification prompts only while this is
   * set, and runBiometric starts FIDO confirmation only while it is set.
   */
  private boolean resumed = false;
  /**
   * Keeps verification from starting twice, since startVerification, showPinDialog and the update
   * tick can each start it.
   */
  private boolean verifyStarted = false;
  private TextView titleView;
  /**
   * Holds the location sent with every confirm and cancel call. Geofence callbacks overwrite its
   * bean location, on failure with sentinel values.
   */
  Geofencing geofencing;

  /**
   * PushManager is built from the application context, while the profile and setting managers get
   * this activity for their preferences. This must run before generatePushVerification in
   * onCreate.
   */
  private void initManagers() {
    pushManager = PushManager.getInstance(IDExpertApplication.appContext);
    pushManager.init(this);
    profileManager = ProfileManager.getInstance();
    profileManager.setPreferences(this);
    settingManager = SettingManager.getInstance();
    settingManager.initPreferences(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.c);

    verifyStarted = false;

    commonUi = new CommonUI(this);
    geofencing = new Geofencing(this);
    // checkingPush is static and may still be true from an earlier instance, so it is cleared for
    // this push.
    checkingPush = false;

    activity = this;

    bindViews();
    initManagers();

    // Returns null when there is no push to verify. In that case nothing else is set up here, and
    // onResume sends the user to MainActivity.
    pushVerification = pushManager.generatePushVerification();

    if (pushVerification != null) {
      pushVerification.setUpdater(this);
      // 30 becomes the progress bar maximum, and each update tick moves the bar within it.
      show(30);

      // When the app is already verified, the push is recorded right away. Until then
      // saveRecordAndRemovePush only updates the push.
      if (settingManager.isVerified()) {
        recordPush();
      }
      // Verification starts only after the geofence step passes, or at once when the push carries
      // no geofence.
      checkGeofence(PushSIActivity.this::startVerification);
    }
  }

  /**
   * Hands over to MainActivity and closes this screen after the one-second delay of finishSafely.
   */
  private void startMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    finishSafely();
  }

  /**
   * The biometric control may call this off the main thread, so the dialog is posted to the UI
   * thread.
   */
  @Override
  public void BiometricLock(int errorCode, CharSequence errString) {
    runOnUiThread(() -> showBiometricLockDialog(errorCode));
  }

  /**
   * With errorCode 7 the text starts with "(7) " and continues with string D, filled in with the
   * platform OK label. Dismissing the dialog retries the biometric prompt after the usual
   * one-second delay, unless the push has already timed out.
   */
  private void showBiometricLockDialog(int errorCode) {
    String message = String.format("(%s) %s", errorCode, getString(R.string.D,
        getString(android.R.string.ok)));

    commonUi.showAlertDialog(message, (dialog, which) -> {
      if (pushVerification != null && !pushVerification
          .getPush().isTimeout()) {
        scheduleBiometric();
      }
    });
  }

  private void finishActivity() {
    finish();
  }

  /**
   * Posts finish one second later through a Handler on the current thread's looper. finishSafely
   * makes sure that looper belongs to the UI thread.
   */
  private void finishDelayed() {
    new Handler().postDelayed(
        this::finishActivity,
        1000
    );
  }

  private void hideLoading() {
    progressView.showLoading(false);
  }

  /**
   * Starts the verification with this activity, then picks the first step. With fingerprint
   * enabled, the fingerprint key is checked and the record prepared, and the prompt comes later on
   * confirm. With a PIN that is not yet verified, the PIN dialog opens. Otherwise the record is
   * prepared at once. verifyFingerPrint may throw UnsupportedEncodingException, which is only
   * logged.
   */
  private void startVerification() {
    pushVerification.start(this);
    verifyStarted = true;

    try {

      if (settingManager.isEnableFingerPrint()) {
        settingManager.verifyFingerPrint();
        prepareVerification();
      } else if (settingManager.hasPIN()
          && !settingManager.isVerified()) {
        showPinDialog();
      } else {
        prepareVerification();
      }
    } catch (UnsupportedEncodingException e) {
      AppLogger.getInstance().logException(LogCategory.DATA, e);
    }
  }

  /**
   * Once the server accepts the reply, the push is stored as a record and removed, the check mark
   * is shown, the response is saved as history and the verification is reset. If MainActivity
   * holds a first-generation push with both a redirect URL and data, the user is sent to that URL
   * with a new payload. Every other outcome just finishes this screen.
   */
  private void handleReplySuccess(PushData data, JSONObject response) {
    saveRecordAndRemovePush(data);
    showCheckStatus(data.getStatus());

    if (recordManager != null) {
      recordManager.saveHistory(response);
    }

    pushVerification.reset();

    PushFirstGeneration firstGeneration = MainActivity.pushFirstGeneration;

    if (firstGeneration != null) {
      String urlRedirect = firstGeneration.getRedirectUrl();
      String dataFirst = firstGeneration.getData();

      if (urlRedirect != null && dataFirst != null) {
        try {
          // The stored data is decoded and must be JSON with an agentCode key. A missing key
          // throws into the catch below, which shows the exception text as a toast and finishes.
          dataFirst = firstGeneration.decode(dataFirst);
          JSONObject rawJson = new JSONObject(dataFirst);

          String agentCode = rawJson.getString("agentCode");
          // The new payload carries the selected profile's account, not the push's, plus the
          // agentCode taken from the decoded data.
          String acct = profileManager.getSelectProfile().getAccount();
          JSONObject json = new JSONObject();
          json.put("acct", acct);
          json.put("agentCode", agentCode);

          Map<String, String> params = new HashMap<>();

          String queryParam = firstGeneration.getQueryParam();

          if (queryParam != null) {
            AppLogger.getInstance().log(LogCategory.PUSH,
                1, "queryParam:" + queryParam);
            // Each pair is split on "=" and only the first two parts are kept. For example,
            // "lang=en&mode" gives lang mapped to "en" and mode mapped to "".
            String[] sl = queryParam.split("&");

            for (String s : sl) {
              String[] t = s.split("=");
              params.put(t[0], t.length >= 2 ? t[1] : "");
            }

            // A signature is added only when a query string exists. It is built from the push key
            // of the profile whose serial matches this push.
            json.put("signature", data.generateSignature(
                profileManager.getProfile(data.getSn()).getPushKey()));
          } else {
            AppLogger.getInstance().log(LogCategory.PUSH,
                1, "No \"queryParam\" exists.");
            // Without a query string the redirect still goes ahead, with no signature in the
            // payload, after the gap is logged and sent to Crashlytics as a non-fatal exception.
            FirebaseCrashlytics.getInstance()
                .recordException(new Exception("No \"queryParam\" exists."));
          }

          // The encoded JSON goes in under the key data and replaces any data pair parsed from the
          // query string.
          params.put("data", firstGeneration.encode(json.toString()));


          CommonUtils.openURL(this, urlRedirect, params);
          // finishAffinity closes this activity and those below it in the task that share its
          // affinity, so the user does not come back to this screen.
          finishAffinity();
        } catch (Exception e) {
          Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT)
              .show();
          AppLogger.getInstance().logException(LogCategory.PUSH, e);
          finishSafely();
        }
      } else {
        AppLogger.getInstance().log(LogCategory.PUSH,
            1, "redirectUrl or data is EMPTY.");
        finishSafely();
      }
    } else {
      AppLogger.getInstance().log(LogCategory.PUSH,
          1, "pushFirstGeneration is EMPTY.");
      finishSafely();
    }
  }

  @Override
  public void replySuccess(PushData data, JSONObject response) {
    // The verification may report success from another thread, so the handling runs on the UI
    // thread.
    runOnUiThread(() -> handleReplySuccess(data, response));
  }

  /**
   * Looks for another pending push for the same account under a different serial. With a network
   * connection the server is asked for that push; without one a w2 alert ends the screen. When no
   * other push exists, the screen simply finishes.
   */
  private void onDuplicateAccountConfirmed(PushData data, DialogInterface dialog, int which) {
    dialog.dismiss();
    PushData otherPush = findOtherPush(data.getAcct(),
        data.getSn());

    if (otherPush != null) {

      if (CommonUtils.checkNetwork(activity)) {
        checkPushStatus(otherPush);
      } else {
        commonUi.showAlertDialog(R.string.w2, (dialog1, which1) -> {
          dialog1.dismiss();
          finishIfNotChecking();
        });
      }
    } else {
      finishIfNotChecking();
    }
  }

  /**
   * Runs when no profile matches the push's serial. updateRecordStatus first marks the push
   * cancelled, then the dialog names the serial in the masked form from maskSn.
   */
  private void showDuplicateAccountDialog(PushData data) {
    updateRecordStatus();
    String title = getResources().getString(R.string.l2);
    String message = getString(R.string.k2,
        maskSn(data.getSn()));

    commonUi.showAlertDialog(
        title,
        message,
        (dialog, which) -> onDuplicateAccountConfirmed(data, dialog, which),
        false
    );
  }

  /**
   * Lets the call posted by handleMissingProfile open the dialog on the UI thread.
   */
  private void showDuplicateAccountDialogOnUi(PushData data) {
    runOnUiThread(() -> showDuplicateAccountDialog(data));
  }

  /**
   * First step of the geofence permission chain. It stores the response, then moves on to the
   * location permission when checkPermission_GPS passes. When that check fails, the push is
   * rejected at once through response.onReject and a dialog follows: the positive button requests
   * GPS, any other button clears checkingPush and finishes.
   */
  private void checkGpsPermission(GeofencingPermissionResponse response) {
    logPermission(LogCategory.PERMISSION, "GPS_Permission");
    seltagPermissionResponse = response;

    if (LocationManager.checkPermission_GPS(this)) {
      logPermission(LogCategory.PERMISSION,
          "GPS_Permission: GPS permission granted");
      checkLocationPermission();
    } else {
      logPermission(LogCategory.PERMISSION,
          "GPS_Permission: GPS permission denied");
      response.onReject();

      commonUi.showAlertDialog(R.string.l, R.string.k,
          R.string.R3, R.string.W1,
          (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              logPermission(LogCategory.PERMISSION,
                  "GPS_Permission: GPS permission denied - Yes");
              LocationManager.getPermission_GPS(activity);
            } else {
              logPermission(LogCategory.PERMISSION,
                  "GPS_Permission: GPS permission denied - Ignore");
              checkingPush = false;
              finishIfNotChecking();
            }

            dialog.dismiss();
          });
    }
  }

  /**
   * Marks the push manager as replying and hides and disables both buttons so no second answer can
   * be sent.
   */
  private void setReplyingUi() {
    pushManager.setReplying(true);
    confirmButton.setVisibility(View.INVISIBLE);
    confirmButton.setEnabled(false);
    cancelButton.setVisibility(View.INVISIBLE);
    cancelButton.setEnabled(false);
  }

  /**
   * Second step of the chain. If the location permission is held, the chain's onSuccess runs the
   * range check. If not, a dialog whose only action requests the permission opens, and the answer
   * arrives in onRequestPermissionsResult.
   */
  private void checkLocationPermission() {
    logPermission(LogCategory.PERMISSION, "Location_Permission");

    if (LocationManager.checkPermission_Location(this)) {
      logPermission(LogCategory.PERMISSION,
          "Location_Permission: Location permission granted");
      seltagPermissionResponse.onSuccess();
    } else {
      logPermission(LogCategory.PERMISSION,
          "Location_Permission: Location permission denied");

      commonUi.showAlertDialog(R.string.n, R.string.m,
          (dialog, which) -> {
            logPermission(LogCategory.PERMISSION,
                "Location_Permission: Location permission denied - onclick");
            LocationManager.getPermission_Location(activity);
          },
          false);
    }
  }

  /**
   * Hides the loading indicator when the reply call ends, whatever its result.
   */
  @Override
  public void replyComplete() {
    progressView.showLoading(false);
  }

  /**
   * The server refused the reply. The push is saved and removed first, then the message is shown;
   * the check status and finishing wait for the dialog button.
   */
  @Override
  public void replyFailed(PushData data, int errorCode, String errorMsg) {
    saveRecordAndRemovePush(data);
    pushVerification.reset();
    commonUi.showAlertDialog(errorMsg,
        (dialog, which) -> {
          showCheckStatus(data.getStatus());
          dialog.dismiss();
          finishIfNotChecking();
        });
  }

  /**
   * Same sequence as replyFailed, but the user sees the generic I2 text instead of details from
   * the error.
   */
  @Override
  public void replyError(final PushData data, PushVerifyError error) {
    saveRecordAndRemovePush(data);
    pushVerification.reset();
    commonUi.showAlertDialogNoTitle(R.string.I2,
        (dialog, which) -> {
          showCheckStatus(data.getStatus());
          dialog.dismiss();
          finishIfNotChecking();
        },
        false);
  }

  /**
   * Reverse of setReplyingUi. It also resets failedAttempts, so the user again has three tries
   * before the automatic cancel.
   */
  private void enableButtons() {
    pushManager.setReplying(false);
    failedAttempts = 0;
    confirmButton.setVisibility(View.VISIBLE);
    confirmButton.setEnabled(true);
    cancelButton.setVisibility(View.VISIBLE);
    cancelButton.setEnabled(true);
  }

  private void resetProgress() {
    progressView.reset();
  }

  /**
   * Fills the title and message from the verification and sets the progress maximum. The confirm
   * button takes the R.drawable.a image when no PIN is pending, a profile matches the serial, and
   * the verification uses FIDO, the profile has verificationState 1, or it has state 0 with
   * fingerprint enabled. For example, a profile in state 0 with fingerprint off keeps the default
   * image.
   */
  @Override
  public void show(long max) {
    titleView.setText(pushVerification.getTitle(this));
    progressView.setTitle(pushVerification.getTitle(this));
    progressView.setMessage(pushVerification.getLocalize(this));
    progressView.setMax(max);

    try {

      if (settingManager.isEnableFingerPrint()) {
        settingManager.verifyFingerPrint();
      }
    } catch (UnsupportedEncodingException e) {
      logPermission(LogCategory.BIOMETRICE, e.toString());
    }

    // This condition comes down to no PIN set, or a PIN that is already verified.
    if (!settingManager.hasPIN() ||
        (settingManager.hasPIN() && settingManager.isVerified())) {
      Profile profile = profileManager.getProfile(pushVerification.getPush().getSn());

      if (null != profile && (pushVerification.useFido() ||
          profile.getVerificationState() == 1 ||
          (profile.getVerificationState() == 0 && settingManager.isEnableFingerPrint()))) {
        confirmButton.setImageDrawable(getDrawable(R.drawable.a));
      }
    }
  }

  /**
   * Used after another pending push has replaced the current one: starts the new verification and
   * records it through prepareRecord.
   */
  private void restartVerification() {
    pushVerification.start(this);
    prepareRecord();
  }

  /**
   * FIDO pushes call fidoConfirm with the current profile and location, but only when no UAF check
   * is running and the screen is resumed. Other pushes get a new BiometricControl with this
   * activity as holder, so the Biometric callbacks below receive the result. If fingerprint cannot
   * be used or a UAF check is running, a toast appears and the push is cancelled.
   */
  private void runBiometric() {
    if (pushVerification.useFido()) {
      if (!pushVerification.isUafVerifying() && resumed) {
        pushVerification.fidoConfirm(activity, profile, geofencing.bean.getLocation())
            .log(null, this.getClass());
      }
    } else {
      biometricControl = new BiometricControl(this);
      biometricControl.setBiometricControlHolder(this);

      if (biometricControl.canUseFingerprint() && !pushVerification.isUafVerifying()) {
        String title = pushVerification.getTitle(this);
        String description = pushVerification.getLocalize(this);
        biometricControl.setEnable(true);

        // API 28 and newer use the prompt form of show. Older releases use the legacy form, passed
        // a callback that re-enables the buttons.
        if (Build.VERSION.SDK_INT >= 28) {
          biometricControl.show(this, title, description);
        } else {
          biometricControl.show(title, description, true, () -> setButtonsEnabled(true));
        }
      } else {
        Toast.makeText(activity, "biometric error", Toast.LENGTH_SHORT).show();

        pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", this.getClass());
        cancelNotification();
      }
    }
  }

  /**
   * Builds the PIN dialog from layout n. Input is trimmed, and an empty entry or one under four
   * characters counts as wrong without calling verifyPIN; for example "123" fails at once. A
   * correct PIN moves on to prepareVerification, and the negative button cancels the push.
   */
  private void showPinDialog() {
    verifyStarted = true;

    if (pushVerification == null) {
      startMainActivity();
    }

    LayoutInflater mInflater = LayoutInflater.from(this);
    final View authView = mInflater.inflate(R.layout.n, null);
    final EditText pinInput = authView.findViewById(R.id.x);
    // Kept in a field so onPinFailed can show it again and timeout can dismiss it.
    pinDialog = commonUi.createEditDialog(R.string.B2,
        authView,
        ((dialog, which) -> {

          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              String pinCode = pinInput.getText().toString().trim();

              if (pinCode.equals("")) {
                onPinFailed();
                return;
              }

              if (pinCode.length() < 4) {
                onPinFailed();
                return;
              }

              if (settingManager.verifyPIN(pinCode)) {
                prepareVerification();
              } else {
                onPinFailed();
              }

              break;

            case DialogInterface.BUTTON_NEGATIVE:
              pushVerification.cancel(geofencing.bean.getLocation())
                  .log("cancel", PushSIActivity.class);
              cancelNotification();
              break;
          }
        }));

    pinDialog.show();
  }

  /**
   * Clears every notification this app has posted, not only the one for this push.
   */
  final void cancelNotification() {
    NotificationManager nManager = getSystemService(NotificationManager.class);
    nManager.cancelAll();
  }

  /**
   * Runs the same record, time and profile checks as prepareVerification but does not set the
   * confirm button image. Its history download also calls updateRecordStatus when the data
   * arrives.
   */
  private void prepareRecord() {
    if (UmengHelper.getInstance().getProfiles() == null) {
      UmengHelper.getInstance().updatePushIdToAllPushGateways(profileManager.getProfileList());
    }

    recordManager = RecordManager.getInstance();
    recordManager.initPreferences(PushSIActivity.this);
    PushData data = pushVerification.getPush();
    PushData lastRecord = recordManager.getRecord(data);

    // The push is handled when it has no record yet or its record timed out. Any other existing
    // status leads to the D3 dialog, which resets the verification and finishes.
    if (lastRecord == null || lastRecord.getStatus().equals("timeout")) {
      recordManager.addRecord(data);
      PushData tmp = recordManager.getLastRecord();

      if (tmp != null) {
        // When the last record carries a pgId different from this push's, that record's timeout
        // history is fetched in the background and saved on arrival.
        if (tmp.getPgId() != null
            && !tmp.getPgId().equals(data.getPgId())) {
          pushManager.downloadTimeoutHistory(tmp,
              profileManager.getProfileList(),
              new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject jsonObject) {
                  recordManager.saveHistory(jsonObject);
                  updateRecordStatus();
                }
              }
          );
        }
      }

      // A push flagged with a wrong time stops here with the time dialog, before any profile
      // lookup.
      if (pushVerification.getPush().isTimeWrong()) {
        showTimeWrongDialog();
        return;
      }

      // The profile is kept in the field because confirmPush and the biometric success callbacks
      // read its push key.
      profile = profileManager.getProfile(data.getSn());

      if (profile == null) {
        handleMissingProfile(data);
        return;
      }

      // The push's URL is saved as the profile's pgUrl, which checkPushStatus later uses as its
      // request address.
      profile.setPgUrl(data.getUrl());
      profileManager.updateProfile(profile)
          .log(profile.getShortSn(), this.getClass());

      // When push is off but isSandEnablePush is set, push is switched on and the profile is saved
      // a second time.
      if (!profile.isEnablePush() && profile.isSandEnablePush()) {
        profile.setEnablePush(true);
        profileManager.updateProfile(profile)
            .log(profile.getShortSn(), this.getClass());
      }
    } else {
      // Both buttons are hidden but left enabled. The D3 dialog then resets the verification and
      // finishes.
      confirmButton.setVisibility(View.INVISIBLE);
      confirmButton.setEnabled(true);
      cancelButton.setVisibility(View.INVISIBLE);
      cancelButton.setEnabled(true);
      commonUi.showAlertDialog(R.string.D3,
          (dialog, which) -> {
            pushVerification.reset();
            dialog.dismiss();
            finishIfNotChecking();
          });
    }
  }

  /**
   * Records the incoming push unless it already has a record whose status is not "timeout". It
   * fetches timeout history when the last record's pgId differs from this push's, then checks the
   * time flag, the profile and the push flags. It ends by choosing the confirm button image the
   * same way show does; a missing profile goes to handleMissingProfile instead.
   */
  private void prepareVerification() {
    if (UmengHelper.getInstance().getProfiles() == null) {
      UmengHelper.getInstance().updatePushIdToAllPushGateways(profileManager.getProfileList());
    }

    int profileSize = profileManager.getProfileListSize();
    AppLogger.getInstance()
        .log(LogCategory.PUSH, 1, String.format("Profile Size: %d", profileSize));

    recordManager = RecordManager.getInstance();
    recordManager.initPreferences(PushSIActivity.this);
    PushData data = pushVerification.getPush();
    PushData lastRecord = recordManager.getRecord(data);

    if (lastRecord == null || lastRecord.getStatus().equals("timeout")) {
      recordManager.addRecord(data);
      PushData tmp = recordManager.getLastRecord();

      if (tmp != null) {
        if (tmp.getPgId() != null
            && !tmp.getPgId().equals(data.getPgId())) {
          pushManager.downloadTimeoutHistory(tmp,
              profileManager.getProfileList(),
              new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject jsonObject) {
                  recordManager.saveHistory(jsonObject);
                }
              }
          );
        }
      }

      if (pushVerification.getPush().isTimeWrong()) {
        showTimeWrongDialog();
        return;
      }

      profile = profileManager.getProfile(data.getSn());

      if (profile == null) {
        handleMissingProfile(data);
        return;
      }

      profile.setPgUrl(data.getUrl());
      profileManager.updateProfile(profile)
          .log(profile.getShortSn(), this.getClass());

      if (!profile.isEnablePush() && profile.isSandEnablePush()) {
        profile.setEnablePush(true);
        profileManager.updateProfile(profile)
            .log(profile.getShortSn(), this.getClass());
      }

      // Same image rule as in show: no PIN set, or a PIN already verified.
      if (!settingManager.hasPIN() ||
          (settingManager.hasPIN() && settingManager.isVerified())) {
        Profile profile = profileManager.getProfile(pushVerification.getPush().getSn());

        if (null != profile && (pushVerification.useFido() ||
            profile.getVerificationState() == 1 ||
            (profile.getVerificationState() == 0 && settingManager.isEnableFingerPrint()))) {
          confirmButton.setImageDrawable(getDrawable(R.drawable.a));
        }
      }
    } else {
      confirmButton.setVisibility(View.INVISIBLE);
      confirmButton.setEnabled(true);
      cancelButton.setVisibility(View.INVISIBLE);
      cancelButton.setEnabled(true);
      commonUi.showAlertDialog(R.string.D3,
          (dialog, which) -> {
            pushVerification.reset();
            dialog.dismiss();
            finishIfNotChecking();
          });
    }
  }

  /**
   * Local fingerprint gate for profiles with verify protection in state 1. Success on either API
   * path calls confirmPush(true), which confirms at once. Errors, failures and locks each go
   * through onFingerprintAttemptFailed, so the third one presses Cancel. A device without usable
   * biometrics gets a dialog that can open the security settings.
   */
  private void verifyBiometric() {
    biometricControl = new BiometricControl(this);

    if (biometricControl.canUseFingerprint()) {
      biometricControl.setBiometricControlHolder(new BiometricControlHolder() {
        @Override
        public void BiometricOnAuthenticationError(int errorCode, CharSequence errString) {
          onFingerprintAttemptFailed();
          Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void BiometricOnAuthenticationHelp(int helpCode, CharSequence helpString) {
        }

        @Override
        public void BiometricOnAuthenticationFailed(String errString) {
          commonUi.showAlertDialog(getString(R.string.M3),
              (dialog, which) -> onFailDismissed(dialog, which));
        }

        private void onFailDismissed(DialogInterface dialog, int which) {
          onFingerprintAttemptFailed();
        }

        @Override
        public void BiometricLock(int errorCode, CharSequence errString) {
          commonUi.showAlertDialog(getString(R.string.M3),
              (dialog, which) -> onLockDismissed(dialog, which));
        }

        private void onLockDismissed(DialogInterface dialog, int which) {
          onFingerprintAttemptFailed();
        }

        @Override
        public void BiometricOnAuthenticationSucceeded(FingerprintManager
            .AuthenticationResult result) {
          confirmPush(true);
        }

        @Override
        public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          confirmPush(true);
        }
      });

      String title = getString(R.string.s1);
      String message = getString(R.string.f1);

      if (Build.VERSION.SDK_INT >= 28) {
        biometricControl.show(this, title, message);
      } else {
        biometricControl.show(title, message, true, null);
      }

      biometricControl.setEnable(true);
    } else {
      commonUi.showAlertDialogWithPositive(R.string.s1, R.string.o2, R.string.w1,
          (dialog, which) ->
              startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)), true);
    }
  }

  /**
   * Progress tick from the verification. If the screen is in front and nothing has started yet,
   * the same choice as in startVerification is made once. verifyStarted is set only when no
   * exception escapes, so a failing fingerprint check is tried again on the next tick.
   */
  @Override
  public void update(long time) {
    progressView.setProgress(time);
    if (resumed && !verifyStarted) {
      try {
        if (settingManager.isEnableFingerPrint()) {
          settingManager.verifyFingerPrint();
          prepareVerification();
        } else if (settingManager.hasPIN()
            && !settingManager.isVerified()) {
          showPinDialog();
        } else {
          prepareVerification();
        }

        verifyStarted = true;
      } catch (UnsupportedEncodingException e) {
        AppLogger.getInstance().logException(LogCategory.PUSH, e);
      }
    }
  }

  /**
   * Shows the final status on the progress view. For non-FIDO pushes with fingerprint enabled, it
   * also disables any existing biometric control; exceptions are only logged.
   */
  private void showCheckStatus(String status) {
    progressView.showCheck(status);

    try {

      if (!pushVerification.useFido() && settingManager.isEnableFingerPrint()) {

        if (biometricControl != null) {
          biometricControl.setEnable(false);
        }
      }
    } catch (Exception e) {
      AppLogger.getInstance().logException(LogCategory.PUSH, e);
    }
  }

  /**
   * Stops a running fingerprint listener, then posts the dialog through titleView so it runs after
   * the current UI work.
   */
  private void handleMissingProfile(PushData data) {

    if (!pushVerification.useFido() && settingManager.isEnableFingerPrint()) {

      if (biometricControl != null) {
        biometricControl.stopFingerprint();
      }
    }

    titleView.post(() -> showDuplicateAccountDialogOnUi(data));
  }

  /**
   * Brings the UI and record in line with the current push. If no profile matches its serial, the
   * push is marked "cancel" with the current time in milliseconds, saved and removed, the
   * verification is reset and notifications are cleared. If a profile exists, the buttons are
   * enabled. In both cases progress is reset, and the record is updated when a record manager
   * exists.
   */
  private void updateRecordStatus() {
    PushData data = null;

    if (pushVerification != null) {
      data = pushVerification.getPush();
      Profile profile = profileManager.getProfile(data.getSn());

      if (profile == null) {
        runOnUiThread(this::setReplyingUi);

        data.setStatus("cancel");
        data.setCheckTime(new Date().getTime());
        saveRecordAndRemovePush(data);
        PushData finalData = data;
        showCheckStatus(finalData.getStatus());

        if (pushVerification != null) {
          pushVerification.reset();
        }

        cancelNotification();
      } else {
        runOnUiThread(this::enableButtons);
      }

      runOnUiThread(this::resetProgress);
    }

    if (recordManager != null && data != null) {
      recordManager.updateRecord(data).log(data.getPgId(), this.getClass());
    }
  }

  /**
   * Stops and drops the biometric control and closes any open CommonUI dialog before showing the
   * time error. Its button cancels the push and clears notifications.
   */
  private void showTimeWrongDialog() {
    if (biometricControl != null) {
      biometricControl.stopFingerprint();
      biometricControl = null;
    }

    if (commonUi != null) {

      if (commonUi.getDialog() != null) {
        commonUi.getDialog().dismiss();
      }

      commonUi.showAlertDialog(getString(R.string.t0), getString(R.string.D0),
          (dialog, which) -> {
            pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
            cancelNotification();
          },
          false);
    }
  }

  private void saveRecordAndRemovePush(PushData data) {
    // Until the PIN is verified the push is only updated, not recorded
    if (settingManager.hasPIN() && !settingManager.isVerified()) {
      pushManager.updatePush(data);
      return;
    }

    // The logged id falls back to the QR id for pushes without a pgId.
    String id = data.getPgId() == null ? data.getQrId() : data.getPgId();

    // Only other methods set recordManager, so the singleton is fetched here if it is still null.
    if (recordManager == null) {
      recordManager = RecordManager.getInstance();
    }

    recordManager.updateRecord(data).log(id, this.getClass());
    pushManager.removePush(data);
  }

  /**
   * Adds the push as a record right away. onCreate calls this only when the app is already
   * verified.
   */
  private void recordPush() {
    recordManager = RecordManager.getInstance();
    recordManager.initPreferences(PushSIActivity.this);
    PushData data = pushVerification.getPush();
    recordManager.addRecord(data);
  }

  /**
   * Counts failed biometric or code attempts. enableButtons and a passing geofence check reset it
   * to 0.
   */
  private int failedAttempts = 0;

  /**
   * With pinAttemptsLeft at 2: the first wrong PIN shows 2 and drops it to 1 when dismissed, the
   * second shows 1 and drops it to 0, and the third cancels the push and clears notifications.
   */
  private void onPinFailed() {
    if (pinAttemptsLeft == 0) {
      pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", this.getClass());
      cancelNotification();
    } else {
      String message = getResources().getString(R.string.N3,
          pinAttemptsLeft);

      commonUi.showAlertDialog(message,
          (dialog, which) -> {
            pinAttemptsLeft -= 1;
            pinDialog.show();
          });
    }
  }

  /**
   * Sets the shared state to TIMEOUT under the lock the geofence and permission callbacks use, so
   * their later results are ignored. The PIN dialog is closed and the verification reset. The V2
   * dialog's button sets the state back to NORMAL and finishes.
   */
  @Override
  public void timeout(PushData data) {
    synchronized (PushVerification.class) {
      PushVerification.state = PushVerification.STATE.TIMEOUT;

      if (settingManager.hasPIN() && pinDialog != null) {
        pinDialog.dismiss();
      }

      pushVerification.reset();

      try {
        commonUi.showAlertDialog(R.string.V2,
            (dialog, which) -> {
              //push時間過期後 關閉確認後重置push驗證狀態
              PushVerification.state = PushVerification.STATE.NORMAL;
              finishSafely();
              dialog.dismiss();
            });
      } catch (Exception e) {
        AppLogger.getInstance().logException(LogCategory.PUSH, e);
      }
    }
  }

  /**
   * Serials shorter than 10 characters are returned unchanged; longer ones keep their first and
   * last five characters. For example, "ABCDEFGHIJKL" becomes "ABCDE-HIJKL", and "0123456789"
   * becomes "01234-56789".
   */
  public String maskSn(String sn) {

    if (sn.length() < 10) {
      return sn;
    }

    String start = sn.substring(0, 5);
    String end = sn.substring(sn.length() - 5);

    return start + "-" + end;
  }

  /**
   * The third failure presses Cancel through callOnClick, which disables the buttons, clears
   * notifications and cancels the push.
   */
  private void onFingerprintAttemptFailed() {
    failedAttempts++;

    if (failedAttempts >= 3) {
      cancelButton.callOnClick();
    }
  }

  /**
   * Disabled buttons fade to half alpha and the loading indicator shows. Enabling restores full
   * alpha and hides the indicator.
   */
  final void setButtonsEnabled(boolean pass) {
    confirmButton.setEnabled(pass);
    cancelButton.setEnabled(pass);

    if (pass) {
      confirmButton.setAlpha(1.0f);
      cancelButton.setAlpha(1.0f);
    } else {
      confirmButton.setAlpha(0.5f);
      cancelButton.setAlpha(0.5f);
    }

    progressView.showLoading(!pass);
  }

  /**
   * With true, the push is confirmed at once with the profile's push key and current location.
   * With false, FIDO or fingerprint users go through scheduleBiometric first, and everyone else
   * confirms directly.
   */
  private void confirmPush(boolean biometricVerified) {
    if (biometricVerified) {
      pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation())
          .log("confirm", this.getClass());
    } else {

      if (pushVerification.useFido() || settingManager.isEnableFingerPrint()) {
        scheduleBiometric();
      } else {
        pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation())
            .log("confirm",
                PushSIActivity.this.getClass());
      }
    }
  }

  /**
   * runBiometric runs one second later on the current thread's looper.
   */
  final void scheduleBiometric() {
    AppLogger.getInstance().log(LogCategory.BIOMETRICE, 1,
        "[PushSIActivity] useBiometric");

    new Handler().postDelayed(
        this::runBiometric,
        1000);
  }

  /**
   * Both buttons are disabled and notifications cleared before the choice is handled, so repeat
   * taps have no effect until something re-enables them. The confirm path depends on the push's
   * profile. A FIDO token goes to confirmPush(false), verify protection 1 with state 1 to
   * verifyBiometric, and protection 1 with state 2 to the verification-code check. Anything else
   * goes to confirmPush(false).
   */
  @Override
  public void onClick(View v) {

    if (v.getId() == R.id.m || v.getId() == R.id.h) {
      setButtonsEnabled(false);
      cancelNotification();
    }

    if (v.getId() == R.id.m) {
      AppLogger.getInstance().log(LogCategory.PUSH, 1,
          "Click confirm push notification.");
      ProfileManager mProfileManager = ProfileManager.getInstance();
      Profile selectedProfile = mProfileManager.getProfile(
          pushVerification.getPush().getSn());

      if (selectedProfile.isFidoToken() && SettingManager.getInstance().isEnableFingerPrint()) {
        confirmPush(false);
      } else if (selectedProfile.isFidoToken()) {
        confirmPush(false);
      } else if (selectedProfile.getEnableVerifyProtection() == 1 &&
          selectedProfile.getVerificationState() == 1) {
        verifyBiometric();
      } else if (selectedProfile.getEnableVerifyProtection() == 1 &&
          selectedProfile.getVerificationState() == 2) {
        String title = getString(R.string.Q);
        String subTitle = getString(R.string.G);
        String verifyCode = getString(R.string.G3);
        // The entered code must equal the profile's stored verification code, and a match confirms
        // without further prompts. A mismatch re-enables the buttons and counts a failed attempt
        // when its dialog closes.
        commonUi.checkProtection("", title, subTitle, verifyCode,
            new CheckVerificationCallback() {
              @Override
              public void onSuccess(String verificationCode) {

                if (selectedProfile == null
                    || selectedProfile.getVerificationCode().equals(verificationCode)) {
                  confirmPush(true);
                } else {
                  setButtonsEnabled(true);
                  commonUi.showAlertDialog(getString(R.string.M3),
                      (dialog, which) -> onMismatchDismissed(dialog, which));
                }
              }

              private void onMismatchDismissed(DialogInterface dialog, int which) {
                onFingerprintAttemptFailed();
              }

              @Override
              public void onFailed(int code, String msg) {
                setButtonsEnabled(true);

                // Code 0 only re-enables the buttons: no dialog and no counted attempt.
                if (code != 0) {
                  AppLogger.getInstance().log(LogCategory.PUSH,
                      1, String.format("%s(%d)", msg, code));
                  commonUi.showAlertDialog(msg,
                      (dialog, which) -> onFailDismissed(dialog, which));
                }
              }

              private void onFailDismissed(DialogInterface dialog, int which) {
                onFingerprintAttemptFailed();
              }
            });
      } else {
        confirmPush(false);
      }
    } else if (v.getId() == R.id.h) {
      AppLogger.getInstance().log(LogCategory.PUSH, 1,
          "Click cancel push notification.");
      // The refusal is sent with whatever location geofencing currently holds.
      pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", this.getClass());
    }
  }

  /**
   * Closes the dialog CommonUI is tracking so it does not outlive this window. commonUi is cleared
   * only when such a dialog existed.
   */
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
   * Callback that ends the verification. The push manager is cleaned, the UAF flag cleared and the
   * verification dropped, so onBackPressed, onPause and onResume treat the push as finished.
   */
  @Override
  public void reset() {
    pushManager.clean();
    pushVerification.setUafVerifying(false);
    pushVerification = null;
    cancelNotification();
  }

  /**
   * Step run once the geofence check passes. checkGeofence runs it directly when the push has no
   * geofence.
   */
  interface PostAction {

    void execute();
  }

  /**
   * Below API 28 the legacy fingerprint listener is stopped and disabled while paused. Once the
   * verification is gone, the verified flag is cleared unless isInApp is set, so startVerification
   * asks for the PIN again next time.
   */
  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;

    if (Build.VERSION.SDK_INT < 28 && settingManager.isEnableFingerPrint()) {

      if (biometricControl != null) {
        biometricControl.stopFingerprint();
        biometricControl.setEnable(false);
      }
    }

    if (pushVerification == null && settingManager.isVerified() && !settingManager.isInApp()) {
      settingManager.setVerified(false);
    }
  }

  /**
   * With no verification pending, because none was generated or it was reset, the screen hands
   * over to MainActivity.
   */
  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;

    if (pushVerification == null) {
      startMainActivity();
    }
  }

  /**
   * Error codes -1 and 5 are only logged. Other codes on API 28 and newer show the message and
   * cancel the push; older releases only log them.
   */
  @Override
  public void BiometricOnAuthenticationError(int errorCode, CharSequence errString) {
    AppLogger.getInstance().log(LogCategory.BIOMETRICE, 2,
        String.format("[PushSIActivity.BiometricOnAuthenticationError] [%d] %s",
            errorCode, errString));

    if (errorCode != -1 && errorCode != 5) {

      if (Build.VERSION.SDK_INT >= 28) {
        Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
        pushVerification.cancel(geofencing.bean.getLocation()).log("Bio cancel", this.getClass());
        cancelNotification();
      }
    }
  }

  /**
   * Help hints from the sensor are logged and shown as a toast; the prompt stays open.
   */
  @Override
  public void BiometricOnAuthenticationHelp(int helpCode, CharSequence helpString) {
    AppLogger.getInstance().log(LogCategory.BIOMETRICE, 2,
        String.format("[PushSIActivity.BiometricOnAuthenticationHelp] [%d] %s",
            helpCode, helpString));
    Toast.makeText(activity, helpString, Toast.LENGTH_SHORT).show();
  }

  /**
   * Legacy fingerprint success: stops listening, confirms with the profile's push key and current
   * location, and clears notifications.
   */
  @Override
  public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    biometricControl.stopFingerprint();
    pushVerification.confirm(profile.getPushKey(),
        geofencing.bean.getLocation()).log("confirm", this.getClass());
    cancelNotification();
  }

  /**
   * Same steps as the legacy success callback, for results from BiometricPrompt.
   */
  @Override
  public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    biometricControl.stopFingerprint();
    pushVerification.confirm(profile.getPushKey(),
        geofencing.bean.getLocation()).log("confirm", this.getClass());
    cancelNotification();
  }

  /**
   * Logs at level 1 under the given category. It is used for geofencing, push and biometric
   * messages as well as permissions.
   */
  public void logPermission(LogCategory category, String message) {
    AppLogger.getInstance().log(category, 1, message);
  }

  /**
   * A rejected scan is only logged and shown as a toast. It does not count toward failedAttempts
   * on this path.
   */
  @Override
  public void BiometricOnAuthenticationFailed(String errString) {
    AppLogger.getInstance().log(LogCategory.BIOMETRICE, 2,
        String.format("[PushSIActivity.BiometricOnAuthenticationFailed] %s", errString));
    Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
  }

  /**
   * Hides and disables both buttons while the verification is busy.
   */
  @Override
  public void disableView() {
    confirmButton.setVisibility(View.INVISIBLE);
    confirmButton.setEnabled(false);
    cancelButton.setVisibility(View.INVISIBLE);
    cancelButton.setEnabled(false);
  }

  /**
   * Cancels the push with the current location and clears notifications.
   */
  @Override
  public void fidoCancel() {
    pushVerification.cancel(geofencing.bean.getLocation()).log("fido cancel", this.getClass());
    cancelNotification();
  }

  /**
   * Moves the FIDO error to the UI thread, since showFidoError opens a dialog.
   */
  @Override
  public void fidoFailed(final FidoError error, String args) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showFidoError(error, args);
      }
    });
  }

  /**
   * Back does nothing while a verification is pending, so the push has to be answered or time out.
   */
  @Override
  public void onBackPressed() {

    if (pushVerification == null) {
      super.onBackPressed();
    }
  }

  /**
   * Switches to the UI thread before scheduling the one-second delayed finish.
   */
  public void finishSafely() {

    runOnUiThread(this::finishDelayed);
  }

  /**
   * Only request code 101 is handled. A grant while the state is NORMAL restarts checkGeofence
   * with pendingAction, which walks the permission chain again; a grant after a timeout is only
   * logged. A denial rejects through the stored response while NORMAL, then always shows f2,
   * clears checkingPush and finishes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case 101:

        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          synchronized (PushVerification.class) {
            // push驗證中
            if (PushVerification.state == PushVerification.STATE.NORMAL) {
              logPermission(LogCategory.PERMISSION,
                  "onRequestPermissionsResult: granted");
              checkGeofence(pendingAction);
            } else {
              logPermission(LogCategory.PERMISSION,
                  "onRequestPermissionsResult: granted - Timeout");
            }
          }
        } else {
          synchronized (PushVerification.class) {
            // push驗證中
            if (PushVerification.state == PushVerification.STATE.NORMAL) {
              seltagPermissionResponse.onReject();
            } else {
              logPermission(LogCategory.PERMISSION,
                  "onRequestPermissionsResult: denied - PushVerification.state is Timeout");
            }
          }
          logPermission(LogCategory.PERMISSION,
              "onRequestPermissionsResult: denied");
          Toast.makeText(activity, getString(R.string.f2), Toast.LENGTH_LONG).show();
          checkingPush = false;
          finishIfNotChecking();
        }

        break;
    }
  }

  /**
   * Finishes unless a geofence or permission failure is still waiting on its dialog.
   */
  final void finishIfNotChecking() {
    if (checkingPush) {
      return;
    }
    finishSafely();
  }

  /**
   * The push is cancelled before the FIDO error dialog appears. The listener passed to
   * showFidoError uploads the app logs through LogUploader.
   */
  private void showFidoError(FidoError error, String args) {
    String title = error.toErrorInfo().getTitle(PushSIActivity.this, true);
    String message = error.toErrorInfo().getMessage(PushSIActivity.this, args);
    fidoCancel();
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        new LogUploader(PushSIActivity.this).upload();
      }
    };

    commonUi.showFidoError(title, message, cancelListener, null, null);
  }

  /**
   * Both buttons share this activity as click listener, and onClick tells them apart by view id.
   */
  private void bindViews() {

    progressView = findViewById(R.id.Z);
    confirmButton = findViewById(R.id.m);
    cancelButton = findViewById(R.id.h);
    titleView = findViewById(R.id.E0);

    confirmButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
  }

  /**
   * A push without a geofence runs postAction right away. Otherwise the GPS and location
   * permission chain runs first, then geofencing.checkRange. Inside the range, postAction runs;
   * outside it, or on a location error or missing permission, the push is cancelled. Every result
   * callback checks the shared state under the PushVerification.class lock, so nothing acts after
   * timeout.
   */
  private void checkGeofence(PostAction postAction) {
    pendingAction = postAction;
    ArrayList<GeofencingGsonFormat.GeoFence> geofence = pushVerification.getPush().getGeoFence();

    if (geofence != null) {
      logPermission(LogCategory.GEOFENCING, "getLocation: geoFences != null");
      checkGpsPermission(new GeofencingPermissionResponse() {
        @Override
        public void onSuccess() {
          logPermission(LogCategory.GEOFENCING,
              "getLocation: GPS_Permission - onSuccess");
          geofencing.checkRange(geofence, new GeofencingLocationUpdater() {
            @Override
            public void onFail(int errorCode) {
              runOnUiThread(() -> {
                synchronized (PushVerification.class) {
                  // push驗證中
                  if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    logPermission(LogCategory.GEOFENCING,
                        "getLocation: checkRange - onFail");
                    // Keeps the screen open until the user closes the d2 dialog below.
                    checkingPush = true;

                    if (pushVerification != null) {
                      // Both coordinates take the GET_ERROR value and the location provider is
                      // named "fail", so the cancel reports the error state in place of a
                      // position. The logged text reads "(" + state + ")" + d2 + "(" + errorCode +
                      // ")".
                      int state = Geofencing.cancelState.GET_ERROR.getValue();

                      pushVerification.setLoaction(state, state);
                      Location location = new Location("fail");
                      location.setLatitude(state);
                      location.setLongitude(state);
                      geofencing.bean.setLocation(location);
                      String result = "(" + state + ")" +
                          PushSIActivity.this.getString(R.string.d2)
                          + "(" + errorCode + ")";

                      pushVerification.cancel(geofencing.bean.getLocation()).log(result,
                          this.getClass());
                      cancelNotification();
                    }

                    commonUi.showAlertDialog(getString(R.string.d2) +
                                "(" + errorCode + ")",
                        (dialog, which) -> {
                          onGpsDialogDismissed(dialog, which);
                        });
                  } else {
                    logPermission(LogCategory.PUSH,
                        "getLocation: onFail - PushVerification.state is Timeout");
                  }
                }
              });
            }

            private void onGpsDialogDismissed(DialogInterface dialog, int which) {
              dialog.dismiss();
              checkingPush = false;
              finishIfNotChecking();
            }

            // While the location loads, the spinner shows and the buttons are hidden and disabled.
            // onVerifySuccess brings them back.
            @Override
            public void onLoading(Boolean loading) {
              runOnUiThread(() -> {
                progressView.showLoading(loading);

                if (loading) {
                  confirmButton.setVisibility(View.INVISIBLE);
                  confirmButton.setEnabled(false);
                  cancelButton.setVisibility(View.INVISIBLE);
                  cancelButton.setEnabled(false);
                }
              });
            }

            // Inside the range: the failure counter is reset, the buttons are shown, and the found
            // location and mark name go to the verification. Then the stored step runs.
            @Override
            public void onVerifySuccess(Location location) {
              runOnUiThread(() -> {
                synchronized (PushVerification.class) {
                  // push驗證中
                  if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    logPermission(LogCategory.GEOFENCING,
                        "getLocation: checkRange - onVerifySuccess");
                    failedAttempts = 0;
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.setEnabled(true);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);

                    if (pushVerification != null) {
                      pushVerification
                          .setLoaction(geofencing.bean.getLocation().getLatitude(),
                              geofencing.bean.getLocation().getLongitude());
                      pushVerification.setMarkName(geofencing.bean.getMarkName());
                    }

                    postAction.execute();
                  } else {
                    logPermission(LogCategory.PUSH,
                        "getLocation: onVerifySuccess - PushVerification.state is Timeout");
                  }
                }
              });
            }

            // Outside the range: the real coordinates are sent with the cancel and e2 is shown.
            // checkingPush holds the screen until the dialog is closed.
            @Override
            public void onVerifyFail(Location location) {
              runOnUiThread(() -> {
                synchronized (PushVerification.class) {
                  // push驗證中
                  if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    logPermission(LogCategory.GEOFENCING,
                        "getLocation: checkRange - onVerifyFail");
                    checkingPush = true;

                    if (pushVerification != null) {
                      pushVerification.setLoaction(geofencing.bean.getLocation().getLatitude(),
                          geofencing.bean.getLocation().getLongitude());
                      String result = getString(R.string.e2);
                      pushVerification.cancel(geofencing.bean.getLocation()).log(result,
                          this.getClass());
                      cancelNotification();
                    }

                    commonUi.showAlertDialog(getString(R.string.e2),
                        (dialog, which) -> {
                          onVerifyDialogDismissed(dialog, which);
                        });
                  } else {
                    logPermission(LogCategory.PUSH,
                        "getLocation: onVerifyFail - PushVerification.state is Timeout");
                  }
                }
              });
            }

            private void onVerifyDialogDismissed(DialogInterface dialog, int which) {
              checkingPush = false;
              dialog.dismiss();
              finishIfNotChecking();
            }
          });
        }

        // Missing permission: the push is cancelled with the NO_PERMISSION value as both
        // coordinates and "permission" as provider. No dialog here; the callers show one and clear
        // checkingPush.
        @Override
        public void onReject() {
          synchronized (PushVerification.class) {
            // push驗證中
            if (PushVerification.state == PushVerification.STATE.NORMAL) {
              logPermission(LogCategory.GEOFENCING,
                  "getLocation: checkRange - onReject");
              checkingPush = true;

              if (pushVerification != null) {
                int state = Geofencing.cancelState.NO_PERMISSION.getValue();

                pushVerification.setLoaction(state, state);
                Location location = new Location("permission");
                location.setLatitude(state);
                location.setLongitude(state);
                geofencing.bean.setLocation(location);
                String result = "(" + state + ")" +
                    getString(R.string.d2);

                pushVerification.cancel(geofencing.bean.getLocation()).log(result, this.getClass());
                cancelNotification();
              }
            } else {
              logPermission(LogCategory.PUSH,
                  "getLocation: onReject - PushVerification.state is Timeout");
            }
          }
        }
      });
    } else {
      logPermission(LogCategory.GEOFENCING,
          "getLocation: geoFences == null");
      postAction.execute();
    }
  }

  /**
   * Fetches the other pending push from the server named by the profile's pgUrl. It first stops
   * with an alert if there is no profile (a), no stored push ID (c0 with "-1"), no serial (c0 with
   * "-2") or no URL (j2). Each alert finishes the screen when closed.
   */
  private void checkPushStatus(PushData data) {
    final Profile profile = profileManager.getProfile(data.getSn());

    if (profile == null) {
      CommonUI commonUi = new CommonUI(activity);
      commonUi.showAlertDialog(getString(R.string.a),
          (dialog, which) -> {
            dialog.dismiss();
            finishIfNotChecking();
          });

      return;
    }

    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity);
    String pushId = shared.getString("PREF_PUSH_ID",
        null);

    if (pushId == null || pushId.length() == 0) {
      CommonUI commonUi = new CommonUI(activity);
      commonUi.showAlertDialog(getString(R.string.c0) + "-1",
          (dialog, which) -> {
            dialog.dismiss();
            finishIfNotChecking();
          });

      return;
    }

    if (data.getSn() == null) {
      CommonUI commonUi = new CommonUI(activity);
      commonUi.showAlertDialog(getString(R.string.c0) + "-2",
          (dialog, which) -> {
            dialog.dismiss();
            finishIfNotChecking();
          });

      return;
    }

    String url = profile.getPgUrl();

    if (url == null || url.length() == 0) {
      commonUi.showAlertDialog(R.string.j2,
          (dialog, which) -> {
            dialog.dismiss();
            finishIfNotChecking();
          });
      return;
    }

    // These emptiness checks only log; an empty serial or push ID still goes into the request.
    if (data.getSn() == null || data.getSn().isEmpty()) {
      AppLogger.getInstance()
          .log(LogCategory.PUSH, 2, "getOtherPush: sn is EMPTY.");
    }

    if (pushId.isEmpty()) {
      AppLogger.getInstance()
          .log(LogCategory.PUSH, 2, "getOtherPush: pushId is EMPTY.");
    }

    // Form-style body. For example, serial "A1" and push ID "p9" give
    // operation=get_unverified_push&sn=A1&pushId=p9, with values inserted as they are.
    String data2 = "operation="
        + "get_unverified_push"
        + "&sn="
        + data.getSn()
        + "&pushId="
        + pushId;

    SendDataTask task = new SendDataTask(url, data2);
    task.setResponseCodeName("code");
    task.setResponseMessageName("message");
    // 10000 is passed as the timeout, and hideLoading is the completion callback. The loading
    // indicator is turned on only after the post call returns.
    task.postWithHolder(
        10000,
        () -> hideLoading(),
        new SendDataTask.SuccessHolder() {
          @Override
          public void success(JSONObject response) {
            handleOtherPush(response);
          }
        },
        new SendDataTask.FailHolder() {
          @Override
          public void fail(int code, String msg) {
            showPushError(code, msg);
          }
        }
    );

    progressView.showLoading(true);
  }

  /**
   * Builds a manual PushData from pushTitle and pushContent and hands it to the push manager. It
   * then generates a fresh verification with this activity as updater and runs the geofence step
   * before restartVerification. A missing key shows I2 and finishes.
   */
  private void handleOtherPush(JSONObject response) {

    try {
      String title = response.getString("pushTitle");
      String content = response.getString("pushContent");
      PushData pushData = new PushData(title, content);
      pushData.setManual(true);
      pushData.log(this, "PushSIActivity");
      pushManager.catchPush(pushData);

      pushVerification = pushManager.generatePushVerification();
      pushVerification.setUpdater(PushSIActivity.this);
      updateRecordStatus();

      checkGeofence(PushSIActivity.this::restartVerification);
    } catch (JSONException e) {
      AppLogger.getInstance().logException(LogCategory.PUSH, e);
      commonUi.showAlertDialog(R.string.I2,
          (dialog, which) -> {
            dialog.dismiss();
            finishIfNotChecking();
          });
    }
  }

  /**
   * Returns the first listed push with the same account but a different serial, or null when none
   * matches.
   */
  private PushData findOtherPush(String acct, String sn) {
    for (PushData d : pushManager.getPushList()) {

      if (d.getAcct().equals(acct) && !d.getSn().equals(sn)) {
        return d;
      }
    }

    return null;
  }

  /**
   * Known codes map to localized texts. Any other code shows the raw message, for example code 500
   * with "busy" gives "Error:busy(500)". Closing the alert finishes the screen unless checkingPush
   * is set.
   */
  private void showPushError(int errorCode, String errorMsg) {
    String errorMessage = "Error:" + errorMsg + "(" + errorCode + ")";

    switch (errorCode) {
      case 66001:
        errorMessage = activity.getString(R.string.g2);
        break;
      case 66002:
        errorMessage = activity.getString(R.string.h2);
        break;
      case 66003:
        errorMessage = activity.getString(R.string.i2);
        break;
      case -4:
        errorMessage = activity.getString(R.string.o0);
        break;
      case 66303:
        errorMessage = activity.getString(R.string.x0);
        break;
    }

    CommonUI commonUi = new CommonUI(activity);
    commonUi.showAlertDialog(errorMessage,
        (dialog, which) -> {
          dialog.dismiss();
          finishIfNotChecking();
        });
  }
}
