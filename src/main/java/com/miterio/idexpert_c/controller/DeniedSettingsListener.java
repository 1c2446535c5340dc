/*
 * Handles the buttons of the dialog shown after a permission request is denied: the positive
 * button opens the system location source settings, any other button only logs, and the dialog is
 * always dismissed.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;
import android.content.Intent;

import app.log.AppLogger;

class DeniedSettingsListener implements DialogInterface.OnClickListener {
    final MainActivity owner;

    DeniedSettingsListener(MainActivity owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE.
        if (which == -1 ) {
            this.owner.logPermission(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: denied - Go to Setting");
            this.owner.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        } else {
            this.owner.logPermission(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: denied - Ignore");
        }
        dialog.dismiss();
    }
}
