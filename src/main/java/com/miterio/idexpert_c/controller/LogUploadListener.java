/*
 * Dialog button listener that, on any click, builds a LogUploader from the activity held by the
 * given RegisterCallback and uploads the logs.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;

import com.miterio.idexpert_c.model.util.Log.LogUploader;

class LogUploadListener implements DialogInterface.OnClickListener {
    final RegisterCallback registerCallback;

    LogUploadListener(RegisterCallback callback) {
        registerCallback = callback;
    }

    @Override
    public void onClick(DialogInterface di, int n) {
        new LogUploader(registerCallback.activity).upload();
    }
}
