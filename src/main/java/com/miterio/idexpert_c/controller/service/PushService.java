/*
 * Handles push messages delivered through the Umeng SDK. onMessage first clears old push records
 * once and cancels MainActivity's pending tasks. It then pulls a title and custom string from
 * nested JSON, vibrates unless the ringer is silent, and hands a PushData to PushManager. Next it
 * either broadcasts to the running app or opens PushSIActivity, always posts a notification, and
 * promotes any pending push id. Each helper returns a PushEvent that is logged with this class.
 */
package com.miterio.idexpert_c.controller.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.log.AppLogger;
import app.log.PushEvent;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.controller.PushSIActivity;
import com.miterio.idexpert_c.model.data.Constants;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.umeng.message.UmengMessageService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends UmengMessageService {

    /**
     * The in-app case sends a broadcast limited to this package; otherwise PushSIActivity is
     * opened directly. From Android 10 on, the activity is started only with overlay permission;
     * without it nothing opens and NO_DISPLAY_ON_VIEW is returned, leaving the notification as the
     * way in.
     */
    private PushEvent showPushDisplay(boolean isInApp) {
        if (isInApp) {
            Intent intent = new Intent();
            intent.setAction(Constants.BROADCAST_PUSH);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            return PushEvent.DISPLAY_ON_VIEW_BY_BROADCAST;
        } else {
            Intent intent = new Intent();
            intent.setClass(PushService.this, PushSIActivity.class);
            // NEW_TASK is required to start an activity from a Service context. CLEAR_TASK
            // discards whatever task that activity already had.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // In Android 9 or below, or has overlay permission at Android 10 or above:
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ||
                    Settings.canDrawOverlays(PushService.this)) {
                startActivity(intent);
                return PushEvent.DISPLAY_ON_ACTIVITY;
            }
            return PushEvent.NO_DISPLAY_ON_VIEW;
        }
    }

    /**
     * Returns null if the PushData constructor throws JSONException, and the caller passes that
     * null straight to catchPush.
     */
    private PushData buildPushData(String title, String custom) {
        PushData pushData = null;
        try {
            pushData = new PushData(title, custom);
            pushData.setManual(false);
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
        }
        return pushData;
    }

    private PushEvent showNotification(String title) {
        // Display Notification
        Intent pushIntent = new Intent(PushService.this, PushSIActivity.class);
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 makes every push share one PendingIntent slot. ONE_SHOT lets it fire
        // once, and IMMUTABLE declares the mutability that Android 12 and later require.
        PendingIntent pushPendingIntent = PendingIntent.getActivity(PushService.this,
                0,
                pushIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String notificationText;
        //判別標題
        if (title.toUpperCase().contains("FIDO")) {
            notificationText = getString(R.string.G2, "FIDO");
        } else {
            notificationText = getString(R.string.G2, "Mobile");
        }
        // Priority 1 is PRIORITY_HIGH, which applies before Android 8. From then on the importance
        // of the channel named by CHANNEL_ID governs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(PushService.this,
                Constants.CHANNEL_ID)
                .setContentTitle(notificationText)
                .setSmallIcon(R.drawable.j)
                .setPriority(1)
                .setContentIntent(pushPendingIntent)
                .setAutoCancel(true);
        //戳記Notification
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat
                .from(PushService.this);
        // The fixed id 0 means each new push replaces the previous notification rather than
        // stacking.
        mNotificationManager.notify(0, builder.build());
        return PushEvent.DISPLAY_NOTIFICATION;
    }

    /**
     * Copies a push id saved under NEW_PUSH_ID into PREF_PUSH_ID and drops both pending keys
     * through one editor, so the three changes apply together. With no pending id, nothing is
     * written.
     */
    private PushEvent refreshPushToken() {
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(PushService.this);
        String newPushId = sharedPreferences.getString(Constants.NEW_PUSH_ID, null);
        if (newPushId != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.PREF_PUSH_ID, newPushId);
            editor.remove(Constants.NEW_PUSH_ID);
            editor.remove(Constants.NEED_UPDATE_PUSH_ID);
            editor.apply();
            return PushEvent.REFRESH_FCM_TOKEN;
        }
        return PushEvent.NO_NEW_FCM_TOKEN;
    }

    /**
     * A one-time cleanup guarded by the removePushRecords flag. The first call removes pushRecords
     * and sets the flag; every later call finds the flag true and does nothing.
     */
    public void clearPushRecords(Context context) {
        SharedPreferences sharedPreferences;
        String removePushRecords = "removePushRecords";

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean(removePushRecords, false)) {
            sharedPreferences.edit().remove("pushRecords").apply();
            sharedPreferences.edit().putBoolean(removePushRecords, true).apply();
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        PushEvent.PUSH_SERVICE_ON_CREATE.log(null, getClass());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PushEvent.PUSH_SERVICE_ON_DESTROY.log(null, getClass());
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        String title = "";
        String customString = "";
        String data = "";

        // Runs before parsing, so cleanup and task cancellation happen even for a malformed
        // message.
        clearPushRecords(context);
        MainActivity.cancelPendingTasks();

        PushManager pushManager = PushManager.getInstance(context);
        pushManager.preInit(PushService.this);
        String messageString = intent.getStringExtra("body");
        // The "body" extra is expected to hold {"body": {"title": ..., "custom": ...}}. A parse
        // failure only prints the stack trace and leaves title and data as empty strings, which
        // still flow on to buildPushData and showNotification.
        try {
            JSONObject messageObject = new JSONObject(messageString);
            if (messageObject.has("body")) {
                JSONObject bodyObject = messageObject.getJSONObject("body");
                if (bodyObject.has(Constants.TITLE)) {
                    title = bodyObject.getString(Constants.TITLE);
                }
                if (bodyObject.has("custom")) {
                    customString = bodyObject.getString("custom");
                }
                data = customString;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //震動
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                Vibrator vibrator = (Vibrator) getApplication()
                        .getSystemService(Context.VIBRATOR_SERVICE);
                // Timings are in milliseconds: wait 100 and vibrate 200, three times over, about
                // 900 ms in all. The repeat index -1 plays the pattern once.
                long[] pattern = {100, 200, 100, 200, 100, 200};
                vibrator.vibrate(pattern, -1);
            }
        }

        // Catch Push
        PushData pushData = buildPushData(title, data);
        pushManager.catchPush(pushData).log(null, getClass());

        // Show Push
        SettingManager settingManager = SettingManager.getInstance();
        settingManager.initPreferences(PushService.this);
        // In-app display needs both the setting and a profile key. SettingManager is initialised
        // first so that isInApp reads the stored preferences.
        boolean isInApp = settingManager.isInApp()
                && IDExpertApplication.getProfileKey() != null;
        showPushDisplay(isInApp).log(null, getClass());
        // The notification is posted whichever display path ran above.
        showNotification(title).log(null, getClass());

        // Refresh Push Token
        refreshPushToken().log(null, getClass());
    }

}
