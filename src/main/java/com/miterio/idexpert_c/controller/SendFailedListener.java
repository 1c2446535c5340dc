/*
 * Listener for the empty-result dialog: any press calls sendFailed on the activity's Register.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;

class SendFailedListener implements DialogInterface.OnClickListener {

    final SendDataListener holder;

    SendFailedListener(SendDataListener listener) {
        holder = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.activity.register.sendFailed();
    }
}
