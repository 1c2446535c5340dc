/*
 * Connects the app to the FIDO Gateway for a profile. The constructor configures CgFidoClient,
 * routes its server calls through FidoService, and builds that service on the profile's gateway
 * host. startRegistration posts a register request through FidoOperationHandler, which starts the
 * SDK operation once the gateway answers; failures on that path come back through the FidoCallback
 * methods, are logged, mapped to a FidoError and passed to the FidoListener, and success arrives
 * through onProfileReady. startAuthentication and deregisterAll report through callbacks their
 * callers pass in instead.
 */
package com.miterio.idexpert_c.model.fido;

import android.content.Context;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.DeRegisterCallback;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.util.ServerManagerCallBack;
import com.miterio.idexpert_c.model.data.Profile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import service.FidoResponseListener;
import service.FidoService;
import app.log.AppLogger;
import app.log.FidoEvent;

/**
 * Drives FIDO registration, authentication and deregistration against the FIDO Gateway.
 */
public class FidoHelper implements FidoCallback {
    // Completed call
    public interface FidoListener {
        void onSuccess(Profile profile);

        void onFailed(FidoError errorCode, String errorMsg);
    }

    private CgFidoClient fidoClient;
    private FidoService server;
    /**
     * Set only by startRegistration, yet every FidoCallback method here dereferences it, so those
     * callbacks rely on that call coming first.
     */
    private FidoListener listener;

