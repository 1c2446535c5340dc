/*
 * Runs app-wide setup when the process starts. onCreate keeps the application context in a static
 * field, loads a native library, seeds default preferences and initializes the push helpers. It
 * then sets the profile key and logs device information before starting analytics. The profile key
 * is a static field shared across the process. It is filled from default shared preferences or,
 * when no PIN is set and none is stored, from a new random UUID that is saved under ProfileKey.
 */
package com.miterio.idexpert_c.controller;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.analytics.AnalyticsInitializer;
import app.log.AppLogger;
import app.otp.SettingsFragment;

import com.miterio.idexpert_c.model.manager.PushManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.UmengHelper;

import java.util.UUID;

public class IDExpertApplication extends Application {
    private final String profileKeyPref = "ProfileKey";
    private static String profileKey;
    public static Context appContext;
    public static String getProfileKey() {
        return profileKey;
    }


    /**
     * A stored key is loaded only if no key is in memory yet. A new key is generated and persisted
     * only when nothing is stored and no PIN is set. A stored key with one already in memory, or
     * no stored key with a PIN set, leaves the field unchanged, possibly null.
     */
    synchronized private void initProfileKey() {
        SettingManager settingManager = SettingManager.getInstance();
        settingManager.initPreferences(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String loadedKey = sharedPrefs.getString(profileKeyPref, null);
        if(loadedKey != null && getProfileKey() == null)
        {
            IDExpertApplication.setProfileKey(loadedKey);
        }
        else if(!settingManager.hasPIN() && loadedKey == null) {
            String profile = UUID.randomUUID().toString();
            IDExpertApplication.setProfileKey(profile);
            sharedPrefs.edit().putString(profileKeyPref,profile).apply();
        }
    }

    public static void setProfileKey(String key)
    {
        profileKey = key;
    }

    /**
     * Any exception is caught and logged at DEBUG level, so analytics setup cannot abort
     * application startup.
     */
    private void initAnalytics() {
        try {
            AnalyticsInitializer.initialize(this.getApplicationContext());
        } catch (Exception e) {
            AppLogger.getInstance().log(AppLogger.LogCategory.APPLICATION, AppLogger.DEBUG, e.toString());
        }
    }

    public void removeLegacyPushRecords(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The removePushRecords flag makes the removal of pushRecords happen once per preference
        // store. Later calls read true and skip it.
        if(!prefs.getBoolean("removePushRecords",false)){
            prefs.edit().remove("pushRecords").apply();
            prefs.edit().putBoolean("removePushRecords", true).apply();
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        System.loadLibrary("sqlcipher");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        removeLegacyPushRecords(appContext);

        // Seeds SCREEN_ORIENTATION (true on tablets, false otherwise) only when the key is absent,
        // so an existing value is never overwritten.
        if(!sharedPrefs.contains("SCREEN_ORIENTATION")){
            if (SettingsFragment.isTablet(appContext)) {
                sharedPrefs.edit().putBoolean("SCREEN_ORIENTATION", true).apply();
            }else {
                sharedPrefs.edit().putBoolean("SCREEN_ORIENTATION", false).apply();
            }
        }

        if(!sharedPrefs.contains("AUTO_GET_PUSH")){
            sharedPrefs.edit().putBoolean("AUTO_GET_PUSH", true).apply();
        }

        // May be null if never stored; it is passed unchanged to logDeviceInformation.
        String deviceId = sharedPrefs.getString("PREF_DEVICE_ID",null);

        UmengHelper umengHelper = UmengHelper.getInstance();
        umengHelper.init(this);
        umengHelper.register();

        PushManager.getInstance(this).init(this);

        initProfileKey();

        AppLogger.getInstance().logDeviceInformation(deviceId, this);

        initAnalytics();

    }


}
