/*
 * Registration result codes, each constant carrying the int returned by getValue. 0 and 1 mean no
 * error and successful decoding, and negative values mark distinct failures such as empty values,
 * failed decryption or no network.
 */
package com.miterio.idexpert_c.model.util.Register;

/**
 * 註冊錯誤訊息代碼
 */
public enum RegisterError {

    NO_ERROR(0),
    DECODE_SUCCESS(1),

    //機器請求註冊 json錯誤
    DECODE_JSON_FAILED(-1),

    //參數空值
    VALUE_IS_EMPTY(-2),

    //解密失敗
    DECRYPTO_FAILED(-3),
    NO_DATA(-7),
    IK_ERROR(-10),
    CAST_FAILED(-11),
    DEVICE_NIL(-4),
    PUSH_ID_NIL(-5),
    //比對MSISDN失敗
    NO_MATCH(-6),
    DUPLICATE_SN(-8),
    NOT_INTERNET(-9),
    //裝置無法使用生物辨識
    DEVICE_NO_USE_BIOMETRIC(-12);


    private int value;
    RegisterError(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }


}
