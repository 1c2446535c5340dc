/*
 * Callback contract for plain messages, errors and fatal errors, the last two each carrying an
 * integer code.
 */
package com.miterio.idexpert_c.model.fido;

public interface FidoEventListener {
    void onMessage(String message);
    void onError(int code,String err);
    void onFatal(int code,String err);
}
