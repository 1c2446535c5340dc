package service;

import retrofit2.Response;

/**
 * Answer of a FidoService call: the HTTP status with the body (null unless the call succeeded)
 * and the raw response, or the transport failure.
 */
public interface FidoResponseListener {
    void onFailure(Throwable throwable);

    void onResponse(int code, String body, Response<String> originResponse);
}
