/*
 * Shows a pattern-lock dialog that either registers a pattern or checks a drawn pattern against
 * stored ones, and one of the checking modes also shows a transaction text. A caller picks the
 * mode through showRegister, showAuthentication or showTransaction, which store the keys and
 * callback before show(), and onCreateView then lays out the screen for that mode. Pattern
 * strings, a failure counter and a lock timestamp live in the shared preferences file
 * cg_fido_pattern_data, so the lock survives re-creating the dialog. Five wrong patterns lock
 * input for sixty seconds, and a handler ticks once per second to show the remaining time and to
 * unlock when it runs out.
 */
package com.miterio.fidouaf.authenticator.pattern;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.idexpert_c.R;

import java.util.List;

import app.fido.software.IndexUtil;
import app.fido.software.PatternAuthCallback;
import app.fido.software.PatternAuthTxCallback;
import app.fido.software.PatternCallback;
import app.fido.software.PatternRegisterCallback;

import app.fido.log.Log2;

import app.fido.storage.DataFileStore;

/**
 * Pattern lock dialog fragment used for registering and verifying a pattern.
 */
public class PatternDialogFragment extends DialogFragment
        implements PatternLockView.CallBack {
    /**
     * Displayed only in the transaction mode and set by showTransaction.
     */
    public String transactionText = "";
    /**
     * Compared against IndexUtil.decrement(1), (2) or (3), so one of the show methods must set it
     * before the view is created.
     */
    public int mode;
    /**
     * Registration progress: 1 while the first pattern is drawn, 2 once OK has accepted it and the
     * confirmation is expected.
     */
    public int step = 1;
    public PatternLockView patternLockView;
    public TextView hintTextView;
    public TextView transactionTextView;
    public String registerKey = "";
    /**
     * Preference keys whose stored patterns are accepted in the checking modes, and a match with
     * any one of them succeeds.
     */
    public List<String> authKeys;
    public ImageView cancelImageView;
    public Button clearButton;
    public Button okButton;
    public LinearLayout registerLayout;
    public PatternLockView.Pattern currentPattern;
    /**
     * Registration pattern kept from step 1 so it can be compared with the confirmation drawn in
     * step 2.
     */
    public PatternLockView.Pattern firstPattern;
    public PatternLockView.Pattern confirmPattern;
    /**
     * Reopened by onResume, isLocked and removePattern, each of which reassigns it.
     */
    public SharedPreferences preferences;
    /**
     * Counts consecutive wrong patterns, and the fifth one triggers the lock.
     */
    private final static String ERROR_COUNTER_KEY = "error_counter";
    /**
     * Holds the epoch milliseconds when the lock began, or 0 when input is unlocked.
     */
    private final static String LOCK_TIME_KEY = "lock_time";
    /**
     * Receives onSuccess after a match or a stored registration, and onError with a code after a
     * cancel or a preferences failure.
     */
    public PatternCallback callback;
    public final Handler handler = new Handler();
    /**
     * Created in onCreateView; while input is locked it reposts itself every second.
     */
    public Runnable lockTimerRunnable;

    /**
     * Sets visibility per mode: the register controls appear only in registration, and the
     * transaction text only in the transaction mode. step goes back to 1, so a re-created view
     * restarts registration from the first pattern.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arguments) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.pattern_lock_container, null);
        patternLockView = rootView.findViewById(R.id.lock_view_circle);
        patternLockView.setCallBack(this);
        step = 1;
        hintTextView = rootView.findViewById(R.id.hint_textView);
        showHint(R.string.cg_pattern_default_message);
        transactionTextView = rootView.findViewById(R.id.transaction_textView);
        transactionTextView.setVisibility(View.GONE);
        okButton = rootView.findViewById(R.id.pattern_ok);
        okButton.setOnClickListener((view)->onOkClick(view));
        cancelImageView = rootView.findViewById(R.id.cancel_imageView);
        cancelImageView.setOnClickListener((view)->onCancelClick(view));
        clearButton = rootView.findViewById(R.id.pattern_clear);
        clearButton.setOnClickListener((view)->onClearClick(view));
        registerLayout = rootView.findViewById(R.id.register_layout);
        if (mode == IndexUtil.decrement(2)) {
            registerLayout.setVisibility(View.GONE);
        } else if (mode == IndexUtil.decrement(3)) {
            registerLayout.setVisibility(View.GONE);
            transactionTextView.setVisibility(View.VISIBLE);
            transactionTextView.setText(transactionText);
        } else {
            registerLayout.setVisibility(View.VISIBLE);
        }
        lockTimerRunnable = () -> refreshLockCountdown();
        return rootView;
    }

    /**
     * Accepts the first drawn pattern during registration and asks for it again.
     *
     * @param view
     */
    private void onOkClick(View view) {
        // A pattern needs at least four nodes; a shorter pattern, or none, clears the grid and
        // shows the minimum.
        if (currentPattern != null && currentPattern.nodes.size() >= 4) {
            cancelImageView.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            firstPattern = currentPattern;
            patternLockView.clearPattern();
            // Moving to step 2 makes the next onPatternComplete treat the drawn pattern as the
            // confirmation.
            step++;
            showHint(R.string.cg_pattern_reg_repeat_message);
            okButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            registerLayout.setVisibility(View.GONE);
        } else {
            int mini = 4;
            showHint(R.string.cg_pattern_least_node_number_message, mini);
            patternLockView.clearPattern();
        }
    }

    /**
     * Closing through the icon dismisses the dialog and then reports error 25028 to the callback.
     */
    private void onCancelClick(View view) {
        dismiss();
        CGError.getErrorMessage(25028);
        callback.onError(25028);
    }

    private void onClearClick(View view) {
        patternLockView.clearPattern();
    }

    @Override
    public final void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        CGError.getErrorMessage(25028);
        callback.onError(25028);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog ignores back presses and touches outside it, so the cancel icon is the way
        // out.
        setCancelable(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // If the preferences cannot be opened, 25050 is reported; if a lock is still running,
            // the countdown resumes one second later.
            preferences = DataFileStore.getPreferences(getContext(), "cg_fido_pattern_data");
            if (isLocked(getContext())) {
                handler.postDelayed(lockTimerRunnable, 1000);
            }
        } catch (CGException e) {
            Log2.error("Pattern can't create sharedPreferences" + e.getMessage());
            CGError.getErrorMessage(25050);
            callback.onError(25050);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops the countdown while the dialog is hidden, and onResume restarts it.
        handler.removeCallbacks(lockTimerRunnable);
    }

    /**
     * Shows the remaining lock time every second until the lock expires.
     */
    private void refreshLockCountdown() {
        // Returns when the fragment is detached, so a late tick neither touches resources nor
        // reposts itself.
        if (getContext() == null) return;
        if (isLocked(getContext())) {
            // The remaining seconds are 60 minus the whole seconds elapsed: 15,400 ms since
            // LOCK_TIME_KEY gives 60 - 15 = 45.
            showHint(R.string.cg_pattern_lock_message, 5, 60 - ((System.currentTimeMillis() - preferences.getLong(LOCK_TIME_KEY, 0)) / 1000));
            handler.postDelayed(lockTimerRunnable, 1000);
        } else {
            resetLock();
        }
    }

    /**
     * Clears the error counter and lock time and re-enables input.
     */
    public final void resetLock() {
        // Each value is committed synchronously, so a following isLocked sees the cleared lock.
        final int errorCounter = 0;
        final long lockTime = 0;
        preferences.edit().putInt(ERROR_COUNTER_KEY, errorCounter).commit();
        preferences.edit().putLong(LOCK_TIME_KEY, lockTime).commit();
        // The view may be null when this runs through deletePatternAndReset before the dialog was
        // shown.
        if (patternLockView != null) patternLockView.setTouchEnabled(true);
        showHint(R.string.cg_pattern_default_message);
    }

    /**
     * Sets the checking mode without a transaction text; the raw List serves as the accepted
     * preference keys.
     */
    public final void showAuthentication(List l, FragmentManager fragmentManager, PatternAuthCallback callback) {
        authKeys = l;
        this.callback = callback;
        mode = IndexUtil.decrement(2);
        show(fragmentManager, "");
    }

    public final void showTransaction(List l, String txt, FragmentManager fragmentManager, PatternAuthTxCallback callback) {
        authKeys = l;
        this.callback = callback;
        mode = IndexUtil.decrement(3);
        transactionText = txt;
        show(fragmentManager, "");
    }


    /**
     * registerKey names the preference under which the confirmed pattern string is saved.
     */
    public final void showRegister(String key, FragmentManager fragmentManager, PatternRegisterCallback callback) {
        registerKey = key;
        this.callback = callback;
        mode = IndexUtil.decrement(1);
        show(fragmentManager, "");
    }


    /**
     * Handles a completed pattern: verifies it against the stored ones, or
     * stores it once the registration pattern has been confirmed.
     */
    public final int onPatternComplete(PatternLockView.Pattern pattern) {
        // Input is ignored while locked, and the method returns 0 in every branch.
        if (isLocked(getContext())) return 0;
        currentPattern = pattern;
        if (mode == IndexUtil.decrement(2) || mode == IndexUtil.decrement(3)) {
            boolean same = false;
            if (currentPattern != null) {
                String password = currentPattern.password;
                String savedPassword;
                for (String s : authKeys) {
                    // A key with no stored value reads as an empty string, which is then compared
                    // with the password string of the drawn pattern.
                    savedPassword = preferences.getString(s, "");
                    if (password.equals(savedPassword)) {
                        same = true;
                        break;
                    }
                }
            }
            if (same) {
                // A match clears any failure count before success is reported.
                resetLock();
                callback.onSuccess();
            } else {
                showHint(R.string.cg_pattern_not_correct);
                patternLockView.clearPattern();
                int errorCounter = preferences.getInt(ERROR_COUNTER_KEY, 0);
                errorCounter += 1;
                // Example: with 4 stored failures this attempt makes 5, so only the lock time is
                // written and the counter stays at 4 until resetLock sets it to 0. Below 5, the
                // new count is saved.
                if (errorCounter >= 5) {
                    int totalSecond = 60;
                    showHint(R.string.cg_pattern_lock_message, 5, totalSecond);
                    long now = System.currentTimeMillis();
                    // Storing the current time starts the sixty-second window that isLocked and
                    // the countdown measure from.
                    preferences.edit().putLong(LOCK_TIME_KEY, now).commit();
                    if (patternLockView != null) patternLockView.setTouchEnabled(false);
                    handler.postDelayed(lockTimerRunnable, 1000);
                } else {
                    preferences.edit().putInt(ERROR_COUNTER_KEY, errorCounter).commit();
                }
            }
        } else if (step == 2) {
            int mini = 4;
            if (currentPattern == null) {
                showHint(R.string.cg_pattern_least_node_number_message, mini);
                patternLockView.clearPattern();
            } else {
                confirmPattern = currentPattern;
                // A mismatch keeps step 2, so the user can redraw the confirmation without
                // repeating the first pattern.
                if (!firstPattern.equals(confirmPattern)) {
                    showHint(R.string.cg_pattern_not_same);
                    patternLockView.clearPattern();
                } else {
                    String password = confirmPattern.password;
                    // Only the pattern's password string is stored, under registerKey, replacing
                    // any earlier value.
                    preferences.edit().putString(registerKey, password).commit();
                    callback.onSuccess();
                }
            }
        }
        return 0;
    }

    /**
     * Deletes the stored pattern and then clears the failure counter and lock, all in the same
     * preferences file.
     */
    public final void deletePatternAndReset(Context context, String key) throws CGException {
        removePattern(context, key);
        resetLock();
    }

    public final void removePattern(Context context, String key) throws CGException {
        // Opens the preferences itself, so it works even if the dialog has never been shown.
        preferences = DataFileStore.getPreferences(context, "cg_fido_pattern_data");
        preferences.edit().remove(key).commit();
    }

    /**
     * Returns whether input is locked; an expired lock is reset.
     */
    public final boolean isLocked(Context context) {
        // Opening the preferences here also refreshes the field that the other methods read.
        try {
            preferences = DataFileStore.getPreferences(context, "cg_fido_pattern_data");
        } catch (CGException e) {
            Log2.error("Pattern can't create sharedPreferences" + e.getMessage());
            // A store that cannot be opened counts as locked, so input stays blocked.
            return true;
        }

        long lockTime = 0;
        if (preferences.getLong(LOCK_TIME_KEY, lockTime) == 0) {
            return false;
        } else if (System.currentTimeMillis() - preferences.getLong(LOCK_TIME_KEY, lockTime) > 60 * 1000) {
            resetLock();
            return false;
        } else {
            return true;
        }
    }

    public final void showHint(int messageResId, Object... formatArgs) {
        // Skips the update before the view exists or after the fragment is detached, since
        // getResources needs an attached fragment.
        if (null != hintTextView && isAdded()) {
            hintTextView.setText(getResources().getString(messageResId, formatArgs));
        }
    }
}
