/*
 * Connects FidoService network calls to a FidoCallback. startRequest sends a payload through the
 * service and registers this object as the listener. A failure is passed on as the exception's
 * localized message. A response is judged by FidoResponses.handleResponse, and only a true result
 * reports the stored profile as ready. getSessionId reads the session id directly from the
 * service.
 */
package com.miterio.idexpert_c.model.fido;

import app.log.FidoEvent;

import com.miterio.idexpert_c.model.data.Profile;

import service.FidoResponseListener;
import service.FidoService;

import retrofit2.Response;

public class FidoResponseHandler implements FidoResponseListener {

    private FidoService service;
    private final FidoCallback listener;
    private Profile profile;

    public FidoResponseHandler(Profile profile,FidoService service, FidoCallback listener){
        this.service = service;
        this.listener = listener;
        this.profile = profile;
    }

    @Override
    public void onFailure(final Throwable ex) {
        listener.onMessage(ex.getLocalizedMessage());
    }

    @Override
    public void onResponse(int code, String body, Response response) {
         if (FidoResponses.handleResponse(code,response, listener)) {
            listener.onProfileReady(profile);
        }
    }

    public String getSessionId(){
       return service.getSessionId();
    }

    public FidoEvent startRequest(String accountJson,String payload){
        return service.send(payload,this);
    }
}
