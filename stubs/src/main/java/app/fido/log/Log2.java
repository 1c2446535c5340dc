/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The SDK's logger: writes to android.util.Log under the tag SdkSetup gives (default "CGFido"),
 * once enableLogging has been called.
 */
package app.fido.log;

import android.util.Log;

import a3.SdkSetup;

public final class Log2 {
    private static final Log2 INSTANCE = new Log2();
    private static volatile boolean enabled = false;
    private static volatile String tag = "CGFido";

    private Log2() {
    }

    public static Log2 instance() {
        return INSTANCE;
    }

    public void enableLogging() {
        enabled = true;
    }

    public static void install(SdkSetup setup) {
        tag = setup.getTag();
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
