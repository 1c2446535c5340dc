/*
 * Stand-in for the Umeng common SDK (the push cloud cannot be reached here, and the served SDK's classes fail the
 * JVM's bytecode verification). Written from UmengHelper's calls: there is nothing to configure without the cloud.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
