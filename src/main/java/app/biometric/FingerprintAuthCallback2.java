/*
 * Runs one fingerprint scan and shows its progress in an icon and status text, then reports the
 * final result through the dialog held as listener. startAuthentication makes a new
 * CancellationSignal and registers this object as the platform callback. stopAuthentication sets
 * the cancelled flag before it cancels, so the resulting error callback and any pending delayed
 * report return early. Errors and unrecognized fingers show a warning and schedule hintResetTask
 * to restore the hint after 1600 ms. A final error is delivered to the dialog's callback after
 * 1600 ms and a success after 1300 ms, so the user sees the result first.
 */
package app.biometric;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.idexpert_c.R;
import com.miterio.fidouaf.client.ErrorCode;

/**
 * 指纹辨识的回调。
 */
public final class FingerprintAuthCallback2 extends FingerprintManager.AuthenticationCallback {

	public interface AuthListener {
	}

	public final FingerprintManager fingerprintManager;

	public final ImageView iconView;
	public final TextView statusView;
	/**
	 * Must be a FingerprintDialogFragment, because the delayed error and success tasks cast it to one.
	 */
	public final AuthListener listener;

	/**
	 * Replaced on each start and cleared by stopAuthentication; while it is null,
	 * stopAuthentication does nothing.
	 */
	public CancellationSignal cancellationSignal;
	/**
	 * Set only by stopAuthentication and reset by startAuthentication; read by the error handler
	 * and both delayed reports, so a cancel produces no report.
	 */
	public boolean cancelled;

	public FingerprintAuthCallback2(
		FingerprintManager fingerprintManager,
		ImageView iconView,
		TextView statusView,
		AuthListener listener
	) {
		super();
		this.fingerprintManager = fingerprintManager;
		this.iconView = iconView;
		this.statusView = statusView;
		this.listener = listener;
	}

	public final void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
		// 若指纹辨识不可用
		if (!isFingerprintAvailable()) {
			// No signal is created and no callback will arrive, so the caller gets no result from
			// this object.
			return;
		}
		this.cancellationSignal = new CancellationSignal();
		this.cancelled = false;
		// Flags are 0 and the handler is null; this object receives every result.
		this.fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		this.iconView.setImageResource(R.drawable.ic_fp_40px);
	}

	public final boolean isFingerprintAvailable() {
		// Both checks are needed: hardware with no enrolled finger cannot authenticate either.
		return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
	}

	public final void stopAuthentication() {
		if (cancellationSignal != null) {
			// Set before cancel() so the error that the cancel raises is ignored in
			// onAuthenticationError.
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	@Override
	public final void onAuthenticationError(final int errMsgId, CharSequence errString) {

		// 若使用者取消验证
		if (cancelled) {
			return;
		}

		iconView.setImageResource(R.drawable.ic_fingerprint_error);
		statusView.setText(errString);
		statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
		// Removing first restarts the 1600 ms window on repeated errors instead of stacking
		// resets.
		statusView.removeCallbacks(hintResetTask);
		statusView.postDelayed(hintResetTask, 1600);

		iconView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked again because stopAuthentication may run during the delay.
				if (cancelled) {
					return;
				}
				FingerprintDialogFragment dialog = (FingerprintDialogFragment) listener;
				dialog.controller.stopAuthentication();
				dialog.dismiss();
				// 将系统的错误码转换为 FIDO 的错误码
				ErrorCode code;
				// Platform ids are matched by number. For example, errMsgId 9 and 7 both give
				// USER_LOCKOUT, and any id not listed gives UNKNOWN.
				switch (errMsgId) {
					case 3:
						code = ErrorCode.USER_NOT_RESPONSIVE;
						break;
					case 4:
						code = ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
						break;
					case 7:
					case 9:
						code = ErrorCode.USER_LOCKOUT;
						break;
					case 10:
						code = ErrorCode.USER_CANCELLED;
						break;
					case 11:
					case 12:
						code = ErrorCode.USER_NOT_ENROLLED;
						break;
					default:
						code = ErrorCode.UNKNOWN;
						break;
				}
				dialog.callback.onError(code);
			}
		}, 1600);
	}

	@Override
	public final void onAuthenticationFailed() {
		// A failed match does not end the scan: only the view changes, it resets after 1600 ms,
		// and the dialog's callback is not called.
		String errorString = iconView.getResources().getString(R.string.cg_legacy_fingerprint_not_recognized);
		iconView.setImageResource(R.drawable.ic_fingerprint_error);
		statusView.setText(errorString);
		statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
		statusView.removeCallbacks(hintResetTask);
		statusView.postDelayed(hintResetTask, 1600);
	}

	@Override
	public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		// The help text is ignored; the posted task does nothing.
		iconView.postDelayed(new HelpTimeoutRunnable(), 1300);
	}

	@Override
	public final void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
		// Stops a pending reset from replacing the success text before the report runs.
		statusView.removeCallbacks(hintResetTask);
		iconView.setImageResource(R.drawable.ic_fingerprint_success);
		statusView.setTextColor(statusView.getResources().getColor(R.color.success_color, null));
		statusView.setText(statusView.getResources().getString(R.string.cg_legacy_fingerprint_success));
		iconView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					return;
				}
				FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
				FingerprintDialogFragment dialog = (FingerprintDialogFragment) listener;
				dialog.dismiss();
				// Without a crypto object that holds a Signature there is nothing to return, so
				// CRYPTO_ERROR is reported.
				if (cryptoObject != null && cryptoObject.getSignature() != null) {
					dialog.callback.onSigned(cryptoObject.getSignature());
				} else {
					dialog.callback.onError(ErrorCode.CRYPTO_ERROR);
				}
			}
		}, 1300);
	}

	/**
	 * Shared by the error and failure paths; it restores the hint colour, the text and the idle
	 * icon.
	 */
	public Runnable hintResetTask = new Runnable() {
		@Override
		public final void run() {
			statusView.setTextColor(statusView.getResources().getColor(R.color.hint_color, null));
			statusView.setText(statusView.getResources().getString(R.string.cg_legacy_fingerprint_hint));
			iconView.setImageResource(R.drawable.ic_fp_40px);
		}
	};

}
