/*
 * Runs one FIDO UAF client operation for a profile and builds the JSON the gateway expects around
 * it. startOperation logs the registered, available and full authenticator lists for the stored
 * user handle, then hands the protocol message to CgFidoClient with this object as the callback.
 * getAaidsJson and getKeyId read the client's registered authenticators to find a key id, and
 * buildAuthResponseJson combines that key id, the SDK's response and the profile fields into one
 * request body. SDK failures are forwarded to the FidoCallback given at construction; any other
 * callback methods of the two implemented interfaces are left to concrete subclasses.
 */
package com.miterio.idexpert_c.model.fido;

import android.content.Context;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;
import com.miterio.idexpert_c.model.data.Profile;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.log.AppLogger;
import app.log.FidoEvent;

/**
 * 要進行 FIDO，繼承
 */
public abstract class BaseFidoClientOperation implements UafOperationCallback, UafOperationWithoutAaidCallback {

    final private String facetPath = "/v1/ide/facets";
    Context context;

    Profile profile;

    CgFidoClient client;

    /**
     * Empty means no handle, and startOperation then calls the SDK without one;
     * FidoOperationHandler sets it to the aaid it was given before starting.
     */
    String userHandle = "";
    FidoCallback callback;



    public BaseFidoClientOperation(Context context, Profile profile, CgFidoClient client, FidoCallback callback) {
        this.context = context;
        this.profile = profile;
        this.client = client;
        this.callback = callback;
    }
    /**
     * 用戶登入資料
     *
     * @return {"username": fidoName}
     */
    String buildUsernameJson() {
        // buildAuthResponseJson stores this serialized string, not a nested object, as its context
        // value, so the server receives it escaped inside a string.
        JsonObject object = new JsonObject();
        object.addProperty("username", profile.getFidoName());
        return object.toString();
    }

    String buildAccountJson() {
        JsonObject object = new JsonObject();
        object.addProperty("account", profile.getAccount());
        object.addProperty("sn", profile.getSn());
        return object.toString();
    }

    /**
     * 取得 AAID的 json
     *
     * @param userHandle Facet id
     * @param userName   Fido 使用者名稱
     * @return AAID 的json
     */
    public String getAaidsJson(String userHandle, String userName) {

        JsonArray aaidArrayJson = new JsonArray();
        List<RegisteredAuthenticator> allAuthenticatorList = client.getUserRegisteredAuthenticatorList(userHandle, userName);

        // Returns null rather than an empty array when nothing is registered; one or several
        // entries all end up as a JSON array of aaid strings, so two authenticators give a
        // two-element array.
        if (allAuthenticatorList.size() == 0) {
            return null;
        } else if (allAuthenticatorList.size() > 1) {
            for (RegisteredAuthenticator registeredAuthenticator : allAuthenticatorList) {
                aaidArrayJson.add(registeredAuthenticator.aaid);
            }
        } else {
            String aaid = allAuthenticatorList.get(0).aaid;
            aaidArrayJson.add(aaid);
        }

        return aaidArrayJson.toString();
    }

    public String getKeyId(String userHandle, String userName) {
        String aaidList = getAaidsJson(userHandle, userName);
        // Gson turns a null input into a null list, so with no registered authenticator the loop
        // is skipped and the method returns null.
        List<String> aaidArray = new Gson().fromJson(aaidList, new TypeToken<List<String>>() {
        }.getType());
        if (aaidArray != null) {
            for (String aaid : aaidArray) {
                // Only the first aaid whose deregister message builds is used; a CGException is
                // logged and the next aaid is tried. The message's context field is itself a JSON
                // string, hence the second parse before reading keyIDs.
                try {
                    JsonObject deregisterMessage = new Gson().fromJson(client.createDeRegisterRequestMessage(userHandle, userName, aaid), JsonObject.class);
                    JsonObject deregisterContext = new Gson().fromJson(deregisterMessage.get("context").getAsString(), JsonObject.class);
                    return deregisterContext.get("keyIDs").getAsString();
                } catch (CGException e) {
                    AppLogger.getInstance().logException(AppLogger.LogCategory.FIDO, e);
                }
            }
        }
        return null;

    }

    public void setUserHandle(String userHandle) {
        this.userHandle = userHandle;
    }

    /**
     * 開始錄製FIDO
     *
     * @param operation Fido 的Json
     */
    public FidoEvent startOperation(String operation) throws CGException {
        // This null-safe copy is only used to list authenticators for the logs; the branch below
        // reads the field directly.
        String userHandle = this.userHandle != null ? this.userHandle : "";

        Gson gson = new Gson();

        List<RegisteredAuthenticator> registeredList = client.getUserRegisteredAuthenticatorList(userHandle, profile.getFidoName());

        if (!registeredList.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "userRegisteredAuthenticatorList: " + gson.toJson(registeredList));
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "userRegisteredAuthenticatorList is EMPTY.");
        }

        List availableList = client.getAvailableAuthenticatorList(operation);

        if (!availableList.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "availableAuthenticatorList: " + gson.toJson(availableList));
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "availableAuthenticatorList is EMPTY.");
        }

        List aucList = client.getAllAuthenticatorList(userHandle, profile.getFidoName());
        if (!aucList.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "allAuthenticatorList: " + gson.toJson(aucList));
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, "allAuthenticatorList is EMPTY.");
        }
        // A non-empty handle selects the SDK overload that takes it; null or empty starts the
        // operation without one. Either way this object receives the result.
        if (this.userHandle != null && !"".equals(this.userHandle)) {
            client.uafOperation(operation, this.userHandle, null, this);
        } else {
            client.uafOperation(operation, null, this);
        }
        // The outcome of the operation is reported through the callbacks, not through this return
        // value.
        return FidoEvent.FIDO_START;
    }

    String buildAuthResponseJson(String userHandle, String successJsonRpMessage) {

        // successJsonRpMessage must be a JSON object with a string uafProtocolMessage, otherwise
        // this chain throws.
        String body = JsonParser.parseString(successJsonRpMessage)
                .getAsJsonObject()
                .get("uafProtocolMessage")
                .getAsString();

        JsonObject object = new JsonObject();
        object.addProperty("uafResponse", body);
        object.addProperty("context", buildUsernameJson());
        object.addProperty("account", profile.getAccount());
        object.addProperty("registerId", profile.getRegisterId());
        object.addProperty("deviceId", profile.getDeviceId());
        object.addProperty("pushId", profile.getPushId());
        object.addProperty("mobileType", profile.getMobileType());
        object.addProperty("sn", profile.getSn());
        object.addProperty("deviceName", profile.getDeviceInfo(context));

        // keyId is null when no authenticator is registered or every deregister message fails;
        // addProperty then stores a JSON null.
        String keyId = getKeyId(userHandle, profile.getFidoName());

        object.addProperty("keyId", keyId);

        if (profile.getAaid() != null && !profile.getAaid().getValue().isEmpty()) {
            object.addProperty("aaid", profile.getAaid().getValue());
        }

        return object.toString();
    }

    @Override
    public void onOperationFailed(String userHandle, UafOperationResult uafOperationResult) {
        // In FidoHelper's registration flow this reaches onUafOperationFailed, which maps the SDK
        // code to a FidoError through fromCode.
        callback.onUafOperationFailed(userHandle, uafOperationResult);
    }

}
