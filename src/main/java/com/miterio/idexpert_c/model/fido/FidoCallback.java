/*
 * Outcomes a FIDO operation reports back, on top of FidoEventListener; FidoHelper implements them
 * by turning each one into a FidoError for its listener.
 */
package com.miterio.idexpert_c.model.fido;

import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.idexpert_c.model.data.Profile;

// FIDO 需要的基本 Callback
public interface FidoCallback extends FidoEventListener {
    void onUafFailed(UafOperationResult uafOperationResult);

    // Fido 操作失败
    void onUafOperationFailed(String userHandle, UafOperationResult uafOperationResult);

    // 未定义的错误
    void onFidoError(int errorCode, String message);

    void onProfileReady(Profile profile);
}
