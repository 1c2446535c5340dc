/*
 * Handles the buttons of the notification-denial dialog. The positive button opens the system
 * notification settings for the app's package. Any other button finishes the PermissionActivity
 * through finishWithResult. The dialog is dismissed in both cases.
 */
package com.miterio.idexpert_c.controller;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;

class DialogClickListener implements
        DialogInterface.OnClickListener {
    /**
     * Used to read the package name and to start or finish that activity.
     */
    final PermissionActivity permissionActivity;

    DialogClickListener(PermissionActivity permissionActivity) {
        this.permissionActivity = permissionActivity;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, permissionActivity.getPackageName());
            permissionActivity.startActivity(intent);
        } else {
            permissionActivity.finishWithResult();
        }
        dialog.dismiss();
    }
}
