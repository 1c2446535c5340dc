/*
 * Writes the app's log lines through one shared FileLogger and bundles the log files into a single
 * zip for export. Callers get the instance from getInstance and call log or logException with a
 * LogCategory, whose label is put in brackets before each message; the event enums in this package
 * all go through log. logDeviceInformation writes a one-time startup summary and keeps a
 * comma-separated list of app versions in the default shared preferences. exportLogs zips the
 * matching files under the app's files directory in logs.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_c.controller.IDExpertApplication;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.DeviceInfo.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logging.FileLogger;

public class AppLogger {
    // Log levels used by the event enums
    public static final int DEBUG = 0;
    /**
     * These ints are the levels the event enums pass to log, which maps 0 to 3 onto FileLogger
     * levels and writes any other value at INFO.
     */
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    /**
     * Static, so the device summary is written at most once per process; it is set before the work
     * runs, so a failure part-way is not retried.
     */
    private static boolean launch = false;
    private static AppLogger appLogger; //   Singleton
    private FileLogger cl;
    /**
     * 6144 bytes, used both as the read chunk size and as the input buffer size when zipping logs.
     */
    private int logBuffSize = 1024 * 6;

    private AppLogger() {
        // Takes whatever IDExpertApplication.appContext holds on the first getInstance call, so
        // that context has to be set before anything logs.
        this.cl = new FileLogger(IDExpertApplication.appContext);
    }

    /**
     * Synchronized so two threads racing on the first call cannot each build a FileLogger.
     */
    public static synchronized AppLogger getInstance() {
        if (appLogger == null) {
            appLogger = new AppLogger();
        }
        return appLogger;
    }

    /**
     * Later calls do nothing. The first call records the current version in preferences, then logs
     * one INFO block under APPLICATION with app, device, OS, network, time zone, device ID and PIN
     * and fingerprint settings.
     */
    public synchronized void logDeviceInformation(String deviceId, Context context) {
        if (!launch) {
            launch = true;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String appVersionListRecord = preferences.getString("VERSION_LIST", null);
            if (appVersionListRecord == null) {
                preferences.edit().putString("VERSION_LIST", "2.8.5.260213CN(143)").apply();
            } else {
                // Example: stored "A,B" with current version "C" gives [A, B, C]; toString yields
                // "[A, B, C]", and stripping spaces and brackets stores "A,B,C". A version already
                // listed leaves the record as it is.
                ArrayList<String> existVersionList = new ArrayList<>(Arrays.asList(appVersionListRecord.split(",")));
                if (!existVersionList.contains("2.8.5.260213CN(143)")) {
                    existVersionList.add("2.8.5.260213CN(143)");
                    appVersionListRecord = existVersionList.toString().replace(" ", "").replace("[", "").replace("]", "");
                    preferences.edit().putString("VERSION_LIST", appVersionListRecord).apply();
                }
            }
            String appName = "com.example.idexpert_c";
            String appVersion = "2.8.5.260213CN(143)";
            String deviceBrand = Build.BRAND + "," + Build.MODEL;
            String cpuInfo = DeviceInfo.getCpuAbi();
            String osVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.INCREMENTAL + ")";
            String networkType = this.getNetworkType(context);
            String timeZoneID = TimeZone.getDefault().getID();
            String timeZoneName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
            SettingManager settingManager = SettingManager.getInstance();
            // Runs before hasPIN and isEnableFingerPrint read their settings below.
            settingManager.initPreferences(context);
            String appNameInfo = "| App Name = " + appName + "\n";
            String appVerInfo = "| App Version  = " + appVersion + "\n";
            // apply updates the in-memory preferences at once, so this read already sees a version
            // added above although the disk write is asynchronous.
            String verListInfo = "| App Version List  = [" + preferences.getString("VERSION_LIST", null) + "]\n";
            String deviceInfo = "| Device = " + deviceBrand + "\n";
            String cpuABIInfo = "| CPU ABI = " + cpuInfo + "\n";
            String osVerInfo = "| OS version = " + osVersion + "\n";
            String networkInfo = "| Network = " + networkType + "\n";
            String timeZoneInfo = "| Time Zone = " + timeZoneID + "(" + timeZoneName + ")\n";
            String deviceIdInfo = "| Device ID = " + deviceId + "\n";
            String pimInfo = "| Enable PIN : " + (settingManager.hasPIN()) + "\n";
            String biometricsInfo = "| Enable Fingerprint : " + (settingManager.isEnableFingerPrint()) + "\n";
            String msg = "-----Device Information when app stared-----\n" +
                    "|\n" +
                    appNameInfo +
                    appVerInfo +
                    verListInfo +
                    deviceInfo +
                    cpuABIInfo +
                    osVerInfo +
                    networkInfo +
                    timeZoneInfo +
                    deviceIdInfo +
                    pimInfo +
                    biometricsInfo +
                    "|\n" +
                    "---------------------------------------------";
            this.log(LogCategory.APPLICATION, AppLogger.INFO, msg);
        }
    }

    /**
     * Writes only the exception's toString, its class and message, at ERROR; the full stack trace
     * goes to printStackTrace on standard error. A null category becomes UNKNOWN.
     */
    public void logException(LogCategory logCategory, Exception exception) {
        if (logCategory == null) {
            logCategory = LogCategory.UNKNOWN;
        }
        String stackTrace = String.format("[%s]" + " " + "%s", logCategory.getLabel(), exception.toString());
        this.cl.write(FileLogger.LogLevel.ERROR, stackTrace);
        exception.printStackTrace();
    }

    /**
     * Returns "-" when no network is active and connected, "WIFI" for Wi-Fi, a generation plus the
     * raw subtype for mobile, and "?" for any other connected type. Example: a mobile link with
     * subtype NETWORK_TYPE_LTE, 13, gives "4G(13)".
     */
    public String getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int subType = activeNetworkInfo.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "2G" + "(" + subType + ")";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G" + "(" + subType + ")";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE carrier aggregation
                        return "4G" + "(" + subType + ")";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G" + "(" + subType + ")";

                    default:
                        // Subtypes not listed, such as NETWORK_TYPE_UNKNOWN (0), keep their
                        // number, as in "?(0)".
                        return "?" + "(" + subType + ")";
                }
            }
            return "?";
        }
        return "-";
    }


    /**
     * Example: CAMERA, INFO and "QRCode Type" write "[Camera] QRCode Type" at INFO. A null
     * category becomes UNKNOWN.
     */
    public void log(LogCategory logCategory, int level, String message) {
        if (logCategory == null) {
            logCategory = LogCategory.UNKNOWN;
        }
        String format2_content = String.format("[%s]" + " " + "%s", logCategory.getLabel(), message);
        switch (level) {
            case INFO:
                this.cl.write(FileLogger.LogLevel.INFO, format2_content);
                break;
            case WARNING:
                this.cl.write(FileLogger.LogLevel.WARNING, format2_content);
                break;
            case ERROR:
                this.cl.write(FileLogger.LogLevel.ERROR, format2_content);
                break;
            case DEBUG:
                this.cl.write(FileLogger.LogLevel.DEBUG, format2_content);
                break;
            default:
                this.cl.write(FileLogger.LogLevel.INFO, format2_content);
        }

    }

    /**
     * Zips every matching log file into IDExpert_all_log.zip in the same directory and replaces
     * any earlier zip. Returns null when no files match, or when writing the zip fails with an
     * IOException, which is printed.
     */
    public File exportLogs() {
        String path = IDExpertApplication.appContext.getFilesDir() + "/logs";
        File directory = new File(path);
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Substring match, so any name containing it is taken; the zip's own name does not
                // contain it and is left out.
                return name.contains("CGIDExpertAppLog.db");
            }
        });
        // listFiles returns null when the directory is missing or cannot be read, so both that and
        // an empty result end here.
        if (files == null || files.length <= 0) {
            this.log(LogCategory.UPLOAD, AppLogger.ERROR, "[Log]: Not Found Log Fil");
            return null;
        }
        String[] filePaths = new String[files.length];

        for (int i = 0; i < files.length; i++) {
            filePaths[i] = files[i].getAbsolutePath();
        }

        try {
            // FileOutputStream truncates an existing zip; resources close in reverse order, so the
            // ZipOutputStream finishes the archive before the buffer and file stream close.
            try (FileOutputStream fos = new FileOutputStream(path + "/IDExpert_all_log.zip");
                 BufferedOutputStream buff = new BufferedOutputStream(fos);
                 ZipOutputStream zipout = new ZipOutputStream(buff)) {

                byte b[] = new byte[logBuffSize];

                for (int i = 0; i < filePaths.length; i++) {
                    // Opened outside the inner try, so a missing file throws to the outer catch
                    // and the whole export returns null; closing the BufferedInputStream also
                    // closes it.
                    FileInputStream fis = new FileInputStream(filePaths[i]);
                    try (BufferedInputStream inputStream = new BufferedInputStream(fis, logBuffSize)) {
                        // Only the part after the last slash is kept, so the zip holds flat file
                        // names.
                        ZipEntry zipEntry = new ZipEntry(filePaths[i].substring(filePaths[i].lastIndexOf("/") + 1));
                        // putNextEntry closes the previous entry, so no closeEntry call is needed
                        // between files.
                        zipout.putNextEntry(zipEntry);
                        int r = 0;
                        while ((r = inputStream.read(b, 0, logBuffSize)) != -1) {
                            zipout.write(b, 0, r);
                        }
                    } catch (IOException e) {
                        // A failure inside one file is printed and the loop goes on; the entry
                        // already started may hold only part of that file.
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return new File(path + "/IDExpert_all_log.zip");
    }


    /**
     * log writes each constant's label, not its name, so PUSH_RECORD appears as "[Push record]".
     */
    public enum LogCategory {
        UNKNOWN("Unknown"),
        APPLICATION("Application"),
        DEVICE_INFO("Device info"),
        View("View"),
        FLOW("Flow"),
        ALERT("Alert"),
        ALERT_ACTION("Alert action"),
        CHECK("Check"),
        DATA("Data"),
        LINK("link"),
        HOTFIX("Hotfix"),
        PUSH("Push"),
        PUSH_RECORD("Push record"),
        PROFILE("Profile"),
        PROFILE_LIST("Profile list"),
        PFG("PFG"),
        PSG("PSG"),
        REGISTER("Register"),
        BIOMETRICE("Biometrics"),
        PERMISSION("Permission"),
        UPLOAD("Upload"),
        OTP("OTP"),
        FIDO("Fido"),
        NETWORK("Network"),
        CAMERA("Camera"),
        GEOFENCING("Geofencing");
        private String label;

        LogCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
