/*
 * Listener for the FIDO error dialog that uploads logs through the activity's LogUploader,
 * ignoring which button fired it.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;

class UploadLogListener implements DialogInterface.OnClickListener {

    final RegisterUiCallback holder;

    UploadLogListener(RegisterUiCallback uiCallback) {
        holder = uiCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.activity.logUploader.upload();
    }
}
