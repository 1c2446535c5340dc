/*
 * Click handler for the biometric-lock dialog: any press restarts verification on the given
 * activity, through FIDO when its isFido flag is set and through fingerprint otherwise.
 */
package com.miterio.idexpert_c.controller;

import android.content.DialogInterface;

class VerifyDialogClickListener implements DialogInterface.OnClickListener {
    final PushVerifyActivity activity;

    VerifyDialogClickListener(PushVerifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.isFido) {
            activity.verifyWithFido();
        } else {
            activity.startFingerprintVerify();
        }
    }
}
