/*
 * Posts a register request to the gateway and, when it succeeds, starts the stored operation on
 * the returned UAF request. execute stores the operation and aaid, so it must run before
 * onResponse. Network failures go to onMessage, gateway and HTTP errors through
 * FidoResponses.handleResponse, and a CGException from startOperation to onFidoError.
 */
package com.miterio.idexpert_c.model.fido;

import com.miterio.exception.CGException;

import retrofit2.Response;

import service.FidoResponseListener;
import service.FidoService;
import app.log.FidoEvent;

/**
 * Fido Request 的建立
 * RequestCallBack的实现方法
 */
public class FidoOperationHandler implements FidoResponseListener {

    private final FidoService server;
    private BaseFidoClientOperation operation;
    private final FidoCallback callback;
    private String aaid;

    public FidoOperationHandler(FidoService server, FidoCallback callback) {
        this.server = server;
        this.callback = callback;
    }

    /**
     * FailureCallback的实现方法
     */
    @Override
    public void onFailure(Throwable e) {
        callback.onMessage(e.getLocalizedMessage());
    }

    /**
     * 收到响应时的实现
     */
    @Override
    public void onResponse(int errorCode, String successMessage, Response<String> originResponse) {
        // handleResponse returns true only for HTTP 200 with code 0 in the body; it has already
        // reported error codes and non-200 statuses, and a 200 body without a code field reaches
        // no callback.
        if (FidoResponses.handleResponse(errorCode, originResponse, callback)) {
            String body = FidoResponses.wrapUafProtocolMessage(successMessage);
            try {
                // An empty aaid still passes this check and sets the handle to empty.
                if(aaid != null) {
                    operation.setUserHandle(aaid);
                }

                operation.startOperation(body)
                        .log(null, getClass());

            } catch (CGException e) {
                callback.onFidoError(e.getErrorCode(), e.getLocalizedMessage());
            }
        }
    }

    public FidoEvent execute(String requestBody, BaseFidoClientOperation operation, String aaid) {
        this.operation = operation;
        this.aaid = aaid;
        return server.postRegisterRequest(requestBody, this);
    }

}
