/*
 * Dialog click handler used after a successful registration: any button press casts the scan
 * fragment's context to MainActivity and calls clickNavItem with R.id.T.
 */
package app.otp;

import android.content.DialogInterface;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.MainActivity;

class MainActivityClick implements DialogInterface.OnClickListener {
    final RegisterListener registerListener;

    MainActivityClick(RegisterListener listener) {
        registerListener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) registerListener.scanFragment.getContext()).clickNavItem(R.id.T);
    }
}
