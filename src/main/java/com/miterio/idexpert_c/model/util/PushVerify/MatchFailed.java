/*
 * Maps a match result code to a user-facing message from string resources. Known codes map to
 * fixed strings. Any other code falls back to "Error:" plus the message and the code in
 * parentheses. The negative constants mark local lookup or decode failures and share two messages.
 */
package com.miterio.idexpert_c.model.util.PushVerify;

import android.content.Context;

import com.miterio.idexpert_c.R;

public class MatchFailed {
    public static final int ERROR_NOT_FOUND_PG_URL = -100;
    public static final int ERROR_NOT_FOUND_AGENT_CODE = -101;
    public static final int ERROR_JSON_DECODE_FAILED = -102;
    public static final int ERROR_URL_DECODE_FAILED = -103;
    public static final int ERROR_URL_DECODE_QRID = -104;
    public static String getMessage(Context context,int resultCode,String message){
        // Fallback for unlisted codes, e.g. code 500 with message "x" gives "Error:x(500)".
        String errorMessage = "Error:"+message+"("+resultCode+")";
        switch (resultCode){
            case 66303: {
                errorMessage = context.getString(R.string.match_failed_error_66303);
                break;
            }
            case 66001: {
                errorMessage = context.getString(R.string.match_failed_error_66001);
                break;
            }
            case 66002: {
                errorMessage = context.getString(R.string.match_failed_error_66002);
                break;
            }
            case 66003: {
                errorMessage = context.getString(R.string.match_failed_error_66003);
                break;
            }
            // These three lookup failures share the not-found text.
            case ERROR_NOT_FOUND_PG_URL:
            case ERROR_NOT_FOUND_AGENT_CODE:
            case ERROR_URL_DECODE_QRID: {
                errorMessage = context.getString(R.string.match_failed_not_found);
                break;
            }
            // Both decode failures share one message.
            case ERROR_JSON_DECODE_FAILED:
            case ERROR_URL_DECODE_FAILED: {
                errorMessage = context.getString(R.string.match_failed_decode_failed);
                break;
            }
        }

        return errorMessage;
    }
}
