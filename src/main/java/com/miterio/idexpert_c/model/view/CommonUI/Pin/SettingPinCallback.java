/*
 * Result hook for SettingPin's PIN setup: success, or a failure code with a message.
 */
package com.miterio.idexpert_c.model.view.CommonUI.Pin;

public interface SettingPinCallback {
    void onSuccess();
    void onFailed(int failed, String msg);
}
