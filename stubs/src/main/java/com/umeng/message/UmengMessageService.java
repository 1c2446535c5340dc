/*
 * Stand-in for the Umeng push SDK's message service (see PushAgent): each push is handed to onMessage, with the
 * message JSON in the intent extra "body".
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public abstract class UmengMessageService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onMessage(this, intent);
    }

    public abstract void onMessage(Context context, Intent intent);
}
