/*
 * Wraps a FIDO UAF client SDK behind one process-wide instance, which gets the Context and must be
 * initialized before use. initialize loads storage and licensing and builds the authenticator
 * manager, and reset tears it back down. checkPolicy, discover and both uafOperation overloads
 * place their callback and the manager in static fields and then start FidoClientActivity with a
 * Bundle of request extras. The query methods work directly on the manager's authenticators and
 * return empty lists or false while uninitialized. The create*RequestMessage methods only build
 * JSON request bodies for a server.
 */
package com.miterio.fidouaf.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.fido.log.Log2;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.Operation;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.BaseUafRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.license.LicenseManager;
import com.miterio.fidouaf.sdk.protocol.msg.AuthenticateContext;
import com.miterio.fidouaf.sdk.protocol.msg.AuthenticateRequestProtocolMessage;
import com.miterio.fidouaf.sdk.protocol.msg.DeRegisterContext;
import com.miterio.fidouaf.sdk.protocol.msg.DeRegisterRequestProtocolMessage;
import com.miterio.fidouaf.sdk.protocol.msg.RegisterContext;
import com.miterio.fidouaf.sdk.protocol.msg.RegisterRequestProtocolMessage;
import com.miterio.fidouaf.util.NetManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import a3.SdkSetup;

import app.fido.client.AuthenticatorClient;
import app.fido.client.FidoAuthenticators;

import x2.IntentHelper;

import app.fido.storage.DataFileStore;
import z2.FidoValidator;

public class CgFidoClient {

    /**
     * Guards isInit across initialize, reset and isInit(), so a thread that reads the flag also
     * sees the authenticator manager published alongside it.
     */
    private final static Object INIT_LOCK = new Object();

    /**
     * Fixed channel-binding JSON with all four fields null, sent as the "channelBindings" extra in
     * every activity launch.
     */
    private final String channelBindings = "{\"serverEndPoint\":null,\"tlsServerCertificate\":null,\"tlsUnique\":null,\"cid_pubkey\":null}";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CgFidoClient instance = null;

    /**
     * Static and replaced on every getInstance call, so later launches and initialize use the most
     * recently supplied Context.
     */
    private static Context context;

    /**
     * Stored by initialize so that reset can rebuild the manager with the same configuration.
     */
    private FidoClientConfig config;

    /**
     * Static so that the same manager can be handed to FidoClientActivity before each launch; null
     * until initialize or reset creates it.
     */
    private static FidoAuthenticators authenticatorManager;

    private boolean isInit = false;
    /**
     * Flattened ComponentName of FidoClientActivity, copied into every not-initialized failure
     * result.
     */
    private final String componentName;

    /**
     * Runs only once, from the first getInstance call. The application context is used, so the
     * stored component name does not depend on which Activity was passed in.
     */
    private CgFidoClient(Context context) {
        this.componentName = new ComponentName(context.getApplicationContext(), FidoClientActivity.class).flattenToString();
        Log2.instance().enableLogging();
        SdkSetup sdkSetup = new SdkSetup();
        // SdkSetup is prepared and loaded and then given the application context before it is
        // installed into Log2.
        sdkSetup.prepare();
        sdkSetup.load();
        sdkSetup.setContext(context.getApplicationContext());
        Log2.install(sdkSetup);
    }

    /**
     * Failure result for checkPolicy before initialize, with the SDK_NOT_INITIALIZED code and the
     * CHECK_POLICY_RESULT type.
     */
    private CheckPolicyResult createCheckPolicySdkNotInitFailResult() {
        CheckPolicyResult result = new CheckPolicyResult();
        result.errorCode = ErrorCode.SDK_NOT_INITIALIZED.id;
        result.uafType = UAFIntentType.CHECK_POLICY_RESULT.name();
        result.componentName = this.componentName;
        return result;
    }


    /**
     * Same as the check-policy variant, but typed DISCOVER_RESULT and with no discovery data.
     */
    private DiscoverResult createDiscoverSdkNotInitFailResult() {
        DiscoverResult result = new DiscoverResult();
        result.discoveryData = null;
        result.errorCode = ErrorCode.SDK_NOT_INITIALIZED.id;
        result.uafType = UAFIntentType.DISCOVER_RESULT.name();
        result.componentName = this.componentName;
        return result;
    }


    /**
     * Shared by both uafOperation overloads; the error code comes from the caller and the
     * uafMessage is left null.
     */
    private UafOperationResult createUafOperationFailResult(ErrorCode errorCode) {
        UafOperationResult result = new UafOperationResult();
        result.errorCode = errorCode.id;
        result.uafType = UAFIntentType.UAF_OPERATION_RESULT.name();
        result.uafMessage = null;
        result.componentName = componentName;
        return result;
    }

