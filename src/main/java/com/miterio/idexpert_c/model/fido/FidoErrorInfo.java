/*
 * Builds the text of an error dialog from a FidoError: a localized message with optional detail
 * and hint, and a title carrying the numeric code.
 */
package com.miterio.idexpert_c.model.fido;

import android.content.Context;

import com.miterio.idexpert_c.R;

/**
 *
 * 错误信息
 */
public class FidoErrorInfo {
    private final FidoError error;

    public FidoErrorInfo(FidoError error){
        this.error = error;
    }

    /**
     * extraMessage must not be null. With detail "x" and a non-dismissable error the result is the
     * message, a line "[x]", a blank line, then the hint.
     */
    public String getMessage(Context context, String extraMessage) {
        String message = context.getString(error.getMessageResId());
        if(!extraMessage.isEmpty())
            message += "\n[" + extraMessage + "]";

        if(!error.isDismissable())
            message += "\n\n" + context.getString(error.getHintResId());

        return message;
    }

    /**
     * The registration flag picks a different title format; both are filled with the error code.
     */
    public String getTitle(Context context, boolean isRegistration) {
        // 用户中止
        if (error.getCode() == 3) {
            return null;
        }
        String message = context.getString(R.string.fido_error_title, error.getCode());
        if (isRegistration) {
            message = context.getString(R.string.fido_register_error_title, error.getCode());
        }
        return message;
    }
}
