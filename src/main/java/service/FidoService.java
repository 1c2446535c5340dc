package service;

import com.miterio.fidouaf.util.ServerManagerCallBack;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import app.log.FidoEvent;

/**
 * Client of the FIDO Gateway at a profile's fidoHost. The registration steps post JSON bodies; the
 * replies come back through a FidoResponseListener. The gateway's facet list URL is the AppID the
 * FIDO keys of this gateway are registered under.
 */
public class FidoService {
    private static final String FACET_PATH = "/v1/ide/facets";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    interface Api {
        @POST("v1/ide/register/request")
        Call<String> registerRequest(@Body RequestBody body);

        @POST("v1/ide/register/response")
        Call<String> registerResponse(@Body RequestBody body);

        @POST("v1/ide/register/delete")
        Call<String> deleteRequest(@Body RequestBody body);

        @GET
        Call<String> get(@Url String url);
    }

    private final String baseUrl;
    private final Api api;

    public FidoService(String fidoGatewayBaseUrl) {
        baseUrl = fidoGatewayBaseUrl.endsWith("/")
                ? fidoGatewayBaseUrl.substring(0, fidoGatewayBaseUrl.length() - 1) : fidoGatewayBaseUrl;
        api = new Retrofit.Builder()
                .baseUrl(baseUrl + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(Api.class);
    }

    /** Step 1: asks the gateway for a UAF registration request. */
    public FidoEvent postRegisterRequest(String body, FidoResponseListener listener) {
        enqueue(api.registerRequest(RequestBody.create(JSON, body)), listener);
        return FidoEvent.REQUIRE_REGISTER;
    }

    /** Step 2: sends the UAF registration response. */
    public FidoEvent send(String body, FidoResponseListener listener) {
        enqueue(api.registerResponse(RequestBody.create(JSON, body)), listener);
        return FidoEvent.RESPONSE_REGISTER;
    }

    /** Step 3: tells the gateway the registration is complete, so it drops its temporary data. */
    public FidoEvent postDeleteRequest(String body, FidoResponseListener listener) {
        enqueue(api.deleteRequest(RequestBody.create(JSON, body)), listener);
        return FidoEvent.FIDO_CLIENT_REGISTERED;
    }

    /** GETs an absolute URL for the FIDO client (the trusted facet list of an AppID). */
    public void sendRequest(String url, ServerManagerCallBack callback) {
        api.get(url).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure("code = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure(t.getMessage());
            }
        });
    }

    /** The AppID of this gateway: its facet list URL. */
    public String getFacetId() {
        return baseUrl + FACET_PATH;
    }

    /** The AppID this gateway's FIDO session runs under, the same as getFacetId. */
    public String getSessionId() {
        return getFacetId();
    }

    private static void enqueue(Call<String> call, FidoResponseListener listener) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                listener.onResponse(response.code(), response.body(), response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                listener.onFailure(t);
            }
        });
    }
}