    /**
     * Parses a JSON array and maps each element to clazz. On any exception, such as input that is
     * not an array, the error is logged and the elements mapped so far are returned. An
     * unparseable message therefore yields an empty list rather than an exception.
     */
    private <T> List<T> fromJsonList(String jsonArray, Class<T> clazz) {
        List<T> array = new ArrayList<>();
        try {
            JsonElement jsonElement = JsonParser.parseString(jsonArray);
            JsonArray jsonArrayObj = jsonElement.getAsJsonArray();
            for (JsonElement element : jsonArrayObj) {
                array.add(FidoValidator.JsonMapper.fromJson(element, clazz));
            }
        } catch (Exception e) {
            Log2.error("parse json list fail: " + e);
        }
        return array;
    }

    /**
     * Lazily creates the singleton. It is called before initialize, because initialize relies on
     * the static context set here.
     */
    public static CgFidoClient getInstance(Context con) {
        if (CgFidoClient.instance == null) {
            CgFidoClient.instance = new CgFidoClient(con);
        }
        CgFidoClient.context = con;
        return instance;
    }

    /**
     * Logs on every failed check, so each call made before initialize leaves an error line.
     */
    private boolean isInit() {
        synchronized (INIT_LOCK) {
            if (!isInit) {
                Log2.error("sdk not init");
            }
            return isInit;
        }
    }


