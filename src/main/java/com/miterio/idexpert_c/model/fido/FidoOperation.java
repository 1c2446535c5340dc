/*
 * Finishes a UAF client operation. On success, the UAF message and the handler's session id go
 * through buildAuthResponseJson, and the result is sent through the handler. On failure, the
 * result goes straight to the callback. setHandler must run before a success callback arrives.
 */
package com.miterio.idexpert_c.model.fido;

import android.content.Context;

import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.idexpert_c.model.data.Profile;

public class FidoOperation extends BaseFidoClientOperation {
    /**
     * Null until setHandler is called; both success paths dereference it.
     */
    private FidoResponseHandler handler;

    public FidoOperation(Context context, Profile profile, CgFidoClient client, FidoCallback callback) {
        super(context, profile, client, callback);
    }

    public void setHandler(FidoResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onOperationComplete(UafOperationResult result) {
        final String account = buildAuthResponseJson(handler.getSessionId(),result.uafMessage);
        handler.startRequest(buildAccountJson(), account).log(null,getClass());
    }

    @Override
    public void onOperationFailed(UafOperationResult result) {
        callback.onUafFailed(result);
    }

    /**
     * Ignores keyID and takes the same send path as the single-argument completion.
     */
    @Override
    public void onOperationComplete(String keyID, UafOperationResult result) {
        final String account = buildAuthResponseJson(handler.getSessionId(),result.uafMessage);
        handler.startRequest(buildAccountJson(), account).log(null,getClass());
    }
}