    public FidoHelper(Context context, Profile profile, boolean isFidoAllowWeakType) throws CGException {
        String account = profile.getAccount();
        String sn = profile.getSn();
        String fidoName = profile.getFidoName();
        String fidoGateway = profile.getFidoHost();

        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 1, "FidoHelper account : " + account);
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 1, "FidoHelper sn : " + sn);
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 1, "FidoHelper fidoName : " + fidoName);
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 1, "FidoHelper fidoGateway : " + fidoGateway);
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 1, "FidoHelper isFidoAllowWeakType : " + isFidoAllowWeakType);

        // Fido client configurations
        fidoClient = CgFidoClient.getInstance(context);

        FidoClientConfig config = new FidoClientConfig();
        // The caller's isFidoAllowWeakType flag goes straight into the biometric authenticator
        // config.
        config.getAuthenticator().getBiometricAuthenticator().setAllowWeakType(isFidoAllowWeakType);

        // SDK server calls are routed to forwardServerRequest and so through the FidoService
        // created on the next line.
        fidoClient.initialize(config, this::forwardServerRequest);
        server = new FidoService(fidoGateway);
    }

    private void forwardServerRequest(String url, String postData, ServerManagerCallBack callback) {
        server.sendRequest(url, callback);
    }

    @Override
    public void onMessage(String message) {
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, String.format("[FidoHelper.connectionFail] %s", message));
        listener.onFailed(FidoError.CONNECTION_FG_FAILED, message);
    }

    @Override
    public void onUafFailed(UafOperationResult uafOperationResult) {
        int errorCode = uafOperationResult.errorCode;
        String message = uafOperationResult.uafMessage;
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, String.format("[FidoHelper.fidoFail][%d] %s", errorCode, message));
        listener.onFailed(FidoError.fromCode(uafOperationResult.errorCode), "");
    }

    @Override
    public void onUafOperationFailed(String userHandle, UafOperationResult uafOperationResult) {
        int errorCode = uafOperationResult.errorCode;
        String message = uafOperationResult.uafMessage;
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, String.format("[FidoHelper.fidoFail][%d] %s", errorCode, message));
        listener.onFailed(FidoError.fromCode(uafOperationResult.errorCode), "");
    }

    @Override
    public void onError(int errorCode, String message) {
        String msg = errorCode + "," + message;
        String fidoMsg = String.format("[FidoHelper.rpFail][%d] %s", errorCode, message);
        FidoError error;
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        switch (errorCode) {
            case 66003:
                error = FidoError.FG_66003_ERROR;
                break;
            case 1500:
                error = FidoError.FG_1500_ERROR;
                fidoMsg += " (#28824、#31477)";
                crashlytics.setCustomKey("Redmine", "#28824、#31477");
                break;
            case 66203:
                error = FidoError.FG_66203_ERROR;
                break;
            case 66004:
                error = FidoError.FG_66004_ERROR;
                break;
            default:
                error = FidoError.FG_GENERAL_ERROR;
                break;
        }

        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, fidoMsg);
        crashlytics.setCustomKey(String.valueOf(errorCode), message);
        crashlytics.recordException(new Exception(fidoMsg));

        listener.onFailed(error, msg);
    }

    @Override
    public void onFatal(int errorCode, String message) {
        String msg = "code = " + errorCode + "," + message;
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, String.format("[FidoHelper.httpFail][%d] %s", errorCode, message));
        listener.onFailed(FidoError.CONNECTION_FG_FAILED, msg);

    }

    @Override
    public void onFidoError(int errorCode, String message) {
        String msg = "code = " + errorCode + "," + message;
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, String.format("[FidoHelper.fidoError][%d] %s", errorCode, message));
        listener.onFailed(FidoError.UNKNOWN, msg);

    }

    @Override
    public void onProfileReady(Profile profile) {
        listener.onSuccess(profile);
    }

    // Start FIDO 验证的
    public FidoEvent startAuthentication(Profile profile, String jsonString, FidoAuthListener authListener) {
        // The facet id serves as the user handle only for listing authenticators; the operation
        // itself is started without one.
        String userHandle = server.getFacetId();
        userHandle = userHandle != null ? userHandle : "";

        Gson gson = new Gson();

        List<RegisteredAuthenticator> registeredList = fidoClient.getUserRegisteredAuthenticatorList(userHandle, profile.getFidoName());
        if (!registeredList.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "userRegisteredAuthenticatorList: " + gson.toJson(registeredList));
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "userRegisteredAuthenticatorList is EMPTY.");
        }

        List availableList = fidoClient.getAvailableAuthenticatorList(jsonString);
        if (!availableList.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "availableAuthenticatorList: " + gson.toJson(availableList));
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "availableAuthenticatorList is EMPTY.");
        }

        List aucList = fidoClient.getAllAuthenticatorList(userHandle, profile.getFidoName());
        if (!aucList.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "allAuthenticatorList: " + gson.toJson(aucList));
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "allAuthenticatorList is EMPTY.");
        }

        // The request goes to the SDK wrapped as {"uafProtocolMessage": jsonString}, and the
        // completion result is unwrapped the same way.
        JsonObject object = new JsonObject();
        object.addProperty("uafProtocolMessage", jsonString);
        fidoClient.uafOperation(object.toString(), null, new UafOperationWithoutAaidCallback() {
            @Override
            public void onOperationComplete(String userHandle, UafOperationResult uafOperationResult) {
                // uafMessage must be a JSON object with a string uafProtocolMessage; only that
                // inner string reaches authListener.
                String body = JsonParser.parseString(uafOperationResult.uafMessage)
                        .getAsJsonObject()
                        .get("uafProtocolMessage")
                        .getAsString();
                authListener.onSuccess(body);
            }

            @Override
            public void onOperationFailed(String userHandle, UafOperationResult uafOperationResult) {
                int errorCode = uafOperationResult.errorCode;
                String message = uafOperationResult.uafMessage;
                AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, String.format("[FidoHelper.auth][%d] %s", errorCode, message));
                // Unlike the registration path, the raw SDK code is passed rather than a
                // FidoError, and the SDK message is only logged.
                authListener.onFailed(errorCode, "");
            }
        });

        // The authentication result goes to authListener; this value only marks that the request
        // was handed to the SDK.
        return FidoEvent.FIDO_WILL_START_AUTH;
    }

    public String toUsernameJson(String fidoName) {
        JsonObject object = new JsonObject();
        object.addProperty("username", fidoName);
        return GsonHolder.gson.toJson(object);
    }

    // Delete ALL registered Fido Token
    public FidoEvent deregisterAll(Profile profile, final DeRegisterCallback callback) {
        ArrayList<String> aaidArray = new ArrayList<>();

        List<RegisteredAuthenticator> allAuthenticatorList = fidoClient.getUserRegisteredAuthenticatorList(server.getFacetId(), profile.getFidoName());
        // With no registered authenticator, a non-null callback is told deregistration completed
        // and the error event is returned without calling the SDK.
        if (allAuthenticatorList.size() == 0) {
            if (callback != null) {
                callback.onDeRegisterComplete();
            }
            return FidoEvent.ERROR_USER_REGISTERED_AUTHENTICATOR_LIST_IS_EMPTY;
        } else if (allAuthenticatorList.size() > 1) {
            for (RegisteredAuthenticator au : allAuthenticatorList) {
                aaidArray.add(au.aaid);
            }
        } else {
            String onlyAAID = allAuthenticatorList.get(0).aaid;
            aaidArray.add(onlyAAID);
        }
        // The same callback is passed for every aaid; with none supplied, each outcome is only
        // logged.
        for (String aaid : aaidArray) {
            if (callback == null) {
                fidoClient.deregister(server.getFacetId(), profile.getFidoName(), aaid, new DeRegisterCallback() {
                    @Override
                    public void onDeRegisterComplete() {
                        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 1, "[FidoHelper.deRegister] onDeRegisterComplete");
                    }

                    @Override
                    public void onDeRegisterFailed(int errorCode, String errorMsg) {
                        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 1, "[FidoHelper.deRegister] " + errorMsg + "(" + errorCode + ")");
                    }
                });
            } else {
                fidoClient.deregister(server.getFacetId(), profile.getFidoName(), aaid, callback);
            }
        }

        return FidoEvent.FIDO_CLIENT_WILL_DEREGISTER;
    }

    // FIDO注册
    public FidoEvent startRegistration(Context context, Profile profile , FidoListener listener) {
        // Must be set before the request goes out, since gateway and SDK failures on this path are
        // reported to it.
        this.listener = listener;

        // FidoOperationHandler posts the request, and FidoResponseHandler is attached to the
        // operation the handler starts when the gateway answers.
        FidoOperationHandler handler = new FidoOperationHandler(server, this);
        FidoResponseHandler responseHandler = new FidoResponseHandler(profile, server, this);

        FidoOperation operation = new FidoOperation(context, profile, fidoClient, this);
        operation.setHandler(responseHandler);
        // The SDK's register request is a JSON object to which account and sn are added before
        // posting.
        String uAFProtocolMessage = fidoClient.createRegisterRequestMessage(profile.getFidoName());
        JsonObject requestJson = JsonParser.parseString(uAFProtocolMessage).getAsJsonObject();
        requestJson.addProperty("account",profile.getAccount());
        requestJson.addProperty("sn",profile.getSn());
        String requestBody = requestJson.toString();
        // An empty aaid is passed rather than null; FidoOperationHandler still calls setUserHandle
        // with it, and the empty handle makes startOperation start without one.
        if (profile.getAaid() != null && !profile.getAaid().getValue().isEmpty()) {
            return handler.execute(requestBody, operation, profile.getAaid().getValue());
        } else {
            return handler.execute(requestBody, operation, "");
        }
    }

    // 删除Fido验证
    public FidoEvent sendDeleteRequest( String account, String sn, String facetName) {
        JsonObject object = new JsonObject();
        object.addProperty("account", account);
        object.addProperty("sn", sn);

        return server.postDeleteRequest(object.toString(), new FidoResponseListener() {
            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onResponse(int code, String body, Response<String> originResponse) {

            }
        });
    }

    // Base Fido Authentication Listener
    public interface FidoAuthListener {
        /**
         * jsonString is the unwrapped uafProtocolMessage from the SDK's result.
         */
        void onSuccess(String jsonString);

        /**
         * errorCode is the SDK's raw code, not mapped through FidoError.
         */
        void onFailed(int errorCode, String errorMsg);
    }


}
