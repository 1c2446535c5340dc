/*
 * Returns a new, empty picture-in-picture parameters builder on each call.
 */
package app.otp;

import android.app.PictureInPictureParams;

public abstract class PipParamsFactory {

	/**
	 * 建立新的画中画参数 Builder。
	 */
	public static PictureInPictureParams.Builder newPipBuilder() {
		return new PictureInPictureParams.Builder();
	}

}
