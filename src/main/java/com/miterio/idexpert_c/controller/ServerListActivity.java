/*
 * Shows the stored profiles in a vertical list and lets the user pick the active profile, or
 * rename, inspect, delete, reorder or protect profiles. ProfileListAdapter calls back into this
 * activity through OnProfileListener. A tap either activates a profile and closes the screen, or,
 * in select mode, toggles the profile's entry in selectedProfiles, which is keyed by serial number
 * and shared with the adapter. Deletion goes through removeProfile, which deregisters FIDO keys
 * first for FIDO profiles and only then deletes through ProfileManager and refreshes the adapter.
 * Protection changes run checkVerification (a biometric or code check) before enableProtection,
 * which saves the new verification state through ProfileManager.
 */
package com.miterio.idexpert_c.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ProfileListAdapter;
import app.log.AppLogger;
import app.otp.OtpDetailFragment;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.sdk.DeRegisterCallback;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.Extends.BaseActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.fido.FidoHelper;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_c.model.util.Register.EnableProtection.EnableProtection;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerListActivity extends BaseActivity implements ProfileListAdapter.OnProfileListener {
    private ProfileManager profileManager;
    private SharedPreferences preferences;
    private RecyclerView recyclerView;
    private ProfileListAdapter profileAdapter;
    private CommonUI commonUI;

    /**
     * True while the list shows checkboxes; onProfileClick uses it to decide between toggling a
     * selection and activating the profile.
     */
    private boolean selectMode = false;
    /**
     * Maps each profile serial number to its checked flag. It is created on the first entry to
     * select mode, refilled with false for every profile on each entry, handed to the adapter
     * through setSelectedMap, and emptied when select mode ends.
     */
    private Map selectedProfiles;

    private Button cancelButton, deleteButton, sortDoneButton;
    private ImageButton backButton;

    private ItemTouchHelper.Callback touchCallback;
    private ItemTouchHelper itemTouchHelper;

    private BiometricControl biometricControl;
    private Context context;

    /**
     * Time in milliseconds of the last accepted options click. Starting at 0 means the first click
     * passes the debounce in onOptionsClick.
     */
    private long lastClickTime = 0;

    /**
     * Enabling hides the back button and shows cancel and delete. Disabling restores back and
     * empties selectedProfiles, so old checks are not carried into the next selection. The adapter
     * is updated last so it can redraw the rows with or without checkboxes.
     */
    private void setSelectMode(boolean enable) {
        if (enable) {
            backButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            sortDoneButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            sortDoneButton.setVisibility(View.GONE);
            selectedProfiles.clear();
        }
        selectMode = enable;
        profileAdapter.setSelectMode(enable);
    }

    /**
     * Called once from setupRecyclerView, after bindViews has looked up all four buttons.
     */
    private void initListeners() {
        cancelButton.setOnClickListener(v -> setSelectMode(false));
        deleteButton.setOnClickListener(v -> deleteSelectedProfiles());

        sortDoneButton.setOnClickListener(v -> exitSortMode(v));

        backButton.setOnClickListener(v -> finish());
    }

    /**
     * Removes every FIDO registration of the profile, with the result normally reported through
     * the callback. If constructing the helper or deregistering throws a CGException with code
     * 25050, the exception is logged, onDeRegisterComplete is called anyway so the profile still
     * gets deleted, and three private preference files are emptied. Any other error code is only
     * logged, so the callback never runs and the profile stays in the list.
     */
    private void deregisterFido(Profile profile, DeRegisterCallback deregAllCallback) {
        try {
            FidoHelper fidoHelper = new FidoHelper(this, profile, profile.isFidoAllowWeakType());
            fidoHelper.deregisterAll(profile, deregAllCallback).log(profile.getShortSn(), getClass());
        } catch (CGException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
            if (e.getErrorCode() == 25050) {
                deregAllCallback.onDeRegisterComplete();
                // clear all keyinfo
                getSharedPreferences("0076#0001_data", MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("0076#0003_data", MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("0076#9001_data", MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    /**
     * Deletes through ProfileManager and returns the remaining profiles for the adapter. If no
     * profiles remain, the activity closes. Otherwise, when ProfileManager reports no selected
     * profile, the first remaining profile is made the selected one.
     */
    private List deleteProfile(Profile profile) {
        List<Profile> profiles = profileManager.deleteProfile(profile);
        if (profiles.isEmpty()) {
            finish();
        } else {
            Profile p = profiles.get(0);
            if (p != null && profileManager.getSelectProfile() == null) {
                p.setSelected(preferences).log(p.getShortSn(), getClass());
            }
        }
        return profiles;
    }

    /**
     * For FIDO profiles, deletion and the list refresh wait for deregistration to complete. On
     * failure only a log entry is written, and the profile stays listed.
     */
    private void removeProfile(Profile profile) {
        if (profile.isFidoToken()) {
            deregisterFido(profile, new DeRegisterCallback() {
                @Override
                public void onDeRegisterComplete() {
                    AppLogger.getInstance().log(null, 1, "[ServerListActivity.deleteProfile] onDeRegisterComplete");
                    profileAdapter.setProfileList(deleteProfile(profile));
                }

                @Override
                public void onDeRegisterFailed(int ret, String msg) {
                    AppLogger.getInstance().log(null, 1, "[ServerListActivity.deleteProfile] " + msg + "(" + ret + ")");
                }
            });
        } else {
            profileAdapter.setProfileList(deleteProfile(profile));
        }
    }

    /**
     * After confirmation, removes every checked profile. Removal of FIDO profiles can finish later
     * inside their callbacks, but select mode ends as soon as the loop finishes.
     */
    private void deleteSelectedProfiles() {
        String confirmMessage = getResources().getString(R.string.confirm_delete_selected);

        commonUI.showAlertDialogNoTitle(confirmMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The raw map is iterated through an unchecked cast. Its values are Booleans
                    // because only false or negated flags are ever put into it.
                    for (Map.Entry<String, Boolean> entry : (Set<Map.Entry>) selectedProfiles.entrySet()) {
                        if (entry.getValue()) {
                            removeProfile(profileManager.getProfile(entry.getKey()));
                        }
                    }
                    setSelectMode(false);
                }
                dialog.dismiss();
            }
        });
    }

    private void bindViews() {
        cancelButton = findViewById(R.id.cancel_button);
        deleteButton = findViewById(R.id.delete_button);
        sortDoneButton = findViewById(R.id.done_button);
        backButton = findViewById(R.id.back_button);
        recyclerView = findViewById(R.id.profile_recycler_view);
        setupRecyclerView();
    }

    /**
     * Leaves sort mode by restoring the header buttons and detaching the drag helper so rows can
     * no longer be dragged. A new helper is built on the next sort.
     */
    private void exitSortMode(View v) {
        setDragMode(false); // 結束拖移模式
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null); // 解除拖移綁定
        }
    }

    /**
     * Matches the chosen text against the localized labels. "Select" seeds every profile as
     * unchecked before entering select mode, so onProfileClick always finds a value to negate.
     * "Sort" turns on drag mode and attaches a new ItemTouchHelper built from the adapter's inner
     * ItemMoveCallback.
     */
    private void onOptionSelected(String[] options, DialogInterface dialog, int which) {
        if (options[which].equals(getResources().getString(R.string.option_select))) {
            if (selectedProfiles == null)
                selectedProfiles = new HashMap();
            List<Profile> profileList = profileManager.getProfileList();
            for (Profile profile : profileList) {
                selectedProfiles.put(profile.getSn(), false);
            }
            profileAdapter.setSelectedMap(selectedProfiles);
            setSelectMode(true);

        } else if (options[which].equals(getResources().getString(R.string.option_sort))) {
            setDragMode(true); // 開啟排序模式

            touchCallback = profileAdapter.new ItemMoveCallback();
            itemTouchHelper = new ItemTouchHelper(touchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView); // 綁定 RecyclerView
        }
    }

    /**
     * Dismisses the dialog first, then maps the chosen entry back by its label: the first method
     * leads to FIDO, the second to code setup, and anything else to cancel.
     */
    private static void handleChoice(ArrayList listItemsMethod, String methodOne, URLRegisterActivity.ProtectionChoice callback, String methodTwo, DialogInterface dialog, int i) {
        dialog.dismiss();

        if (listItemsMethod.get(i).equals(methodOne)) {
            callback.onFidoSelected();
        } else if (listItemsMethod.get(i).equals(methodTwo)) {
            callback.onSetVerification();
        } else {
            callback.onCancel();
        }
    }

    /**
     * Sort mode shows only the done button, and leaving it shows only the back button. The
     * adapter's drag flag is updated in both cases.
     */
    private void setDragMode(boolean enableDragMode) {
        if (enableDragMode) {
            backButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            sortDoneButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            sortDoneButton.setVisibility(View.GONE);
        }
        profileAdapter.setDragMode(enableDragMode);
    }

    /**
     * Passes four resource strings, in this order, as the labels array to CommonUI.setProtection.
     * The chosen sensitivity and code come back through the callback's onSuccess.
     */
    private void showProtectionDialog(SetVerificationCallback setVerificationCallback) {

        ArrayList listItems = new ArrayList();
        listItems.add(getString(R.string.protection_title));
        listItems.add(getString(R.string.protection_message));
        listItems.add(getString(R.string.protection_title));
        listItems.add(getString(R.string.protection_button));
        String[] verificationTypes = (String[]) listItems.toArray(new String[0]);

        commonUI.setProtection(setVerificationCallback, verificationTypes);
    }

    /**
     * Creates a new BiometricControl on every call. Lockout, error and failure messages are shown
     * as toasts, and help messages are ignored. Either success callback, from the fingerprint API
     * or from BiometricPrompt, continues to enableProtection.
     */
    private void verifyWithBiometric(Profile profile) {
        biometricControl = new BiometricControl(context);
        biometricControl.setBiometricControlHolder(new BiometricControlHolder() {

            @Override
            public void BiometricLock(int errorCode, CharSequence errString) {
                Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void BiometricOnAuthenticationError(int errorCode, CharSequence errString) {
                Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void BiometricOnAuthenticationHelp(int errorCode, CharSequence helpString) {
            }

            @Override
            public void BiometricOnAuthenticationFailed(String errString) {
                Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                enableProtection(profile);
            }

            @Override
            public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                enableProtection(profile);
            }

        });
        String biometricDescription = getString(R.string.biometric_description);
        String negativeButtonText = getString(R.string.biometric_negative_button);
        // API 28 and later use the overload that takes a context; older versions use the
        // four-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            biometricControl.show(context, biometricDescription, negativeButtonText);
        } else {
            biometricControl.show(biometricDescription, negativeButtonText, true, null);
        }
        biometricControl.setEnable(true);
    }

    /**
     * Lists FIDO and code as protection methods and passes the user's pick through handleChoice to
     * protectionChoice.
     */
    private void showBiometricChoice(URLRegisterActivity.ProtectionChoice protectionChoice) {

        String title = getString(R.string.protection_title);
        String message = getString(R.string.protection_choice_message);

        ArrayList listItemsMethod = new ArrayList();
        String methodOnes = getString(R.string.protection_choice_fido);
        String methodTwo = getString(R.string.protection_choice_code);
        listItemsMethod.add(methodOnes);
        listItemsMethod.add(methodTwo);
        String[] options = (String[]) listItemsMethod.toArray(new String[0]);

        commonUI.createListDialog(title, message, options, false,
                (dialogListMethod, whichMethod) -> {
                    handleChoice(listItemsMethod, methodOnes, protectionChoice, methodTwo, dialogListMethod, whichMethod);
                });
    }

    /**
     * Confirms the user before protection settings change: state 1 asks for biometrics and state 2
     * asks for the stored code. Any other state does nothing. The profile menu only offers this
     * for a nonzero state on a profile that is not a FIDO token.
     */
    private void checkVerification(Profile profile) {
        if (profile.getVerificationState() == 1) {
            verifyWithBiometric(profile);
        } else if (profile.getVerificationState() == 2) {
            String verifyCode = "";
            String title = getString(R.string.verify_title);
            String message = getString(R.string.verify_message);
            String buttonText = getString(R.string.verify_button);

            commonUI.checkProtection(verifyCode, title, message, buttonText, new CheckVerificationCallback() {
                @Override
                public void onFailed(int resultCode, String resultMessage) {
                    // A result code of 0 is treated as a silent failure, with no log entry and no
                    // alert.
                    if (resultCode != 0) {
                        AppLogger.getInstance().log(AppLogger.LogCategory.PROFILE, 1, String.format("%s(%d)", resultMessage, resultCode));
                        commonUI.showAlertDialog(resultMessage, null);
                    }
                }

                @Override
                public void onSuccess(String verifiedCode) {
                    // The entered code must equal the stored one. On a mismatch an alert is shown
                    // and the protection settings stay unchanged.
                    if (profile != null && !profile.getVerificationCode().equals(verifiedCode)) {
                        commonUI.showAlertDialog(getString(R.string.verification_code_mismatch), null);
                    } else {
                        enableProtection(profile);
                    }
                }
            });
        }
    }

    /**
     * Needs profileAdapter to exist already, which onCreate ensures before calling bindViews.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(profileAdapter);
        initListeners();
    }

    /**
     * EnableProtection.checkEnableProtection picks the flow. ENABLE_VERIFICATION goes straight to
     * the protection dialog, ENABLE_BIO_VERIFICATION first asks for FIDO or code, and UNKNOW shows
     * a failure toast. Each success path removes this serial from OtpDetailFragment.verifiedCodes,
     * then saves the new state and code through ProfileManager.
     */
    public void enableProtection(Profile profile) {

        switch (EnableProtection.checkEnableProtection(this, profile)) {
            case ENABLE_VERIFICATION:
                showProtectionDialog(new SetVerificationCallback() {

                    @Override
                    public void onFailed(int resultCode, String resultMessage) {
                        Toast.makeText(context, getString(R.string.protection_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int otpSensitive, String verifyCode) {
                        if (OtpDetailFragment.verifiedCodes != null) {
                            OtpDetailFragment.verifiedCodes.remove(profile.getSn());
                        }
                        profile.setVerificationState(otpSensitive);
                        profile.setVerificationCode(verifyCode);
                        profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
                        String message = getString(R.string.protection_enabled);
                        commonUI.showAlertDialog(message, null);
                    }

                });
                break;
            case ENABLE_BIO_VERIFICATION:
                showBiometricChoice(new URLRegisterActivity.ProtectionChoice() {
                    @Override
                    public void onCancel() {
                        Toast.makeText(context, getString(R.string.protection_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSetVerification() {
                        showProtectionDialog(new SetVerificationCallback() {
                            @Override
                            public void onFailed(int resultCode, String resultMessage) {
                                Toast.makeText(context, getString(R.string.protection_failed), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(int otpSensitive, String verificationCode) {
                                if (OtpDetailFragment.verifiedCodes != null) {
                                    OtpDetailFragment.verifiedCodes.remove(profile.getSn());
                                }
                                String message = getString(R.string.protection_enabled);
                                profile.setVerificationState(otpSensitive);
                                profile.setVerificationCode(verificationCode);
                                profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
                                commonUI.showAlertDialog(message, null);
                            }
                        });
                    }

                    @Override
                    public void onFidoSelected() {
                        if (OtpDetailFragment.verifiedCodes != null) {
                            OtpDetailFragment.verifiedCodes.remove(profile.getSn());
                        }
                        // FIDO protection stores state 1 with no code, and checkVerification later
                        // treats state 1 as a biometric check.
                        profile.setVerificationState(1);
                        profile.setVerificationCode(null);
                        profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
                        String message = getString(R.string.protection_enabled);
                        commonUI.showAlertDialog(message, null);
                    }
                });
                break;
            case UNKNOW:
                Toast.makeText(this, getString(R.string.protection_failed), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Pre-fills the current name and shows the account as the hint. Blank input falls back to the
     * account: for example, "  " trims to "" and the account is stored. Saving persists the
     * profile and redraws the whole list.
     */
    public void showRenameDialog(Profile profile) {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_profile_name, null);
        final EditText accountName = layout.findViewById(R.id.profile_name_edit_text);
        accountName.setText(profile.getFullName());
        accountName.setHint(profile.getAccount());

        Dialog dialogProfileName = commonUI.createEditDialog(R.string.rename_title, layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String newName = accountName.getText().toString().trim();
                    if (newName.equals("")) {
                        newName = profile.getAccount();
                    }
                    profile.setFullName(newName);
                    profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
                    profileAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });

        dialogProfileName.show();
    }

    /**
     * The confirmation text is formatted with the profile's full name, and only the positive
     * button removes the profile.
     */
    public void confirmRemove(Profile profile) {

        String confirmMessage = getResources().getString(R.string.confirm_delete_profile, profile.getFullName());

        commonUI.showAlertDialogNoTitle(confirmMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    removeProfile(profile);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The verification option is added only for a profile with a nonzero verification state that
     * is not a FIDO token. For example, a state-2 non-FIDO profile gets four items and a FIDO
     * profile gets three. Because the length varies, clicks are resolved by label, not by index.
     */
    @Override
    public void onProfileMenu(Profile profile) {
        List listItems = new ArrayList();
        String showInfo = getResources().getString(R.string.option_show_info);
        String rename = getResources().getString(R.string.option_rename);
        String verifyCode = getResources().getString(R.string.option_verification);
        String remove = getResources().getString(R.string.option_delete);
        listItems.add(showInfo);
        listItems.add(rename);
        if (profile.getVerificationState() != 0 && !profile.isFidoToken())
            listItems.add(verifyCode);
        listItems.add(remove);
        String[] options = (String[]) listItems.toArray(new String[listItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listItems.get(which).equals(showInfo)) {
                    showProfileInfo(profile);
                } else if (listItems.get(which).equals(rename)) {
                    showRenameDialog(profile);
                } else if (listItems.get(which).equals(verifyCode)) {
                    checkVerification(profile);
                } else if (listItems.get(which).equals(remove)) {
                    confirmRemove(profile);
                }
            }
        }).show();
    }

    public void showProfileInfo(Profile profile) {
        String title = profile.getFullName();

        // The body shows the account and the serial number on separate lines.
        String msg = profile.getAccount() + "\n" +
                profile.getSn();

        commonUI.showAlertDialog(title, msg, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * In select mode, flips this serial's checked flag and enables delete only while at least one
     * profile is checked. The flip unboxes the stored value, so the serial must already have been
     * seeded by onOptionSelected. Outside select mode, the tapped profile becomes the active one
     * and the screen closes.
     */
    @Override
    public void onProfileClick(Profile profile) {
        if (selectMode) {
            selectedProfiles.put(
                    profile.getSn(),
                    !(Boolean) selectedProfiles.get(profile.getSn())
            );

            Boolean hasSelected = false;
            for (Map.Entry<String, Boolean> entry : (Set<Map.Entry>) selectedProfiles.entrySet()) {
                if (entry.getValue()) {
                    hasSelected = true;
                    break;
                }
            }
            deleteButton.setEnabled(hasSelected);
        } else {
            profile.setSelected(preferences).log(profile.getShortSn(), getClass());
            finish();
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Only animates the move on screen; the stored order changes through onProfileListChanged.
        profileAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onProfileListChanged(List profileList) {
        // Persists the reordered list that the adapter supplies.
        profileManager.updateProfileList(profileList);
    }

    @Override
    public void onOptionsClick() {
        // 防止狂點：1000ms 內只允許處理一次點擊
        long currentTime = System.currentTimeMillis();
        // A click is ignored when it comes less than 1000 ms after the last accepted one. For
        // example, with a click accepted at 5000, a click at 5400 gives a difference of 400 and is
        // ignored, and lastClickTime stays at 5000, so a click at 6000 passes. A difference of
        // zero or less is not blocked.
        if (0 < (currentTime - lastClickTime) && (currentTime - lastClickTime) < 1000) return;
        lastClickTime = currentTime;

        final String[] options = {
                getResources().getString(R.string.option_select),
                getResources().getString(R.string.option_sort)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, (dialog, which) -> onOptionSelected(options, dialog, which)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        profileManager = ProfileManager.getInstance();
        // Preferences must be set on ProfileManager before the selected profile and the list are
        // read. The selected profile is used directly for its serial, so it must be non-null here.
        profileManager.setPreferences(this);
        String defSn = profileManager.getSelectProfile().getSn();
        profileAdapter = new ProfileListAdapter(this, profileManager.getProfileList(), defSn);

        profileAdapter.setOnProfileListener(this);

        commonUI = new CommonUI(this);
        // Must run after the adapter is created, because setupRecyclerView attaches
        // profileAdapter.
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any dialog CommonUI still holds so it does not outlive the activity. commonUI
        // is cleared only in that case.
        if (commonUI != null && commonUI.getDialog() != null) {
            commonUI.getDialog().dismiss();
            commonUI.setDialog(null);
            commonUI = null;
        }
    }
}