    public void checkPolicy(String policyMessage, CheckPolicyCallback callback) {
        // Before initialize, the failure goes straight to the callback and no activity is started.
        if (!isInit()) {
            callback.onCheckPolicyFailed(createCheckPolicySdkNotInitFailResult());
            return;
        }
        Bundle data = new Bundle();
        data.putString("message", policyMessage);
        data.putString("UAFIntentType", UAFIntentType.CHECK_POLICY.name());
        data.putString("channelBindings", this.channelBindings);
        Context c = CgFidoClient.context;
        FidoAuthenticators manager = CgFidoClient.authenticatorManager;
        // The callback sits in a static field of the activity, so a second checkPolicy made before
        // the first completes replaces it.
        FidoClientActivity.checkPolicyCallback = callback;
        FidoClientActivity.fidoAuthenticators = manager;
        Intent intent = new Intent(c, FidoClientActivity.class);
        intent.putExtras(data);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
        // context. Only AppCompatActivity contexts skip the flag, so a plain Activity also gets
        // it.
        if (c instanceof AppCompatActivity) {
            c.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }


    /**
     * The context object is serialized first and stored as a string. The returned JSON therefore
     * carries the context as an escaped string value inside the outer message.
     */
    public String createAuthenticateRequestMessage(String username) {
        AuthenticateContext context = new AuthenticateContext();
        context.username = username;
        AuthenticateRequestProtocolMessage authenticateMessage = new AuthenticateRequestProtocolMessage();
        authenticateMessage.context = FidoValidator.JsonMapper.toJson(context);
        return FidoValidator.JsonMapper.toJson(authenticateMessage);
    }


    /**
     * Looks up the stored key id for this app, user and authenticator, and fails with code 25520
     * when it is null or empty. No isInit check is made here.
     */
    public String createDeRegisterRequestMessage(String appId, String userId, String aaid) throws CGException {
        String keyId = authenticatorManager.queryAuthenticator(appId, userId, aaid);
        if (keyId == null || "".equals(keyId)) {
            throw new CGFidoException(25520, "app id: " + appId + " user: " + userId + " aaid: " + aaid + " key id not found");
        }
        DeRegisterContext context = new DeRegisterContext();
        context.username = userId;
        // keyIDs holds the single key id returned by the lookup.
        context.keyIDs = keyId;
        DeRegisterRequestProtocolMessage msg = new DeRegisterRequestProtocolMessage();
        msg.context = FidoValidator.JsonMapper.toJson(context);
        return FidoValidator.JsonMapper.toJson(msg);
    }


    /**
     * Builds the message like createAuthenticateRequestMessage, but with a RegisterContext and no
     * transaction.
     */
    public String createRegisterRequestMessage(String username) {
        RegisterContext context = new RegisterContext();
        context.username = username;
        RegisterRequestProtocolMessage registerRequestMessage = new RegisterRequestProtocolMessage();
        registerRequestMessage.context = FidoValidator.JsonMapper.toJson(context);
        return FidoValidator.JsonMapper.toJson(registerRequestMessage);
    }

    /**
     * Removes the key locally through the authenticator for aaid. No activity is launched and no
     * server message is built.
     */
    public void deregister(String appId, String userId, String aaid, DeRegisterCallback callback) {
        if (!isInit()) {
            return;
        }
        try {
            AuthenticatorClient authenticator = authenticatorManager.getAuthenticator(aaid);
            authenticator.removeKey(appId, userId);
            callback.onDeRegisterComplete();
        } catch (CGFidoException e) {
            callback.onDeRegisterFailed(ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, "Authenticator " + aaid + " not found");
        }
    }


    /**
     * Works like checkPolicy, but sends no "message" extra and stores its callback in
     * FidoClientActivity.discoverCallback.
     */
    public void discover(DiscoverCallback callback) {
        if (!isInit()) {
            callback.onDiscoverFailed(this.createDiscoverSdkNotInitFailResult());
            return;
        }
        Bundle data = new Bundle();
        data.putString("UAFIntentType", UAFIntentType.DISCOVER.name());
        data.putString("channelBindings", this.channelBindings);
        Context c = CgFidoClient.context;
        FidoAuthenticators manager = CgFidoClient.authenticatorManager;
        FidoClientActivity.discoverCallback = callback;
        FidoClientActivity.fidoAuthenticators = manager;
        Intent intent = new Intent(c, FidoClientActivity.class);
        intent.putExtras(data);
        if (c instanceof AppCompatActivity) {
            c.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }


    /**
     * Lists every allowed authenticator with its display data and marks those where this app and
     * user are registered.
     */
    public List<FullAuthenticator> getAllAuthenticatorList(String appId, String userId) {
        if (!isInit()) {
            return Collections.emptyList();
        }
        List<FullAuthenticator> allAuthenticators = new ArrayList<>();
        for (AuthenticatorClient authenticatorClient : (Collection<AuthenticatorClient>) authenticatorManager.getAllowedAuthenticators().values()) {
            FullAuthenticator authenticator = new FullAuthenticator();
            AvailableAuthenticator available = authenticatorClient.getAvailableAuthenticator();
            authenticator.name = available.name;
            authenticator.description = available.description;
            authenticator.icon = available.icon;
            authenticator.aaid = available.aaid;
            // isRegistered is only ever set to true, so unregistered entries keep the field's
            // default.
            if (authenticatorClient.isRegistered(appId, userId)) {
                authenticator.isRegistered = true;
            }
            allAuthenticators.add(authenticator);
        }
        return allAuthenticators;
    }

    /**
     * Returns allowed authenticators that match the policy of the first registration request in a
     * UAF message. A message that fails validation, holds no requests or whose first request is
     * not Reg yields an empty list.
     */
    public List<AvailableAuthenticator> getAvailableAuthenticatorList(String message) {
        if (!isInit()) {
            return Collections.emptyList();
        }
        Log2.debug("processCheckPolicyRequest: " + message);
        UAFMessage uafMsg = (UAFMessage) FidoValidator.parse(message);
        if (uafMsg != null) {
            String uafJson = uafMsg.uafProtocolMessage;
            // Parsed once as BaseUafRequest only to reject an empty array, then parsed again as
            // RegistrationRequest to reach the policy.
            List<BaseUafRequest> requests = fromJsonList(uafJson, BaseUafRequest.class);
            if (requests.isEmpty()) {
                Log2.error("requests array is empty");
                return Collections.emptyList();
            }
            List<RegistrationRequest> registrationRequests = fromJsonList(uafJson, RegistrationRequest.class);
            List<BaseUafRequest> listRequest = new ArrayList<>(registrationRequests);
            if (listRequest.isEmpty()) {
                return Collections.emptyList();
            }
            // Only the first request is checked. For example, a message whose first entry has op
            // Auth returns an empty list even when later entries are Reg.
            if (!Operation.valueOf(listRequest.get(0).header.op.name()).equals(Operation.valueOf(Operation.Reg.name()))) {
                return Collections.emptyList();
            }
            Policy policy = ((RegistrationRequest) listRequest.get(0)).policy;
            String appId = listRequest.get(0).header.appID;
            // hasPreferredAuthenticator receives an empty string instead of a null appID.
            if (appId == null) {
                appId = "";
            }
            // The null policy check comes after the appId defaulting, but an empty list is
            // returned either way.
            if (policy == null) {
                return Collections.emptyList();
            }
            List<AvailableAuthenticator> availableAuthenticators = new ArrayList<>();
            for (AuthenticatorClient authenticatorClient : (Collection<AuthenticatorClient>) authenticatorManager.getAllowedAuthenticators().values()) {
                // An authenticator is included only if it matches the policy for this appId and
                // returns a non-null AvailableAuthenticator.
                if (authenticatorClient.hasPreferredAuthenticator(policy, appId)) {
                    AvailableAuthenticator authenticator = authenticatorClient.getAvailableAuthenticator();
                    if (authenticator != null) {
                        availableAuthenticators.add(authenticator);
                    }
                }
            }
            return availableAuthenticators;
        } else {
            Log2.error("convert message and check fail");
            return Collections.emptyList();
        }
    }


    /**
     * The authentication counterpart of getAvailableAuthenticatorList: a null message, an invalid
     * message, an empty request array, a first request that is not Auth or a null policy each
     * yield an empty list, and each case except the null message is logged.
     */
    public List<RegisteredAuthenticator> getRegisteredAuthenticatorList(String policyMessage) {
        if (!isInit()) {
            return Collections.emptyList();
        }
        Log2.debug("getRegisteredAuthenticatorList: " + policyMessage);
        if (policyMessage != null) {
            UAFMessage authenticationRequestMessage = (UAFMessage) FidoValidator.parse(policyMessage);
            if (authenticationRequestMessage != null) {
                String uafRequestWithPolicyString = authenticationRequestMessage.uafProtocolMessage;
                List<BaseUafRequest> requests = fromJsonList(uafRequestWithPolicyString, BaseUafRequest.class);
                if (requests.isEmpty()) {
                    Log2.error("requests array is empty");
                    return Collections.emptyList();
                }

                List<AuthenticationRequest> authenticationRequests = fromJsonList(uafRequestWithPolicyString, AuthenticationRequest.class);
                List<BaseUafRequest> listRequest = new ArrayList<>(authenticationRequests);
                if (listRequest.isEmpty()) {
                    Log2.error("requests array is empty");
                    return Collections.emptyList();
                }

                if (!Operation.valueOf((listRequest.get(0)).header.op.name()).equals(Operation.valueOf(Operation.Auth.name()))) {
                    Log2.error("op is not auth");
                    return Collections.emptyList();
                }
                Policy policy = ((AuthenticationRequest) listRequest.get(0)).policy;
                if (policy == null) {
                    Log2.error("cast request to policy is null");
                    return Collections.emptyList();
                }
                String appId = listRequest.get(0).header.appID;
                // Both null and empty map to the empty string, so the net effect is that only null
                // is changed.
                if (appId == null || "".equals(appId)) {
                    appId = "";
                }
                List<RegisteredAuthenticator> registeredAuthenticators = new ArrayList<>();
                // Each allowed authenticator contributes every registration that matches the
                // policy and appId, so one authenticator can add several entries.
                for (AuthenticatorClient authenticatorClient : (Collection<AuthenticatorClient>) authenticatorManager.getAllowedAuthenticators().values()) {
                    List<RegisteredAuthenticator> byPolicy = authenticatorClient.getRegisteredAuthenticators(policy, appId);
                    Log2.debug("getRegisteredAuthenticatorsByPolicy: " + byPolicy);
                    registeredAuthenticators.addAll(byPolicy);
                }
                return registeredAuthenticators;
            } else {
                Log2.error("convert message and check fail");
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }


    /**
     * Collects at most one registration per allowed authenticator for the given app and user, and
     * skips authenticators that report registered but return null.
     */
    public List<RegisteredAuthenticator> getUserRegisteredAuthenticatorList(String appId, String userId) {
        if (!isInit()) {
            return Collections.emptyList();
        }
        List<RegisteredAuthenticator> registeredAuthenticators = new ArrayList<>();
        for (AuthenticatorClient authenticatorClient : (Collection<AuthenticatorClient>) authenticatorManager.getAllowedAuthenticators().values()) {
            if (authenticatorClient.isRegistered(appId, userId)) {
                RegisteredAuthenticator authenticator = authenticatorClient.getRegisteredAuthenticator(appId, userId);
                if (authenticator != null) {
                    registeredAuthenticators.add(authenticator);
                }
            }
        }
        return registeredAuthenticators;
    }


    /**
     * Uses a default-constructed FidoClientConfig.
     */
    public void initialize(NetManager netManager) throws CGException {
        initialize(new FidoClientConfig(), netManager);
    }


    /**
     * Only authenticators whose aaid equals the argument are checked, and the loop stops at the
     * first registered one. A null aaid never matches, so it returns false.
     */
    public boolean isRegistered(String appId, String userId, String aaid) {
        if (!isInit()) {
            return false;
        }
        boolean result = false;
        for (AuthenticatorClient authenticatorClient : (Collection<AuthenticatorClient>) authenticatorManager.getAllowedAuthenticators().values()) {
            if (authenticatorClient.getAuthenticator().aaid.equals(aaid)) {
                boolean registered = authenticatorClient.isRegistered(appId, userId);
                if (registered) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Resets every entry in the manager's authenticators map rather than those from
     * getAllowedAuthenticators(), which the query methods use. It can run before initialize
     * because a missing manager is created from the stored context and config.
     */
    public void reset() throws CGException {
        synchronized (INIT_LOCK) {
            if (authenticatorManager == null) {
                authenticatorManager = new FidoAuthenticators(context, config);
            }
            for (AuthenticatorClient authenticator : (Collection<AuthenticatorClient>) authenticatorManager.authenticators.values()) {
                authenticator.reset();
            }
            // After this, every operation reports SDK_NOT_INITIALIZED until initialize is called
            // again.
            this.isInit = false;
        }
    }


    /**
     * Sends an empty aaid and registers the callback as FidoValidator.operationWithoutAaidCallback. When
     * not initialized, the failure callback gets an empty string as its first argument.
     */
    public void uafOperation(String message, String transactionId, UafOperationWithoutAaidCallback callback) {
        if (!isInit()) {
            callback.onOperationFailed("", this.createUafOperationFailResult(ErrorCode.SDK_NOT_INITIALIZED));
            return;
        }

        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
        data.putString("channelBindings", channelBindings);
        data.putString("aaid", "");
        // The transaction id travels under the "transaction_id" key, next to the empty aaid.
        data.putString("transaction_id", transactionId);
        Context c = CgFidoClient.context;
        FidoAuthenticators manager = CgFidoClient.authenticatorManager;
        FidoValidator.operationWithoutAaidCallback = callback;
        FidoClientActivity.fidoAuthenticators = manager;
        Intent intent = new Intent(c, FidoClientActivity.class);
        intent.putExtras(data);
        if (c instanceof AppCompatActivity) {
            c.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }


    /**
     * The steps run in order under the lock, and isInit is set last. If any earlier step throws,
     * the flag keeps its previous value and the exception reaches the caller.
     */
    public void initialize(FidoClientConfig config, NetManager netManager) throws CGException {
        synchronized (INIT_LOCK) {
            // The NetManager is published statically through IntentHelper instead of being kept on
            // this object.
            IntentHelper.netManager = netManager;
            this.config = config;
            DataFileStore.load();
            LicenseManager.getInstance().initialize(context);
            // A new manager replaces any earlier one, including one created by reset, and then
            // loads its allowed authenticators.
            authenticatorManager = new FidoAuthenticators(context, config);
            authenticatorManager.loadAllowedAuthenticators();
            this.isInit = true;
        }
    }


    /**
     * Same as the single-argument overload, but also sets the transaction in the embedded context.
     */
    public String createAuthenticateRequestMessage(String username, String transaction) {
        AuthenticateContext context = new AuthenticateContext();
        context.username = username;
        context.transaction = transaction;
        AuthenticateRequestProtocolMessage msg = new AuthenticateRequestProtocolMessage();
        msg.context = FidoValidator.JsonMapper.toJson(context);
        return FidoValidator.JsonMapper.toJson(msg);
    }


    /**
     * The caller's aaid goes into the intent, and the callback is stored in
     * FidoValidator.operationCallback, separate from the variant without aaid.
     */
    public void uafOperation(String message, String aaid, String transactionId, UafOperationCallback callback) {
        // Unlike the overload without aaid, this failure callback receives only the result object.
        if (!isInit()) {
            callback.onOperationFailed(createUafOperationFailResult(ErrorCode.SDK_NOT_INITIALIZED));
            return;
        }
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
        data.putString("channelBindings", channelBindings);
        // The aaid is passed through as given, so null or empty values reach the activity
        // unchanged.
        data.putString("aaid", aaid);
        data.putString("transaction_id", transactionId);
        Context c = CgFidoClient.context;
        FidoAuthenticators manager = CgFidoClient.authenticatorManager;
        // Static, so a later call to this overload replaces a callback that is still pending.
        FidoValidator.operationCallback = callback;
        FidoClientActivity.fidoAuthenticators = manager;
        Intent intent = new Intent(c, FidoClientActivity.class);
        intent.putExtras(data);
        // Uses the same launch rule as the other operations: only an AppCompatActivity context
        // starts the activity without FLAG_ACTIVITY_NEW_TASK.
        if (c instanceof AppCompatActivity) {
            c.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }
}
