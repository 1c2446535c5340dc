/*
 * Dialog click handler that dismisses the dialog and then finishes the scanner activity reached
 * through the stored RegisterListener; the registration success alert uses it.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

    final RegisterListener registerListener;

    FinishOnClickListener(RegisterListener listener) {
        this.registerListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        registerListener.activity.finish();
    }
}
