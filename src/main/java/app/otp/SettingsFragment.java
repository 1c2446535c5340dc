/*
 * Builds the settings screen and keeps its switches in step with stored state. onCreateView
 * creates the helpers, then calls initManagers before initViews, because loadSettings reads
 * settingManager and biometricControl. The PIN and fingerprint switches come from SettingManager,
 * and the others come from default SharedPreferences keys; user changes are written back to the
 * same place. Fingerprint is kept off unless a PIN exists and biometricControl allows fingerprint
 * use. Confirming an orientation change stores the flag and restarts the process.
 */
package app.otp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.log.AppLogger;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SettingManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.Log.LogUploader;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_c.model.view.CommonUI.Pin.SettingPinCallback;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsFragment extends Fragment {

	/**
	 * Set in onCreateView; null before the view is created.
	 */
	private Activity activity;
	private SharedPreferences prefs;

	private TextView versionText;
	private TextView policyText;
	private TextView lastUploadText;

	private Switch pinSwitch;
	private Switch fingerprintSwitch;

	private Switch notificationSwitch;
	private LinearLayout notificationContainer;
	private Switch orientationSwitch;
	private LinearLayout orientationContainer;
	private Switch autoPushSwitch;
	private Switch screenshotSwitch;

	private Button uploadButton;

	private CommonUI commonUi;
	private BiometricControl biometricControl;
	private SettingManager settingManager;

	private LogUploader logUploader;
	private ProfileManager profileManager;

	private int retryCount;
	private String pinText = "";

	/**
	 * Must run after initManagers, because loadSettings at its end uses the managers and every
	 * view found here.
	 */
	private void initViews(View view) {
		versionText   = view.findViewById(R.id.G0);
		policyText    = view.findViewById(R.id.t0);
		lastUploadText = view.findViewById(R.id.v0);

		pinSwitch         = view.findViewById(R.id.i0);
		fingerprintSwitch = view.findViewById(R.id.g0);

		notificationContainer   = view.findViewById(R.id.R);
		orientationContainer    = view.findViewById(R.id.S);

		notificationSwitch = view.findViewById(R.id.h0);
		orientationSwitch  = view.findViewById(R.id.j0);
		autoPushSwitch     = view.findViewById(R.id.f0);
		screenshotSwitch   = view.findViewById(R.id.k0);

		uploadButton = view.findViewById(R.id.k);

		loadSettings();
	}

	/**
	 * Both singletons are given the activity before loadSettings reads from them.
	 */
	private void initManagers() {

		profileManager = ProfileManager.getInstance();
		profileManager.setPreferences(activity);

		biometricControl = new BiometricControl(activity);
		settingManager = SettingManager.getInstance();
		settingManager.initPreferences(activity);

	}

	private String getAppVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.getInstance().logException(AppLogger.LogCategory.DEVICE_INFO, e);
		}
		return pInfo.versionName;
	}

	/**
	 * Launches the app's launcher activity in a new, cleared task, finishes this activity and ends
	 * the process.
	 */
	private void restartApp() {
		Intent mStartActivity = getActivity().getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
		if (mStartActivity != null) {
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mStartActivity);
		}
		getActivity().finish();
		// Ends the whole process right after the new task is requested, so any in-memory state is
		// lost.
		System.exit(0);
	}

	/**
	 * The switch goes off first because fingerprint cannot be enabled; the positive button opens
	 * the system security settings.
	 */
	private void showSecuritySettingsPrompt() {
		fingerprintSwitch.setChecked(false);
		commonUi.showAlertDialogWithPositive(
				R.string.s1,
				R.string.o2,
				R.string.w1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
					}
				}, true);
	}

	/**
	 * Asks for the current PIN before enabling fingerprint. The negative button leaves fingerprint
	 * off.
	 */
	private void showFingerprintPinRequired() {
		View view = LayoutInflater.from(activity).inflate(R.layout.n, null);
		final EditText pinInput = view.findViewById(R.id.x);
		commonUi.createEditDialog(R.string.s1, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						fingerprintSwitch.setChecked(false);
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						String pin = pinInput.getText().toString().trim();
						// Length is checked after trim, which drops only outer spaces: " 123 "
						// becomes "123", which is 3 characters and shows the error without calling
						// verifyPIN.
						if (pin.length() < 4) {
							showFingerprintPinError();
							break;
						}
						boolean result = settingManager.verifyPIN(pin);
						if (!result) {
							showFingerprintPinError();
							break;
						}
						try {
							settingManager.enableFingerPrint(pin);
						} catch (UnsupportedEncodingException e) {
							AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE, e);
						}
						break;
				}
			}
		}).show();
	}

	private void showFingerprintPinError() {
		commonUi.showAlertDialog(R.string.A2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fingerprintSwitch.setChecked(false);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shown when no PIN exists; the button turns the switch back off, since fingerprint is only
	 * allowed with a PIN.
	 */
	private void showFingerprintPinRequired2() {
		commonUi.showAlertDialog(R.string.s1, R.string.D2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fingerprintSwitch.setChecked(false);
			}
		}, false);
	}

	/**
	 * Answering no restores the PIN switch. Answering yes removes the PIN and also disables
	 * fingerprint, because loadSettings never keeps fingerprint on without a PIN. The dialog is
	 * dismissed either way.
	 */
	private void confirmDisablePin() {
		commonUi.showAlertDialogNoTitle(R.string.O, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: // No
						pinSwitch.setChecked(true);
						break;
					case DialogInterface.BUTTON_POSITIVE: // Yes
						settingManager.removePIN();
						settingManager.disableFingerPrint();
						pinSwitch.setChecked(false);
						fingerprintSwitch.setChecked(false);
						break;
				}
				dialog.dismiss();
			}
		}, true);
	}

	private void showLastUploadTime() {
		// getString needs an attached fragment, so a detached fragment skips the update.
		if (getActivity() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long lastUploadTime = prefs.getLong("REPORT_LAST_UPLOAD_TIME", 0);
			// Zero is the default for a missing key and means no upload has been recorded, so the
			// label is cleared.
			if (lastUploadTime != 0) {
				Date date = new Date(lastUploadTime);
				String formattedDate = sdf.format(date);
				String text = getString(R.string.g3, formattedDate);
				lastUploadText.setText(text);
			} else {
				lastUploadText.setText("");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup order matters: activity, commonUi, prefs and logUploader must exist before
		// initManagers and initViews use them.
		View view = getLayoutInflater().inflate(R.layout.x, container, false);
		this.activity = getActivity();
		this.commonUi = new CommonUI((FragmentActivity) activity);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		this.logUploader = new LogUploader(getActivity());

		initManagers();
		initViews(view);

		showLastUploadTime();
		retryCount = 0;
		return view;
	}

	private void loadSettings() {

		// App version
		versionText.setText(getResources().getString(R.string.O3, getAppVersion()));

		// Policy Text
		policyText.setMovementMethod(LinkMovementMethod.getInstance());

		// Normalizes stored state at load. For example, with no PIN, disableFingerPrint is written
		// even if fingerprint was enabled before.
		if (settingManager.hasPIN()) {
			pinSwitch.setChecked(true);
			if (biometricControl.canUseFingerprint()) {
				fingerprintSwitch.setChecked(settingManager.isEnableFingerPrint());
			} else {
				settingManager.disableFingerPrint();
				fingerprintSwitch.setChecked(false);
			}
		} else {
			pinSwitch.setChecked(false);
			settingManager.disableFingerPrint();
			fingerprintSwitch.setChecked(false);
		}

		// Bind listeners
		bindListeners();

		uploadButton.setOnClickListener(new View.OnClickListener() {
			private void onUploadFinished(DialogInterface dialog, int which) {
				showLastUploadTime();
			}

			@Override
			public void onClick(View view) {
				// When the upload finishes, the last-upload label is read again from prefs.
				logUploader.upload((dialog, which) -> onUploadFinished(dialog, which));
			}
		});

		// Only on API 33 and above is the notification row shown; the stored flag defaults to
		// true.
		if (Build.VERSION.SDK_INT >= 33) {
			notificationContainer.setVisibility(View.VISIBLE);
			notificationSwitch.setChecked(prefs.getBoolean("checkNotificationPermission", true));
		} else {
			notificationContainer.setVisibility(View.GONE);
		}

		orientationSwitch.setChecked(prefs.getBoolean("SCREEN_ORIENTATION", false));
		autoPushSwitch.setChecked(prefs.getBoolean("AUTO_GET_PUSH", true));

		// The orientation row is shown only on large screens, as judged by isTablet.
		if (getContext() != null && isTablet(getContext())) {
			orientationContainer.setVisibility(View.VISIBLE);
		} else {
			orientationContainer.setVisibility(View.GONE);
		}

		// Resets the PIN switch to hasPIN again and makes sure it is enabled.
		refreshPinSwitch();
		boolean screenshot = prefs.getBoolean("SCREENSHOT", false);
		screenshotSwitch.setChecked(screenshot);

	}

	/**
	 * To determine whether or not a device is a tablet we can use the following piece of code.
	 */
	public static boolean isTablet(Context context) {
		// Keeps only the screen-size bits. LARGE and XLARGE pass because XLARGE has the higher
		// value; NORMAL and SMALL fail.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The stored value is read when the dialog opens, before anything is written. The two
	 * listeners either put the switch back to that value or store the flipped value and restart.
	 */
	private void showOrientationDialog(View view) {
		final boolean isLandscape = prefs.getBoolean("SCREEN_ORIENTATION", false);

		final int titleRes = R.string.z;
		final int confirmRes = R.string.G;
		final int cancelRes = R.string.u2;

		String whichMode = isLandscape ? getString(R.string.T) : getString(R.string.v2);

		// The message names the current mode and the label of the cancel button.
		String message = getString(R.string.B, whichMode, getString(cancelRes));

		commonUi.showAlertDialog(
				getString(titleRes),
				message,
				confirmRes,
				cancelRes,
				(dialog, which) -> restoreOrientationSwitch(isLandscape, dialog, which),
				(dialog, which) -> applyOrientationChange(isLandscape, dialog, which),
				false
		);
	}

	private void refreshPinSwitch() {
		pinSwitch.setEnabled(true);
		pinSwitch.setChecked(settingManager.hasPIN());
	}

	/**
	 * Runs on every checked change, programmatic ones included, and writes the state at once.
	 */
	private void setAutoGetPush(CompoundButton button, boolean isChecked) {
		prefs.edit().putBoolean("AUTO_GET_PUSH", isChecked).apply();
	}

	private void toggleScreenshot(View view) {

		// The click has already toggled the switch, so isChecked is the new state. Only the flag
		// is stored here, with a toast to confirm it.
		if (screenshotSwitch.isChecked()) {
			// Allow
			prefs.edit().putBoolean("SCREENSHOT", true).apply();
			Toast.makeText(getContext(), R.string.r0, Toast.LENGTH_SHORT).show();
		} else {
			// Prevent
			prefs.edit().putBoolean("SCREENSHOT", false).apply();
			Toast.makeText(getContext(), R.string.n0, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes an open dialog so it does not outlive the fragment. commonUi is cleared only when
		// a dialog existed.
		if (this.commonUi != null && this.commonUi.getDialog() != null) {
			this.commonUi.getDialog().dismiss();
			this.commonUi.setDialog(null);
			this.commonUi = null;
		}

	}

	/*
		restore the switch to the stored value
	 */
	private void restoreOrientationSwitch(boolean wasLandscape, DialogInterface dialog, int which) {
		orientationSwitch.setChecked(wasLandscape);
	}

	/*
		switch + prefs + reboot
	 */
	private void applyOrientationChange(boolean wasLandscape, DialogInterface dialog, int which) {
		// Stores the inverse of the value read when the dialog opened: stored false becomes true.
		prefs.edit().putBoolean("SCREEN_ORIENTATION", !wasLandscape).apply();
		// Restarts after 300 ms on the looper of the current thread.
		new Handler().postDelayed(() -> scheduleRestart(), 300);
	}

	private void scheduleRestart() {
		restartApp();
	}

	private void bindListeners() {
		pinSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click has already toggled the switch. Unchecked means the user is turning
				// the PIN off, which needs confirmation. Checked means a new PIN is set through
				// showPin.
				if (!pinSwitch.isChecked()) {
					confirmDisablePin();
					return;
				}
				commonUi.showPin(new SettingPinCallback() {
					@Override
					public void onSuccess() {
						AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1,"Set pin success");

						pinSwitch.setChecked(true);
						// With a new PIN but no usable fingerprint, the fingerprint switch is
						// cleared.
						if (!biometricControl.canUseFingerprint()) {
							fingerprintSwitch.setChecked(false);
						}
					}

					@Override
					public void onFailed(int errorCodeException, String infoException) {
						AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 1, String.format("%s(%d)", infoException, errorCodeException));

						pinSwitch.setChecked(false);
					}
				});
			}
		});
		fingerprintSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning fingerprint off takes effect at once, with no confirmation.
				if (!fingerprintSwitch.isChecked()) {
					settingManager.disableFingerPrint();
					return;
				}
				// Checks run in order: device support first, then whether a PIN exists, because
				// enabling fingerprint needs the PIN.
				if (!biometricControl.canUseFingerprint()) {
					showSecuritySettingsPrompt();
					return;
				}
				if (settingManager.hasPIN()) {
					showFingerprintPinRequired();
				} else {
					showFingerprintPinRequired2();
				}
			}
		});

		notificationSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores only the flag; no permission is requested here.
				prefs.edit().putBoolean("checkNotificationPermission", notificationSwitch.isChecked()).apply();
			}
		});
		orientationSwitch.setOnClickListener(view -> showOrientationDialog(view));
		autoPushSwitch.setOnCheckedChangeListener((button, isChecked) -> setAutoGetPush(button, isChecked));
		screenshotSwitch.setOnClickListener(view -> toggleScreenshot(view));
	}

	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
}
