/*
 * Static device helpers with no shared state: a network check through ConnectivityManager, a read
 * of the global automatic-time setting, a test of Build fields for emulator values, and a browser
 * launch for a URL with added query parameters. None of them calls another.
 */
package com.miterio.idexpert_c.model.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;

public class CommonUtils {

    /**
     * True when the active network has a Wi-Fi, cellular, Ethernet or Bluetooth transport.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        // No default network, such as in airplane mode, means offline.
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Capabilities can be null if the network goes away between the two calls. Only the
        // transport is tested, not internet capability or validation, so a Wi-Fi link with no
        // internet access still counts.
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * True when the device takes its date and time from the network.
     */
    public static boolean isTimeAutomatic(Context context) {
        // AUTO_TIME reads 1 when enabled; a missing setting falls back to 0 and so reads as
        // manual.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * The usual Build values of the SDK emulators (goldfish/ranchu), Genymotion and generic images.
     */
    public static boolean isRunningOnEmulator() {
        // One match is enough; for example a FINGERPRINT starting with "generic" or a HARDWARE
        // containing "ranchu" returns true. BRAND and DEVICE count only together.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.startsWith("sdk_")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("vbox86p")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox86");
    }

    /**
     * Opens url in the browser, with params (may be null) appended as query parameters.
     */
    public static void openURL(Context context, String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Parameters are appended after any query already in url, not merged;
                // appendQueryParameter encodes keys and values.
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        // NEW_TASK lets a context that is not an activity start the browser. With no app to handle
        // the URL, startActivity throws ActivityNotFoundException to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
