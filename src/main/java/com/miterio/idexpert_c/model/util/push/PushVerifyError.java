/*
 * Enumerates reply failures reported to the holder, each pairing a negative code with a string
 * resource id; JSON_ERROR carries 0 instead of a resource.
 */
package com.miterio.idexpert_c.model.util.push;

import com.miterio.idexpert_c.R;

public enum PushVerifyError {

    HTTP_ERROR(-1, R.string.I2),
    DATA_IS_EMPTY_ERROR(-2, R.string.a3),
    JSON_ERROR(-3, 0);

    private int value;

    private int stringResId;


    PushVerifyError(int value, int stringResId) {
        this.value = value;
        this.stringResId = stringResId;
    }

    public int getValue() {
        return value;
    }

    public int getString() {
        return stringResId;
    }
}
