/*
 * Pairs each page with a position index and a tag string; OTP and PIP share index 0 and RECORD and
 * QRCODE share 2, so index alone does not identify a page.
 */
package com.miterio.idexpert_c.model.util;

public enum FragmentPage {
    OTP(0, "OTP_FRAGMENT_TAG"),
    PIP(0, "PIP_OTP_FRAGMENT_TAG"),
    PUSH(1, "PUSH_FRAGMENT_TAG"),
    RECORD(2, "RECORD_FRAGMENT_TAG"),
    QRCODE(2, "QRCODE_FRAGMENT_TAG"),
    SETTING(3, "SETTING_FRAGMENT_TAG");

    public int index;
    public String tag;
    FragmentPage(int index, String tag){
        this.index = index;
        this.tag = tag;
    }
}
