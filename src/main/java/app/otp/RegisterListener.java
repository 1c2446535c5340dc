/*
 * Receives callbacks from the Register flow and turns them into UI actions on the ScanFragment it
 * was built with. Most callbacks first check that the fragment still has an activity and then post
 * their work with runOnUiThread, so a result that arrives after the fragment is detached is
 * dropped; Register_Loading and Register_selectFidoVerificationMethod act on the calling thread,
 * and Register_CloseView does nothing. Handlers that end a step call the fragment's
 * resetInputState, which clears the static inputLocked flag set through Register_Loading and
 * restarts the camera when permission allows. Protection and verification choices are answered
 * through the SetVerificationCallback or AaidCallback passed in, either directly or through
 * VerificationChoiceListener and the fragment's dialogs.
 */
package app.otp;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.controller.URLRegisterActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.fido.FidoError;
import com.miterio.idexpert_c.model.util.Register.EnableProtection.EnableProtection;
import com.miterio.idexpert_c.model.util.Register.Register;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import authenticator.Aaid;
import authenticator.AaidCallback;

import java.util.LinkedHashMap;
import java.util.Map;

class RegisterListener implements Register.RegisterInterface {
    /**
     * Fragment whose views, commonUi and registerManager every handler works through;
     * MainActivityClick and VerificationChoiceListener also reach the fragment through this field.
     */
    final ScanFragment scanFragment;

    RegisterListener(ScanFragment fragment) {
        scanFragment = fragment;
    }

    @Override
    public void Register_Loading(boolean enable, String title, String message) {
        // Only the enabling call has an effect: lockInput sets inputLocked, disables manual input
        // and stops the camera, while title and message go nowhere; unlocking happens through
        // resetInputState in the success, failure, settings and scanner handlers.
        if (enable) {
            scanFragment.lockInput();
        }
    }

    @Override
    public void Register_onSuccess() {
        // getActivity returns null once the fragment is detached, so the result is dropped then
        // instead of posting to a missing activity.
        if (scanFragment.getActivity() != null) {
            scanFragment.getActivity().runOnUiThread(this::onRegisterSuccess);
        }
    }

    @Override
    public void Register_onFailed(FidoError err, String message) {
        if (scanFragment.getActivity() != null) {
            scanFragment.getActivity().runOnUiThread(() -> showFidoError(err, message));
        }
    }

    private void showFidoError(FidoError err, String message) {
        // Input is unlocked and the camera state re-checked before registerManager.fidoErrorAlert
        // builds the alert for err and message.
        scanFragment.resetInputState();
        scanFragment.registerManager.fidoErrorAlert(err, message);
    }

    private void onRegisterSuccess() {
        // The cast of getContext to MainActivity requires the fragment to be hosted by
        // MainActivity; navigation is refreshed before the dialog whose button, through
        // MainActivityClick, calls clickNavItem(R.id.T).
        scanFragment.resetInputState();
        ((MainActivity) scanFragment.getContext()).refreshNavigation();
        scanFragment.commonUi.showAlertDialog(null, scanFragment.getString(R.string.h), new MainActivityClick(this), false);
    }

    @Override
    public void Register_Alert(String title, String message, String positiveTitle, String negativeTitle, int iconResId, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, boolean isCancel, Profile profile) {
        if (scanFragment.getActivity() != null) {
            scanFragment.getActivity().runOnUiThread(() -> showRegisterAlert(positiveListener, negativeListener, message, negativeTitle, positiveTitle, isCancel, iconResId, title));
        }
    }

    private void showRegisterAlert(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, String message, String negativeTitle, String positiveTitle, boolean isCancel, int iconResId, String title) {
        // The first matching rule picks the dialog: both listeners present gives the two-button
        // dialog; otherwise a non-zero iconResId gives the no-title FIDO dialog; otherwise a
        // non-null positiveTitle gives a titled dialog with that button; otherwise a non-null
        // title gives a plain titled dialog; else a message-only dialog. For example
        // positiveListener null, iconResId 0 and positiveTitle "OK" ends in
        // showAlertDialogWithPositive.
        if (positiveListener != null && negativeListener != null) {
            scanFragment.commonUi.showAlertDialog(message, negativeTitle, positiveTitle, positiveListener, negativeListener, isCancel);
            return;
        }

        if (iconResId != 0) {
            scanFragment.commonUi.showFidoAlertDialogNoTitle(message, positiveTitle, negativeTitle, negativeListener);
            return;
        }

        if (positiveTitle != null) {
            scanFragment.commonUi.showAlertDialogWithPositive(title, message, positiveTitle, negativeListener, isCancel);
            return;
        }

        if (title != null) {
            scanFragment.commonUi.showAlertDialog(title, message, negativeListener, isCancel);
            return;
        }

        scanFragment.commonUi.showAlertDialog(message, negativeListener);
    }

