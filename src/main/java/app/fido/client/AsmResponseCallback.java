/*
 * Delivers an operation's result: a typed response on success, a string-payload response on error.
 */
package app.fido.client;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;

public interface AsmResponseCallback<T> {

    void onSuccess(AsmResponse<T> response);
    void onError(AsmResponse<String> response);
}
