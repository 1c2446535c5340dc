/*
 * Dialog used below API 28 to collect a fingerprint with FingerprintManager. The launcher sets the
 * title, transaction text, crypto object and CryptoCallback before showing it, and onCreateView
 * builds the layout plus a FingerprintAuthCallback2 controller over the icon and status views. The
 * controller listens only while the fragment is resumed: onResume starts it with the stored crypto
 * object and onPause stops it. The cancel button and an unavailable sensor each dismiss the dialog
 * and report an ErrorCode through the callback.
 */
package app.biometric;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.idexpert_c.R;
import com.miterio.fidouaf.client.ErrorCode;

public final class FingerprintDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, FingerprintAuthCallback2.AuthListener {

    public Button cancelButton;
    public String title;
    /**
     * Defaults to empty, so the text view shows a blank string when no transaction text is set.
     */
    public String transactionText = "";
    public FingerprintManager.CryptoObject cryptoObject;
    public CryptoCallback callback;
    public FingerprintAuthCallback2 controller;

    public FingerprintDialogFragment() {
    }

    public void setCryptoObject(final FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    /**
     * Stores the title for onCreateView and, if the dialog already exists, updates it at once.
     */
    public void setTitle2(final String title) {
        this.title = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    public void setCallback(final CryptoCallback callback) {
        this.callback = callback;
    }

    public void setTransactionText(final String transactionText) {
        this.transactionText = transactionText;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the crypto object, callback and
        // controller are not lost when the activity is recreated.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // Back presses and outside taps do not close the dialog; the cancel button is the user's
        // way out, and it reports USER_CANCELLED.
        setCancelable(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // An empty title is replaced by the default legacy fingerprint string.
        if ("".equals(title)) {
            title = getString(R.string.cg_legacy_finger_auth);
        }
        getDialog().setTitle(title);
        final View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.cg_fingerprint_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the dialog is already gone when the caller handles
                // USER_CANCELLED.
                dismiss();
                callback.onError(ErrorCode.USER_CANCELLED);
            }
        });
        final TextView transactionTextView = (TextView) v.findViewById(R.id.transaction_textView);
        transactionTextView.setText(transactionText);
        View fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        fingerprintContainer.setVisibility(View.VISIBLE);
        final FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        final ImageView icon = (ImageView) v.findViewById(R.id.fingerprint_icon);
        final TextView status = (TextView) v.findViewById(R.id.fingerprint_status);
        // A new controller is built on each view creation; onResume and onPause rely on it, and
        // the lifecycle runs onCreateView before the first onResume.
        controller = new FingerprintAuthCallback2(fingerprintManager, icon, status, this);
        return v;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Consumes only the IME Go action; other editor actions are left unhandled.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening, so the sensor is not held while the dialog is out of the foreground.
        controller.stopAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume. If fingerprint is unavailable, the dialog closes and reports
        // USER_NOT_ENROLLED; otherwise listening restarts with the same crypto object, including
        // after a pause.
        if (!controller.isFingerprintAvailable()) {
            dismiss();
            callback.onError(ErrorCode.USER_NOT_ENROLLED);
        } else {
            controller.startAuthentication(cryptoObject);
        }
    }
}