    @Override
    public void Register_openFingerSetting() {
        if (scanFragment.getActivity() != null) {
            scanFragment.getActivity().runOnUiThread(this::openSecuritySettings);
        }
    }

    private void openSecuritySettings() {
        // Input is unlocked before the system security settings screen opens, so scanning is
        // usable again when the user comes back.
        scanFragment.resetInputState();
        Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        scanFragment.startActivity(intent);
    }

    @Override
    public void Register_EditDialog(String title, View view, DialogInterface.OnClickListener listener) {
        if (scanFragment.getActivity() != null) {
            scanFragment.getActivity().runOnUiThread(() -> showEditDialog(title, view, listener));
        }
    }

    private void showEditDialog(String title, View view, DialogInterface.OnClickListener listener) {
        scanFragment.commonUi.createEditDialog(title, view, listener).show();
    }

    @Override
    public void Register_CloseView() {
    }

    @Override
    public void Register_Scanner(boolean bScanner) {
        if (scanFragment.getActivity() != null) {
            // Whatever bScanner holds, the call unlocks input and re-checks the camera on the UI
            // thread.
            scanFragment.getActivity().runOnUiThread(this::resetInputState);
        }
    }

    private void resetInputState() {
        scanFragment.resetInputState();
    }

    @Override
    public void Register_showSetProtection(final EnableProtection.PROTECTION protectionID, SetVerificationCallback callback) {

        if (scanFragment.getActivity() != null) {
            scanFragment.getActivity().runOnUiThread(() -> showProtection(protectionID, callback));
        }
    }

    private void showProtection(final EnableProtection.PROTECTION protectionID, final SetVerificationCallback callback) {
        // clearVerification runs before every branch. FIDO answers the callback with 1 and DISABLE
        // with 0 at once; FIDO_WITH_OTPPROTECTION and ENABLE_VERIFICATION show the full option
        // list; ENABLE_BIO_VERIFICATION first shows the two-row choice answered by
        // VerificationChoiceListener; UNKNOW shows the t0 error dialog with code -1, whose
        // dismissal unlocks input.
        scanFragment.registerManager.clearVerification();

        switch (protectionID) {
            case FIDO:
                callback.onSuccess(1, null);
                break;
            case FIDO_WITH_OTPPROTECTION:
            case ENABLE_VERIFICATION:
                scanFragment.showProtectionOptions(callback);
                break;
            case ENABLE_BIO_VERIFICATION:
                URLRegisterActivity.ProtectionChoice choice = new VerificationChoiceListener(this, callback);
                scanFragment.showBioVerificationChoice(choice);
                break;
            case DISABLE:
                callback.onSuccess(0, null);
                break;
            case UNKNOW:
                String errorMessage = scanFragment.getString(R.string.t0);
                scanFragment.showErrorDialog(-1, errorMessage);
                break;
        }
    }

    @Override
    public void Register_selectFidoVerificationMethod(int protectionID, final AaidCallback callback) {
        // Runs on the calling thread, without the activity check the other callbacks use.
        String title = scanFragment.getString(R.string.o3);

        // LinkedHashMap keeps insertion order, so the biometrics label is row 0 and the pattern
        // label row 1, and the row index from the dialog maps back through items to the same key;
        // if the two labels were the same text, the second put would replace the first and one row
        // would remain.
        final Map<String, Aaid> map = new LinkedHashMap<>();
        String biometrics = scanFragment.getString(R.string.M0);
        map.put(biometrics, Aaid.BIOMETRICS);

        // protectionID 1 uses the a1 label and any other value the Z0 label; both map to
        // Aaid.PATTERN, so only the shown text differs.
        if (protectionID == 1) {
            map.put(scanFragment.getString(R.string.a1), Aaid.PATTERN);
        } else {
            map.put(scanFragment.getString(R.string.Z0), Aaid.PATTERN);
        }

        final String[] items = map.keySet().toArray(new String[0]);
        scanFragment.commonUi.createListDialog(title, items, false, (dialog, which) -> handleMethodSelected(map, items, callback, dialog, which)).show();
    }

    private static void handleMethodSelected(Map<String, Aaid> map, String[] items, AaidCallback callback, DialogInterface dialog, int which) {
        // which is the tapped row's index into items, for example 0 gives Aaid.BIOMETRICS, which
        // is passed to callback.onSelected.
        callback.onSelected(map.get(items[which]));
    }
}
