/*
 * Hosts the main screen, where a bottom navigation bar swaps push, OTP, picture-in-picture OTP, QR
 * scan and settings fragments into one container under a toolbar with records, register and server
 * buttons. onResume first gates everything behind PIN or push verification. It then either runs a
 * QR flow from the launch URI through the static pushFirstGeneration helper, or registers the push
 * receiver, checks profiles, downloads timeout history, checks the device ID and refreshes
 * navigation. While firstPushFetch is true, unverified pushes are fetched from each distinct
 * gateway URL of the push-enabled profiles, with up to three attempts per URL. These requests are
 * tracked in a static task list that onPause and a delivered push cancel. Static fields such as
 * launchUri, qrCodeLaunch, firstPushFetch and inPip carry state across instances of this activity.
 */
package com.miterio.idexpert_c.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.log.AppLogger;
import app.log.PushEvent;
import app.otp.OtpDetailFragment;
import app.otp.OtpPipFragment;
import app.otp.PushVerifyFragment;
import app.otp.ScanFragment;
import app.otp.SettingsFragment;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.RecordManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.CommonUtils;
import com.miterio.idexpert_c.model.util.DigestUtils;
import com.miterio.idexpert_c.model.util.FragmentPage;
import com.miterio.idexpert_c.model.util.Geofencing.callback.GeofencingPermissionResponse;
import com.miterio.idexpert_c.model.util.HexUtils;
import com.miterio.idexpert_c.model.util.LocationManager.LocationManager;
import com.miterio.idexpert_c.model.util.PushVerify.PushFirstGeneration;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.miterio.idexpert_c.model.util.UpdateBottomNavigationIcon;
import com.miterio.idexpert_c.model.util.push.PushVerification;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationBarView.OnItemSelectedListener, UpdateBottomNavigationIcon {
    private SettingManager settingManager;
    private ProfileManager profileManager;
    private RecordManager recordManager;
    private PushManager pushManager;
    private SharedPreferences preferences;
    private CommonUI commonUI;

    /**
     * Created and registered by registerPushReceiver on each full onResume and unregistered in
     * onPause. If onResume returned early, the field still holds an already unregistered receiver,
     * so onPause catches IllegalArgumentException.
     */
    private BroadcastReceiver pushReceiver;
    /**
     * Stays null until requestGpsPermission stores it. checkLocationPermission and
     * onPermissionDenied call into it, so they rely on that call having happened first.
     */
    private GeofencingPermissionResponse permissionResponse;
    private static final int PERMISSION_REQUEST_CODE = 101;
    /**
     * Always this activity, stored so the anonymous listeners and callbacks can pass it on.
     */
    private Activity activity;
    /**
     * The reset warning dialog currently shown, if any. showResetWarning dismisses it before
     * showing a new one, so repeated resumes do not stack warnings.
     */
    private Dialog dialog;

    private Toolbar toolbar;
    private ImageView logoImage;
    private ConstraintLayout serverLayout;
    private ConstraintLayout actionLayout;
    private TextView profileNameText;
    private TextView headerText;
    private TextView fidoText;
    private ImageButton recordsButton;
    private ImageButton registerButton;

    private BottomNavigationView bottomNav;
    private PushVerifyFragment pushFragment;
    /**
     * Data of the intent that created the activity. onResume reads its data, redirectUrl and
     * queryParam query parameters when qrCodeLaunch is set.
     */
    public static Uri launchUri;
    /**
     * Set in onCreate when the launch URI is the shortcut value or contains "/verify". While it is
     * true, onResume runs the QR flow instead of the normal screen, and onDestroy kills the
     * process.
     */
    public static Boolean qrCodeLaunch = false;
    /**
     * Replaced by initPushFirstGeneration on every QR launch. It holds the encoded data, redirect
     * URL, query parameter and attempt count shared by onResume, processPushQrCode and the alert
     * callbacks.
     */
    public static PushFirstGeneration pushFirstGeneration;
    private final String prefPageKey = "page";
    /**
     * Starts true and is cleared by runAutoPushFetch, so refreshNavigation starts the automatic
     * fetch only while it is still true.
     */
    public static boolean firstPushFetch = true;
    /**
     * -1 means no page has been shown by this instance. refreshNavigation uses -1 to decide
     * whether to restore the page saved under prefPageKey.
     */
    private int currentPage = -1;
    /**
     * Set only in the download success callback, so a failed timeout history download is tried
     * again on the next onResume.
     */
    private boolean timeoutHistoryLoaded = false;
    /**
     * Counts logo taps. More than ten taps unlock the hidden action on the push or settings page.
     */
    private int secretTapCount = 0;
    /**
     * Shared by every instance. fetchUnverifiedPush adds each request, and scheduleRetry and
     * deliverPush remove them.
     */
    private static List pendingTasks = new ArrayList<>();
    /**
     * Set by cancelPendingTasks and cleared by runAutoPushFetch. retryFetch checks it, so a retry
     * already posted to the Handler does nothing after cancellation.
     */
    private static boolean tasksCancelled = false;

    /**
     * Cancels only tasks whose status is RUNNING and removes none from the list; tasks that are
     * pending or finished stay in pendingTasks.
     */
    public static void cancelPendingTasks() {
        tasksCancelled = true;

        Iterator it = MainActivity.pendingTasks.iterator();
        while(it.hasNext()) {
            SendDataTask task = (SendDataTask)it.next();
            if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
            }
        }
    }
    /**
     * Ignores repeated navigation clicks within one second.
     */
    private long lastNavigateTime = 0;
    private final int delayMillis = 5000;
    /**
     * Example: with lastNavigateTime 10000 and a tap at 10600, the difference 600 is under 1000,
     * so the tap is dropped and lastNavigateTime stays 10000. The window therefore runs from the
     * last accepted tap. A tap that gets past the throttle but is then blocked by a pending push
     * verification or a locked scanner still updates lastNavigateTime.
     */
    private void openActivityThrottled(Class<?> activityClass){
        long currentTime = System.currentTimeMillis();
        if (lastNavigateTime < currentTime && currentTime - lastNavigateTime < 1000) {
            return;
        }
        lastNavigateTime = currentTime;
        if (pushManager.generatePushVerification() != null) {
            return;
        }
        if(ScanFragment.inputLocked){
            return;
        }
        Intent intent = new Intent(this, activityClass);
        navigateLauncher.launch(intent);
    }
    /**
     * Used for RegisterActivity when there are no profiles. If the user comes back still without a
     * profile, the activity closes instead of looping back into registration on the next onResume.
     */
    private final ActivityResultLauncher<Intent> profileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (profileManager.getProfileList().isEmpty()) {
                        finish();
                    }
                }
            });

    /**
     * Any result from the scanner, success or cancel, ends this activity.
     */
    private final ActivityResultLauncher<Intent> scannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    finish();
                }
            });

    /**
     * Only launches the records, register and server list screens; their results are ignored.
     */
    private final ActivityResultLauncher<Intent> navigateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                }
            });

    /**
     * Finishes the activity unless PIN verification succeeded, so the content is never shown to an
     * unverified user.
     */
    private ActivityResultLauncher<Intent> verifyPinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (!settingManager.isVerified()) {
                        finish();
                    }
                }
            });

    /**
     * After push verification, clears the profile key and the verified flag before finishing, so
     * the next onResume with a PIN set requires verification again.
     */
    private ActivityResultLauncher<Intent> pushSiLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    IDExpertApplication.setProfileKey(null);
                    settingManager.setVerified(false);
                    finish();
                }
            });

    private void openPushVerification() {
        Intent intent = new Intent(this, PushSIActivity.class);
        pushSiLauncher.launch(intent);
    }

    /**
     * A count of 0 only dismisses the old dialog. A negative days value selects the message that
     * takes just the count, and otherwise the message takes the count and the remaining days.
     */
    private void showResetWarning(int checkcount, long days) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (checkcount != 0) {
            String message;
            if (days < 0) {
                message = getString(R.string.h0, checkcount);
            } else {
                message = getString(R.string.i0, checkcount, days);
            }
            dialog = commonUI.showAlertDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void openVerifyPin() {
        Intent intent = new Intent(this, VerifyPINActivity.class);
        verifyPinLauncher.launch(intent);
    }

    /**
     * Runs after the GPS check passes. If location permission is granted, onSuccess is reported.
     * Otherwise a dialog asks again through LocationManager, and no result is reported until the
     * permission callback arrives.
     */
    private void checkLocationPermission() {
        logPermission(AppLogger.LogCategory.PERMISSION, "Location_Permission");
        if (LocationManager.checkPermission_Location(MainActivity.this)) {
            logPermission(AppLogger.LogCategory.PERMISSION, "Location_Permission: Location permission granted");
            permissionResponse.onSuccess();
        } else {
            logPermission(AppLogger.LogCategory.PERMISSION, "Location_Permission: Location permission denied");
            commonUI.showAlertDialog(
                    R.string.n,
                    R.string.m,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logPermission(AppLogger.LogCategory.PERMISSION, "Location_Permission: Location permission denied - onclick");
                            LocationManager.getPermission_Location(activity);
                        }
                    }, false);
        }
    }

    /**
     * Picks the push tab icon from the selected profile's push flag. updateBottomNavigationIcon
     * compares against the same drawableFive icon.
     */
    private void setPushIcon(boolean isEnable) {
        if (isEnable) {
            bottomNav.getMenu().getItem(FragmentPage.PUSH.index)
                    .setIcon(R.drawable.drawableNine);
        } else {
            bottomNav.getMenu().getItem(FragmentPage.PUSH.index)
                    .setIcon(R.drawable.drawableFive);
        }
    }

    /**
     * onCreate sets showOnceAlert to true and the end of onResume sets it to false, so the
     * notification prompt can appear only on the first onResume after creation. It also needs
     * checkNotificationPermission, which defaults to true, and POST_NOTIFICATIONS to be denied.
     */
    private boolean shouldRequestNotificationPermission() {
        boolean isShowOnceAlert = preferences.getBoolean("showOnceAlert", false);
        boolean isCheckNotificationPermission = preferences.getBoolean("checkNotificationPermission", true);
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS");
        return isShowOnceAlert && isCheckNotificationPermission && hasPermission == PackageManager.PERMISSION_DENIED;
    }

    /**
     * For each profile whose stored device ID differs from the computed one, the first detection
     * sets a reset date ten days ahead. While that date is in the future, days holds the whole
     * days left. After it passes, the push key is overwritten and the reset date is set to -1.
     * Example: a reset date 442800 s ahead gives 442800 / 86400 = 5 days. days ends up reflecting
     * the last mismatching profile in list order, and checkcount is the number of mismatches.
     */
    private void checkDeviceMismatch(String computedId) {
        int checkcount = 0;
        List<Profile> profileList = profileManager.getProfileList();
        // Current time in seconds, the same unit used for the stored reset date.
        long current = Calendar.getInstance().getTime().getTime() / 1000;
        long days = -1;
        for (Profile profile : profileList) {
            boolean isEqual = profile.getDeviceId().equals(computedId);
            if (!isEqual) {
                if (profile.getResetDate() == 0) {
                    // 60*60*24*10 = 864000 seconds, which is ten days; the product fits in an int.
                    profile.setResetDate(current + (60 * 60 * 24 * 10));
                    profileManager.updateProfile(profile).log(profile.getShortSn() + ",DID is not the same", this.getClass());
                }
                if (profile.getResetDate() > current) {
                    long sec = profile.getResetDate() - current;
                    if (sec >= 0) {
                        long toint = sec / (60 * 60 * 24);
                        days = toint;
                    }
                    else {
                        days = -1;
                    }
                } else {
                    // Also sets the reset date to -1, so later checks take this branch again while
                    // the device ID still differs, and days stays -1.
                    profile.setPushKey("00000000000000000000000000000000");
                    profile.setResetDate(-1);
                    profileManager.updateProfile(profile).log(profile.getShortSn() + ",set pk all 0", getClass());
                    days = -1;
                }
                checkcount += 1;
            }
        }

        // Runs even with no mismatches, so a count of 0 still dismisses any earlier warning.
        showResetWarning(checkcount, days);
    }

    /**
     * Notification channels exist only from API 26. Creating a channel with an existing ID does
     * not add a second one.
     */
    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.L);
            String description = getString(R.string.K);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("IDExpert_Notification", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager;
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Takes the first 10 bytes of the digest of the Android ID, hex-encodes them into 20
     * characters, and keeps the last 10 characters, which are bytes 5 to 9. A base-16 checksum is
     * computed over the first 9 of those characters. The low nibble of byte 9, which is the
     * character left out of the sum, is replaced with the check digit. The result is the last 5
     * bytes as 10 uppercase hex characters. androidId must be non-null.
     */
    private String computeDeviceId(String androidId) {
        byte[] byteArray = new byte[10];
        byte[] sha1 = DigestUtils.SHA(androidId.getBytes(), 1);
        System.arraycopy(sha1, 0, byteArray, 0, byteArray.length);
        String targetHex = HexUtils.bytesToHex(byteArray);
        targetHex = targetHex.substring(10);

        int sum = 0;
        long v;
        char[] validStrings = targetHex.toCharArray();
        // Stops before the last character because that nibble is overwritten with the check digit.
        for (int i = 0; i < validStrings.length - 1; i++) {
            // Digits at even positions are doubled, and a result above 15 is reduced by 15.
            // Example: '8' at an even index gives 16 and then 1, while 'A' at an odd index adds
            // 10.
            if (i % 2 == 0) {
                v = (int) HexUtils.hexToLong(validStrings[i]) * 2;
            } else {
                v = (int) HexUtils.hexToLong(validStrings[i]);
            }
            sum += v > 15 ? v - 15 : v;
        }

        // check digit stored in the low nibble of the last byte
        v = (long) 16 - (sum % (long) 16);
        // v ranges from 1 to 16. Example: a sum of 48 gives 48 % 16 = 0 and v = 16, and v & 0xf
        // then stores 0, so the nibble always holds a single hex digit.
        byteArray[9] = (byte) (byteArray[9] & 0xf0);
        byteArray[9] = (byte) (byteArray[9] | (v & 0xf));
        byte[] lastKey = new byte[5];
        System.arraycopy(byteArray, byteArray.length - 5, lastKey, 0, 5);
        return HexUtils.bytesToHex(lastKey).toUpperCase();
    }

    /**
     * Must run after preferences and the managers are set, since the listeners read them.
     * bottomNav gets this activity as its item listener, so every tab selection goes through
     * onNavigationItemSelected.
     */
    private void initViews() {
        toolbar = findViewById(R.id.l0);
        logoImage = findViewById(R.id.L);
        recordsButton = findViewById(R.id.D);
        registerButton = findViewById(R.id.E);
        serverLayout = findViewById(R.id.q);
        actionLayout = findViewById(R.id.c0);
        profileNameText = findViewById(R.id.w0);
        headerText = findViewById(R.id.z0);
        fidoText = findViewById(R.id.n0);
        bottomNav = (BottomNavigationView) findViewById(R.id.a);
        bottomNav.setOnItemSelectedListener(this);

        recordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityThrottled(RecordListActivity.class);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityThrottled(RegisterActivity.class);
            }
        });

        serverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage == FragmentPage.SETTING.index) {
                    return;// the server list is not opened from the settings page
                }
                openActivityThrottled(ServerListActivity.class);
            }
        });

        // Each tap below the threshold adds one, so the 12th tap acts. On the push page the dialog
        // shows the saved and pending push IDs, and the count resets only when its button is
        // pressed. On the settings page the SCREENSHOT preference flips and the count resets at
        // once. On other pages the count keeps growing.
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secretTapCount > 10 && currentPage == FragmentPage.PUSH.index) {
                    String pushId = preferences.getString("PREF_PUSH_ID", null);
                    String newPushId = preferences.getString("NEW_PUSH_ID", null);
                    String messageTemp = "";
                    if (pushId != null){
                        messageTemp += "now save：" + pushId;
                    }
                    if (newPushId != null){
                        messageTemp += "\n\nwill update：" + newPushId;
                    }
                    commonUI.showAlertDialog("Push ID", messageTemp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            secretTapCount = 0;
                        }
                    }, false);
                } else if (secretTapCount > 10 && currentPage == FragmentPage.SETTING.index){
                    if (preferences.getBoolean("SCREENSHOT", false)) {
                        preferences.edit().putBoolean("SCREENSHOT", false).apply();
                        Toast.makeText(MainActivity.this, R.string.n0, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        preferences.edit().putBoolean("SCREENSHOT", true).apply();
                        Toast.makeText(MainActivity.this, R.string.r0, Toast.LENGTH_SHORT).show();
                    }
                    secretTapCount = 0;
                } else {
                    secretTapCount += 1;
                }
            }
        });
    }

    /**
     * Stores the raw Android ID under checkId and the derived ID under PREF_DEVICE_ID. onResume
     * computes the ID again rather than reading it back.
     */
    private void saveDeviceId() {
        String checkId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("checkId", checkId);
        String computedId = computeDeviceId(checkId);
        editor.putString("PREF_DEVICE_ID", computedId);
        editor.apply();
    }

    /**
     * Clearing firstPushFetch makes the fetch happen once, and clearing tasksCancelled lets the
     * new requests retry. Posting to bottomNav runs the fetch on the UI thread after the current
     * work finishes.
     */
    private synchronized void runAutoPushFetch() {
        firstPushFetch = false;
        tasksCancelled = false;
        bottomNav.post(() -> fetchUnverifiedPushes());
    }

    private void processPushQrCode() {
        pushFirstGeneration.setCount(pushFirstGeneration.getCount() + 1);
        String qrData = pushFirstGeneration.getData();
        String decoded = pushFirstGeneration.decode(qrData);
        HashMap<String, String> qrFields = pushFirstGeneration.analyzeQRCode(decoded);

        if (qrFields != null) {
            String url = "https://" + qrFields.get("pgUrl") + "/PushGateway/PS";
            String agentCode = qrFields.get("agentCode");
            ProfileManager pm = ProfileManager.getInstance();
            Profile selectedProfile = pm.getSelectProfile();
            pushFirstGeneration.getQRCodePush(url, selectedProfile, agentCode);
        }
    }

    /**
     * An empty url or pushId is only logged at level 2 and the request is still sent. The body is
     * form-style, for example operation=get_unverified_push&pushId=abc. The task joins
     * pendingTasks before posting so cancelPendingTasks can reach it, and 10000 is passed to
     * postWithHolder as its time limit.
     */
    private synchronized void fetchUnverifiedPush(int count, String url, String pushId) {
        if(!preferences.getBoolean("AUTO_GET_PUSH", true)) {
            logPermission(AppLogger.LogCategory.PUSH,"Close auto get push.");
            return;
        }

        if (url == null || url.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getUnverifiedPush: url is EMPTY.");
        }

        if (pushId == null || pushId.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getUnverifiedPush: pushId is EMPTY.");
        }

        String operation = "get_unverified_push";
        String message = "operation=" + operation + "&" + "pushId=" + pushId;
        SendDataTask task = new SendDataTask(url, message);
        task.setResponseCodeName("code");
        task.setResponseMessageName("message");
        pendingTasks.add(task);
        task.postWithHolder(10000, new SendDataTask.CompleteHolder() {
            @Override
            public void complete() {
            }
        }, new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject result) {
                try {
                    JSONArray json = result.getJSONArray("pushMessages");
                    // An empty pushMessages array counts as nothing found and schedules a retry
                    // like a failure. A JSONException is only logged, with no retry, and the task
                    // stays in pendingTasks.
                    if(json.length() > 0) {
                        List<PushData> datas = new ArrayList<>();
                        for(int i = 0; i < json.length(); ++i) {
                            JSONObject object = json.getJSONObject(i);
                            String title = object.getString("pushTitle");
                            String content = object.getString("pushContent");
                            PushData data = new PushData(title, content);
                            data.setManual(true);
                            data.log(activity, MainActivity.class.getSimpleName());
                            // Keeps only messages that have not timed out and whose serial number
                            // matches a local profile.
                            if (!data.isTimeout()) {
                                Profile profile = profileManager.getProfile(data.getSn());
                                if (profile != null)
                                    datas.add(data);
                            }
                        }
                        // Sorting by request time, oldest first, makes records and catchPush run
                        // in the order the requests were made.
                        Collections.sort(datas, new Comparator<PushData>() {
                            @Override
                            public int compare(PushData lhs, PushData rhs) {
                                return Long.compare(lhs.getRequestTime(), rhs.getRequestTime());
                            }
                        });
                        for (PushData pushData : datas) {
                            recordManager.addRecord(pushData);
                            pushManager.catchPush(pushData);
                        }
                        if (!datas.isEmpty()) {
                            runOnUiThread(() -> deliverPush());
                        } else {
                            scheduleRetry(task, count, url, pushId);
                        }
                    } else {
                        scheduleRetry(task, count, url, pushId);
                    }
                } catch (JSONException e) {
                    logPermission(AppLogger.LogCategory.PUSH, e.toString());
                }
            }
            // Sends the "push" broadcast limited to this package, which pushReceiver turns into a
            // tab change or restart. Removing this task and then calling cancelPendingTasks stops
            // the requests still running for other gateway URLs and drops their scheduled retries.
            private void deliverPush() {
                Intent intent = new Intent();
                intent.setAction("push");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                pendingTasks.remove(task);
                cancelPendingTasks();
            }
        }, new SendDataTask.FailHolder() {
            @Override
            public void fail(int code, String message) {
                logPermission(AppLogger.LogCategory.PUSH, String.format("%s(%d)", message, code));
                scheduleRetry(task, count, url, pushId);
            }
        });
    }

    /**
     * The PushFirstGeneration callbacks may arrive off the main thread, so each one moves to the
     * UI thread before touching dialogs or launching activities.
     */
    private void initPushFirstGeneration() {
        pushFirstGeneration = new PushFirstGeneration(this, new PushFirstGeneration.PushFirstGenerationInterface() {
            @Override
            public void PFG_onSuccess(JSONObject result) {
                runOnUiThread(() -> handlePushSuccess(result));
            }

            @Override
            public void PFG_onFailure(int code, String message) {
            }

            @Override
            public void PFG_Alert(int code, String message, String str) {
                runOnUiThread(() -> showAlert(code, str));
            }

            @Override
            public void PFG_Loading(Boolean isShow, int text, int image) {
                runOnUiThread(() -> showLoading(isShow, text));
            }

            // Dismisses the loading dialog and builds PushData from the response. It keeps any
            // redirect URL on pushFirstGeneration and hands the push to PushManager. It then opens
            // PushSIActivity, whose result clears verification and finishes this activity.
            private void handlePushSuccess(JSONObject result) {
                try {
                    commonUI.getDialog().dismiss();
                    String title = result.getString("pushTitle");
                    String content = result.getString("pushContent");
                    PushData data = new PushData(title, content);
                    if (data.getRedirect_Url() != null)
                        pushFirstGeneration.setRedirect_Url(data.getRedirect_Url());
                    data.setManual(true);
                    PushManager pushManager = PushManager.getInstance(IDExpertApplication.appContext);
                    pushManager.preInit(activity);
                    pushManager.catchPush(data).log(null, getClass());
                    Intent intent = new Intent(activity, PushSIActivity.class);
                    pushSiLauncher.launch(intent);
                } catch (JSONException e) {
                    AppLogger.getInstance().logException(AppLogger.LogCategory.PFG, e);
                }
            }

            // Code 66003 with at most five attempts so far retries after three seconds. Example:
            // attempts 1 to 5 each retry, and the sixth attempt shows the message instead. Any
            // other code shows the message right away. Both dialog buttons end in closing the app
            // after an optional redirect.
            private void showAlert(int code, String message) {
                if (code == 66003) {
                    if (pushFirstGeneration.getCount() > 5) {
                        commonUI.getDialog().dismiss();
                        commonUI.showAlertDialog(message, (dialog, which) -> closeAndRedirect(dialog, which));
                    } else {
                        new Handler().postDelayed(() -> dismissAndProcessQrCode(), 3000); //3秒後執行的程式碼
                    }
                } else {
                    commonUI.getDialog().dismiss();
                    commonUI.showAlertDialog(message, (dialog, which) -> closeAndRedirectFromAlert(dialog, which));
                }
            }

            // Only shows the loading dialog; it is hidden elsewhere by dismissing
            // commonUI.getDialog().
            private void showLoading(Boolean isShow, int text) {
                if (isShow)
                    commonUI.showLoading(text, R.string.f).show();
            }

            // Dismisses the loading dialog before the next attempt, and processPushQrCode then
            // raises the attempt count.
            private void dismissAndProcessQrCode() {
                commonUI.getDialog().dismiss();
                processPushQrCode();
            }

            // Opens the stored redirect URL, if any, and then closes every activity one second
            // later.
            private void closeAndRedirect(DialogInterface dialog, int which) {
                dialog.dismiss();
                String redirectUrl = pushFirstGeneration.getRedirectUrl();

                if (redirectUrl != null) {
                    CommonUtils.openURL(IDExpertApplication.appContext, redirectUrl, null);
                    scheduleFinish();
                } else
                    scheduleFinish();
            }

            // Does the same as closeAndRedirect for alerts with codes other than 66003.
            private void closeAndRedirectFromAlert(DialogInterface dialog, int which) {
                dialog.dismiss();
                String redirectUrl = pushFirstGeneration.getRedirectUrl();
                if (redirectUrl != null) {
                    CommonUtils.openURL(IDExpertApplication.appContext, redirectUrl, null);
                    scheduleFinish();
                } else
                    scheduleFinish();
            }
        });
    }

    /**
     * Can be called from any thread. The Handler is created on the UI thread, so finishAffinity
     * runs there one second later and closes every activity in this task's affinity.
     */
    public void scheduleFinish() {
        runOnUiThread(() -> finishAllDelayed());
    }

    private void finishAllDelayed() {
        new Handler().postDelayed(() -> finishAllActivities(), 1000);
    }

    private void finishAllActivities() {
        finishAffinity();
    }

    /**
     * Does nothing without network or without a saved push ID. Gateway URLs of push-enabled
     * profiles are collected in a set, so each distinct URL is queried once. Example: three
     * push-enabled profiles on two gateways give two requests.
     */
    private void fetchUnverifiedPushes() {
        if (CommonUtils.checkNetwork(this)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String pushId = preferences.getString("PREF_PUSH_ID", null);
            if (pushId == null || pushId.length() == 0) {
                logPermission(AppLogger.LogCategory.DATA, getString(R.string.c0));
                return;
            }

            List<Profile> profiles = profileManager.getProfileList();
            Set set = new HashSet<String>();
            for (Profile profile : profiles) {
                if (!profile.isEnablePush()) {
                    continue;
                }
                String url = profile.getPgUrl();
                if (url == null || url.length() == 0) {
                    logPermission(AppLogger.LogCategory.DATA, getString(R.string.c0));
                } else {
                    if (!set.contains(url)) {
                        set.add(url);
                    }
                }
            }

            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                String url = (String) iterator.next();
                fetchUnverifiedPush(0, url, pushId);
            }
        } else {
            logPermission(AppLogger.LogCategory.NETWORK, getString(R.string.w2));
        }
    }

    /**
     * Stores the callback for the later permission steps. With GPS enabled, it goes on to the
     * location permission check. With GPS off, it reports onReject at once and then offers to turn
     * GPS on, so a later acceptance does not report again through this callback.
     */
    public void requestGpsPermission(GeofencingPermissionResponse permissionResponse){
        logPermission(AppLogger.LogCategory.PERMISSION, "GPS_Permission");
        this.permissionResponse = permissionResponse;
        if(LocationManager.checkPermission_GPS(MainActivity.this)) {
            logPermission(AppLogger.LogCategory.PERMISSION, "GPS_Permission: GPS permission granted");
            checkLocationPermission();
        }else{
            logPermission(AppLogger.LogCategory.PERMISSION, "GPS_Permission: GPS permission denied");
            permissionResponse.onReject();
            this.commonUI.showAlertDialog(
                    R.string.l,
                    R.string.k,
                    R.string.R3,
                    R.string.W1,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == Dialog.BUTTON_POSITIVE){
                                logPermission(AppLogger.LogCategory.PERMISSION, "GPS_Permission: GPS permission denied - Yes");
                                LocationManager.getPermission_GPS(activity);
                            }else {
                                logPermission(AppLogger.LogCategory.PERMISSION, "GPS_Permission: GPS permission denied - Ignore");
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * The PushVerification.class lock matches the one in onRequestPermissionsResult, so state is
     * read consistently. Rejection is reported only in the NORMAL state. The settings dialog is
     * shown in every case.
     */
    private void onPermissionDenied() {
        synchronized(PushVerification.class) {
            if (PushVerification.state == PushVerification.STATE.NORMAL) {
                this.permissionResponse.onReject();
            } else {
                this.logPermission(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: denied - PushVerification.state is Timeout");
            }
        }

        this.logPermission(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: denied");
        this.commonUI.showAlertDialogNoTitle(R.string.f2, R.string.w1, R.string.W1, new DeniedSettingsListener(this));
    }

    /**
     * Logs at level 1 in the given category. It is used for push, data and network messages as
     * well as permissions.
     */
    public void logPermission(AppLogger.LogCategory logCategory, String log) {
        AppLogger.getInstance().log(logCategory, 1, log);
    }

    /**
     * count is the number of attempts already made. Example: the first call passes 0, so retries
     * run with 1 and then 2, and at 3 they stop, which gives at most three requests per URL, five
     * seconds apart.
     */
    public void scheduleRetry(SendDataTask task, int count, String url, String pushId) {
        pendingTasks.remove(task);
        int newCount = count + 1;

        if (newCount < 3) {
            (new Handler()).postDelayed(() -> this.retryFetch(newCount, url, pushId), 5000L);
        }

    }

    /**
     * Skipped after cancelPendingTasks until runAutoPushFetch clears the flag again.
     */
    private void retryFetch(int count, String url, String pushId) {
        if (!MainActivity.tasksCancelled) {
            this.fetchUnverifiedPush(count, url, pushId);
        }

    }

    /**
     * Only changes drawableFive to drawableNine; it never switches the icon back.
     */
    @Override
    public void updateBottomNavigationIcon(){
        if(bottomNav.getMenu().getItem(FragmentPage.PUSH.index).getIcon().getConstantState().equals(getDrawable(R.drawable.drawableFive).getConstantState()))
            bottomNav.getMenu().getItem(FragmentPage.PUSH.index).setIcon(R.drawable.drawableNine);
    }

    /**
     * While a reply is in progress, nothing changes. Outside PiP, selecting the push tab runs
     * onNavigationItemSelected, which shows the push page. In PiP the activity is restarted.
     */
    private PushEvent resolveDisplayTarget() {
        if(pushManager.isReplying()) {
            return PushEvent.NO_DISPLAY_ON_FRAGMENT;
        }
        if(!inPip) {
            bottomNav.setSelectedItemId(R.id.U);
            return PushEvent.DISPLAY_ON_FRAGMENT;
        } else {
            return restartMain();
        }
    }

    /**
     * Resets inPip before the new instance starts, because the static flag would otherwise make
     * the new instance act as if it were in PiP. The flags clear the task so only the new
     * MainActivity remains.
     */
    private PushEvent restartMain() {
        finish();
        inPip = false;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        return PushEvent.DISPLAY_ON_ACTIVITY;
    }

    /**
     * Creates a new receiver on every call. RECEIVER_NOT_EXPORTED keeps other apps from sending it
     * the "push" action.
     */
    private void registerPushReceiver() {
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PushEvent event = MainActivity.this.resolveDisplayTarget();
                event.log(null, getClass());
            }
        };
        IntentFilter filter = new IntentFilter("push");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushReceiver, filter);
        }
    }

    /**
     * PushManager gets the application context for its instance, and this activity through
     * preInit.
     */
    private void initManagers() {
        profileManager = ProfileManager.getInstance();
        profileManager.setPreferences(this);
        pushManager = PushManager.getInstance(IDExpertApplication.appContext);
        pushManager.preInit(this);
    }

    /**
     * When the activity is reopened from recents, the old intent data is cleared so a past deep
     * link does not start the QR flow again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            intent.setData(null);
            setIntent(intent);
        }

        launchUri = getIntent().getData();
        // String.valueOf avoids a NullPointerException when there is no data; a missing URI
        // becomes "null" and matches neither check.
        if (String.valueOf(launchUri).equals("QRCodeShortcut")) {
            qrCodeLaunch = true;
        } else if (launchUri != null && String.valueOf(launchUri).contains("/verify")) {
            qrCodeLaunch = true;
        }

        setContentView(R.layout.layoutOne);

        settingManager = SettingManager.getInstance();
        settingManager.initPreferences(this);
        settingManager.setInApp(true);
        createNotificationChannel2();

        commonUI = new CommonUI(this);
        activity = this;

        // Assigned before initManagers, initViews and saveDeviceId, which read it directly or
        // through listeners.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Marks the first onResume after creation, which is the only one allowed to show the
        // notification prompt.
        preferences.edit().putBoolean("showOnceAlert", true).apply();

        initManagers();
        initViews();
        saveDeviceId();

        if (!settingManager.hasPIN() && profileManager != null) {
            int profileListSize = profileManager.getProfileListSize();
            logPermission(AppLogger.LogCategory.DATA, String.format("Profile Size: %d", profileListSize));
        }

        // Asks the user to open the date settings when automatic time is off
        if (!CommonUtils.isTimeAutomatic(this)) {
            commonUI.showAlertDialogNoTitle(R.string.C3, R.string.w1, R.string.W1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // -1 is the positive button.
                    if (which == -1) { startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)); }
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * setInApp(false) undoes the setInApp(true) from onCreate. On a QR launch the whole process is
     * ended, so static fields such as qrCodeLaunch, launchUri and pushFirstGeneration do not carry
     * over to the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingManager.setInApp(false);

        if (commonUI != null && commonUI.getDialog() != null) {
            commonUI.getDialog().dismiss();
            commonUI.setDialog(null);
            commonUI = null;
        }

        if (qrCodeLaunch) {
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Stops running fetches and blocks their scheduled retries while the screen is not in the
     * foreground. The receiver is registered again on the next full onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelPendingTasks();
        if (pushReceiver != null) {
            try {
                unregisterReceiver(pushReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
            }
        }
    }

    /**
     * Only request code 101 is handled. An empty result array, which a cancelled request produces,
     * counts as denied. On a grant, the geofence check runs again through pushFragment, which is
     * set when the push tab is shown.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
        if (permissionRequestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> onPermissionDenied());
            } else {
                synchronized (PushVerification.class) {
                    if (PushVerification.state == PushVerification.STATE.NORMAL) {
                        logPermission(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: granted");
                        pushFragment.checkGeofence(pushFragment.readyCallback);
                    } else {
                        logPermission(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: granted - Timeout");
                    }
                }

            }
        }
    }

    /**
     * Steps run in this order and each early return skips the rest. First PIN or push
     * verification, whose launchers finish this activity unless verification succeeds. Then the QR
     * flow, where a URI without data goes to the scanner. Then registration when no profiles
     * exist. After that come timeout history, the device check, the notification prompt and
     * navigation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (settingManager.hasPIN() && !settingManager.isVerified()) {
            if (pushManager.hasPush()) {
                openPushVerification();
            } else {
                openVerifyPin();
            }
            return;
        }

        if (qrCodeLaunch) {
            if (launchUri.getQueryParameter("data") != null) {
                String redirectUrl = launchUri.getQueryParameter("redirectUrl");
                String queryParam = launchUri.getQueryParameter("queryParam");
                initPushFirstGeneration();
                pushFirstGeneration.setCount(0);
                String encodedData = launchUri.getQueryParameter("data");
                pushFirstGeneration.setData(encodedData);
                pushFirstGeneration.setRedirectUrl(redirectUrl);
                pushFirstGeneration.setQueryParam(queryParam);
                String decoded = pushFirstGeneration.decode(encodedData);
                HashMap<String, String> qrFields = pushFirstGeneration.analyzeQRCode(decoded);

                // QR data with a tokenList goes straight to the request; without one, a profile
                // must be picked first. If parsing fails, the flag and data are cleared and the
                // normal screen is shown.
                if (qrFields != null) {
                    if (!qrFields.containsKey("tokenList")) {
                        pushFirstGeneration.showProfileList(this, message -> onProfileSelectMessage(message));
                    } else {
                        processPushQrCode();
                    }
                    return;
                }
                logPermission(AppLogger.LogCategory.DATA, "QRCode analyze error");
                qrCodeLaunch = false;
                pushFirstGeneration.resetData();
            } else {
                openScanner();
                return;
            }
        }
        registerPushReceiver();
        if (profileManager.getProfileList().isEmpty()) {
            Intent intent = new Intent(this, RegisterActivity.class);
            profileLauncher.launch(intent);
            return;
        }

        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(this);

        // Downloads history newer than the last stored record, once per instance and only when
        // automatic fetching is on.
        if (!timeoutHistoryLoaded && preferences.getBoolean("AUTO_GET_PUSH", true)) {
            PushData lastData = recordManager.getLastRecord();
            if (lastData != null) {
                SendDataTask.SuccessHolder success = new SendDataTask.SuccessHolder() {
                    @Override
                    public void success(JSONObject result) {
                        recordManager.saveHistory(result);
                        timeoutHistoryLoaded = true;
                    }
                };
                pushManager.downloadTimeoutHistory(lastData, profileManager.getProfileList(), success);
            }
        }

        // Skipped in PiP so no reset warning dialog appears over the small window.
        if (!inPip) {
            String checkId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String computedId = computeDeviceId(checkId);
            checkDeviceMismatch(computedId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (shouldRequestNotificationPermission()) {
                commonUI.showAlertDialogNoTitle(
                        R.string.t2, R.string.w1, R.string.W1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == -1) {
                                    Intent notificationIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                    startActivity(notificationIntent);
                                }
                                dialog.dismiss();
                            }
                        }
                );
            }
        }

        refreshNavigation();

        // Cleared last, so any later onResume of this instance skips the notification prompt.
        preferences.edit().putBoolean("showOnceAlert", false).apply();
    }

    /**
     * Runs when the profile list reports back and continues the QR request. The message itself is
     * not read.
     */
    private boolean onProfileSelectMessage(Message message) {
        processPushQrCode();
        return false;
    }

    /**
     * Looks up the fragment by its tag and creates it if missing. An existing push fragment is
     * always replaced with a new one so it reloads, while other existing fragments are only shown.
     * Only the OTP, PUSH and QRCODE indices are saved for the next launch; any other page saves 0.
     */
    private Fragment showPage(FragmentPage page) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(page.tag);
        if (fragment == null) {
            switch (page) {
                case PUSH:
                    fragment = new PushVerifyFragment();
                    break;
                case OTP:
                    fragment = new OtpDetailFragment();
                    break;
                case PIP:
                    fragment = new OtpPipFragment();
                    break;
                case QRCODE:
                    fragment = new ScanFragment();
                    break;
                case SETTING:
                    fragment = new SettingsFragment();
                    break;
            }
            transaction.replace(R.id.y, fragment, page.tag);
        } else {
            if (fragment.getTag() != null && fragment.getTag().equals(FragmentPage.PUSH.tag)) {
                fragment = new PushVerifyFragment();
                transaction.replace(R.id.y, fragment, page.tag);
            } else {
                transaction.show(fragment);
            }
        }
        // commit cannot run after the state is saved, which is why onNavigationItemSelected checks
        // isStateSaved before calling this.
        transaction.commit();

        currentPage = page.index;

        if(currentPage == FragmentPage.OTP.index || currentPage == FragmentPage.PUSH.index || currentPage == FragmentPage.QRCODE.index) {
            preferences.edit().putInt(prefPageKey, currentPage).apply();
        } else {
            preferences.edit().putInt(prefPageKey, 0).apply();
        }
        return fragment;
    }

    /**
     * Passes the launch URI on as a string extra when there is one.
     */
    private void openScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        if (launchUri != null) {
            intent.putExtra("uri", String.valueOf(launchUri));
        }
        scannerLauncher.launch(intent);
    }

    /**
     * Selecting a tab here runs onNavigationItemSelected. A waiting push that is not being
     * verified takes priority. On the first show, the saved OTP or push page is restored, and
     * otherwise OTP is used. When a page is already shown, the selection stays unless the QRCODE
     * condition matches. The automatic fetch starts here only while firstPushFetch is true.
     */
    public void refreshNavigation() {
        Profile selectedProfile = profileManager.getSelectProfile();
        if (selectedProfile != null) {
            String name = getString(R.string.t3);
            name += selectedProfile.getFullName();
            profileNameText.setText(name);
            fidoText.setVisibility(fidoVisibility(selectedProfile.isFidoToken()));
        }

        if (pushManager.hasPush() && !pushManager.isVerifying()) {
            bottomNav.setSelectedItemId(R.id.U);
            recordsButton.setVisibility(View.VISIBLE);
        }else if (currentPage == -1 && preferences.getInt(prefPageKey, 0) == FragmentPage.OTP.index) {
            bottomNav.setSelectedItemId(R.id.T);
            recordsButton.setVisibility(View.INVISIBLE);
        }else if (currentPage == -1 && preferences.getInt(prefPageKey, 0) == FragmentPage.PUSH.index) {
            bottomNav.setSelectedItemId(R.id.U);
            recordsButton.setVisibility(View.VISIBLE);
        }else if (currentPage == FragmentPage.QRCODE.index && preferences.getInt(prefPageKey, 0) == FragmentPage.QRCODE.index){
            bottomNav.setSelectedItemId(R.id.V);
            recordsButton.setVisibility(View.VISIBLE);
        } else if (currentPage == -1){
            bottomNav.setSelectedItemId(R.id.T);
            recordsButton.setVisibility(View.INVISIBLE);
        }

        setPushIcon(profileManager.getSelectProfile().isEnablePush());
        if(firstPushFetch) {
            runAutoPushFetch();
        }
    }

    private int fidoVisibility(boolean isFidoToken) {
        return isFidoToken ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Returning false leaves the previous tab selected. The push tab is still allowed while a push
     * verification is pending, but the other tabs are refused then. Every tab is refused while the
     * scanner input is locked or after the state is saved.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if(ScanFragment.inputLocked){
            return false;
        }
        if (getSupportFragmentManager().isStateSaved()) {
            return false;
        }
        PushVerification pushVerification = pushManager.generatePushVerification();
        toolbar.setVisibility(View.VISIBLE);
        serverLayout.setVisibility(View.VISIBLE);
        if (item.getItemId() == R.id.U) {
            headerText.setVisibility(View.INVISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
            recordsButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            fidoText.setVisibility(fidoVisibility(profileManager.getSelectProfile().isFidoToken()));
            pushFragment = (PushVerifyFragment) showPage(FragmentPage.PUSH);
            // Runs the transaction now so pushFragment is attached and isVisible gives a real
            // answer. The refresh runs only if the fragment is visible.
            getSupportFragmentManager().executePendingTransactions();
            pushManager.init(this);
            if (!pushFragment.isVisible()) {
                return true;
            }
            pushManager.refresh(new PushManager.RefreshRecordHolder() {
                @Override
                public void refresh(PushData pushData) {
                    recordManager.addRecord(pushData);
                }
            });
        } else if (item.getItemId() == R.id.T) {
            if (pushVerification != null) {
                return false;
            }
            // In PiP, the toolbar, layouts and navigation are hidden and the compact OTP page is
            // shown. inPip is set so onResume and resolveDisplayTarget treat the window as PiP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
                actionLayout.setVisibility(View.GONE);
                serverLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                inPip = true;
                bottomNav.setVisibility(View.GONE);
                OtpPipFragment fragment = (OtpPipFragment) showPage(FragmentPage.PIP);
                fragment.setProfile(profileManager.getSelectProfile());
            } else {
                headerText.setVisibility(View.INVISIBLE);
                actionLayout.setVisibility(View.VISIBLE);
                recordsButton.setVisibility(View.INVISIBLE);
                registerButton.setVisibility(View.VISIBLE);
                fidoText.setVisibility(fidoVisibility(profileManager.getSelectProfile().isFidoToken()));
                inPip = false;
                OtpDetailFragment fragment = (OtpDetailFragment) showPage(FragmentPage.OTP);
                fragment.setProfile(profileManager.getSelectProfile());
            }
        } else if (item.getItemId() == R.id.V) {
            if (pushVerification != null) {
                return false;
            }
            headerText.setVisibility(View.INVISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
            recordsButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            fidoText.setVisibility(fidoVisibility(profileManager.getSelectProfile().isFidoToken()));
            showPage(FragmentPage.QRCODE);
        } else if (item.getItemId() == R.id.W) {
            if (pushVerification != null) {
                return false;
            }
            headerText.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.INVISIBLE);
            recordsButton.setVisibility(View.INVISIBLE);
            registerButton.setVisibility(View.INVISIBLE);
            fidoText.setVisibility(View.INVISIBLE);
            showPage(FragmentPage.SETTING);
        }
        return true;
    }

    /**
     * Back does nothing while the scanner input is locked or a push verification is pending.
     */
    @Override
    public void onBackPressed() {
        if(ScanFragment.inputLocked){
            return;
        }

        if (pushManager.thereIsNotPushVerification()) {
            super.onBackPressed();
        }

    }

    /**
     * Clicks the menu item's view, so the tab change goes through the same listener as a user tap.
     */
    public void clickNavItem(@IdRes int menuItemId){
        bottomNav.findViewById(menuItemId).performClick();
    }
    /**
     * Static, so it outlives this instance. restartMain clears it before starting a new
     * MainActivity.
     */
    private static boolean inPip = false;

}
