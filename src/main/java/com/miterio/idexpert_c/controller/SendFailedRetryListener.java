/*
 * Listener for the HTTP error dialog: any press calls sendFailed on the activity's Register,
 * ignoring which button fired.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;

class SendFailedRetryListener implements DialogInterface.OnClickListener {

    final SendDataListener holder;

    SendFailedRetryListener(SendDataListener listener) {
        holder = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.activity.register.sendFailed();
    }
}
