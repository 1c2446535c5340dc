/*
 * Returns the device's most preferred supported ABI, or "unknown" if the list is empty or reading
 * it throws.
 */
package com.miterio.idexpert_c.model.util.DeviceInfo;

import android.os.Build;

public class DeviceInfo {
    public static String getCpuAbi() {
        String cpuAbi = "unknown";
        try {
            String ab[] = Build.SUPPORTED_ABIS;
            if (ab != null && ab.length > 0) {
                cpuAbi = ab[0];
            }
        } catch (Exception e) {
        }

        return cpuAbi;
    }
}
