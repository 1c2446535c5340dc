/*
 * Delayed task for fingerprint help events; its run does nothing.
 */
package app.biometric;

/**
 * 收到辨识提示时延迟执行的任务，目前不做任何事。
 */
public final class HelpTimeoutRunnable implements Runnable {

	@Override
	public void run() {
	}

}
