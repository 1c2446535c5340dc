/*
 * Reports a rooted device from three checks in order, stopping at the first hit: the build tags, a
 * fixed list of su and Superuser paths, and running which su.
 */
package com.miterio.idexpert_c.model.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootUtil {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * A test-keys build, an su binary, or an su found by the system's which.
     */
    public static boolean isDeviceRooted(Context context) {
        String tags = Build.TAGS;
        // test-keys marks a build signed with the public test keys instead of release keys.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // which prints a path only when it finds su, so any output line means found; failing
            // to run it reads as not rooted.
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                // Ends the child process whether or not it finished.
                process.destroy();
            }
        }
    }
}
