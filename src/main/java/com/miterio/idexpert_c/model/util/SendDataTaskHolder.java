/*
 * Callbacks for SendDataTask's holder path: sendDataComplete first, then one error callback unless
 * the result succeeds.
 */
package com.miterio.idexpert_c.model.util;

public interface SendDataTaskHolder {
    void sendDataComplete();
    void sendDataError(int errorCode, String errorMessage);
    void sendDataHTTPError();
    void sendDataResultEmpty();
    void jsonError(String jsonException);
}
