/*
 * Provides the shared logic of an Android FIDO UAF authenticator client. A store keyed by this
 * authenticator's AAID records which key id belongs to each app and user, while the backend
 * configuration creates, finds, deletes and signs with keys. Registration and authentication check
 * the ASM request and prepare key ids. They then hand off to the subclass hooks launchRegistration
 * and launchAuthentication, passing a RegisterCallback or AuthenticateCallback that carries the
 * request and the caller's callback. Policy evaluation relies on the subclass hook extractAaid to
 * decide which match criteria name this authenticator, and reset wipes prefixed keystore aliases
 * plus the store's data file.
 */
package app.fido.client;

import android.content.Context;

import app.fido.log.Log2;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;

import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.fido.storage.AuthenticatorConfig;
import app.fido.storage.AuthenticatorStorage;
import app.fido.storage.DataFileStore;
import z2.FidoValidator;

/**
 * Subclasses supply isAvailable and the three abstract hooks. Most operations are final here;
 * removeKey, reset and deregister may be overridden.
 */
public abstract class AbstractAuthenticatorClient implements AuthenticatorClient {

    /**
     * Registration records for this authenticator's AAID. The store is built from the application
     * context, so it does not keep any activity alive.
     */
    public final AuthenticatorStore store;
    /**
     * Declared as AuthenticatorStorage, but every key operation casts it to AuthenticatorConfig,
     * which the constructor requires; assigning another implementation would make those casts
     * throw.
     */
    public AuthenticatorStorage backend;
    public Authenticator authenticator;
    public Context context;

    public AbstractAuthenticatorClient(Context context, Authenticator authenticator, AuthenticatorConfig backend) {
        this.authenticator = authenticator;
        this.context = context.getApplicationContext();
        this.store = new AuthenticatorStore(this.context, this.authenticator.aaid);
        this.backend = backend;
    }

    @Override
    public final boolean hasKeyIn(String appID, List<String> keyIDs) {
        try {
            // Only the first key id is validated before the key store lookup.
            if (!keyIDs.isEmpty() && FidoValidator.isBase64UrlEncoded(keyIDs.get(0))) {
                ArrayList<String> aliases = new ArrayList<>();
                for (String keyID : keyIDs) {
                    String alias = AuthenticatorConfig.getKeyAlias(appID, keyID);
                    if (alias != null) {
                        aliases.add(alias);
                    }
                }
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The keystore must be loaded before its aliases can be enumerated;
                // AndroidKeyStore takes no load parameter.
                keyStore.load(null);
                Enumeration<String> enumeration = keyStore.aliases();
                while (enumeration.hasMoreElements()) {
                    if (aliases.contains(enumeration.nextElement())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log2.error("key store fail: " + e.getMessage());
        }
        return false;
    }

    @Override
    public final String getKeyId(String appId, String username) {
        AuthenticatorStoreData entry = this.store.findEntry(appId, username);
        if (entry != null) {
            return entry.keyId;
        }
        return "";
    }

    @Override
    public void removeKey(String appID, String username) {
        AuthenticatorStoreData entry = this.store.findEntry(appID, username);
        if (entry != null) {
            ((AuthenticatorConfig) this.backend).deleteKey(entry.keyId, entry.appId);
            this.store.removeEntry(entry.appId, entry.userAccount);
        }
    }

    @Override
    public final Authenticator getAuthenticator() {
        return this.authenticator;
    }

    @Override
    public final boolean isRegistered(String appId, String username) {
        return this.store.findEntry(appId, username) != null;
    }

    @Override
    public final RegisteredAuthenticator getRegisteredAuthenticator(String appId, String username) {
        AuthenticatorStoreData storedUser = this.store.findEntry(appId, username);
        if (storedUser == null) {
            return null;
        }
        RegisteredAuthenticator authenticator = new RegisteredAuthenticator();
        authenticator.aaid = this.authenticator.aaid;
        authenticator.description = this.authenticator.description;
        authenticator.icon = this.authenticator.icon;
        authenticator.lastUsed = storedUser.lastUsed;
        authenticator.name = this.authenticator.title;
        authenticator.registeredTime = storedUser.registeredTime;
        return authenticator;
    }

    @Override
    public final void reloadStore() throws CGException {
        this.store.preferences = DataFileStore.getPreferences(this.store.context, this.store.storeName + "_data");
    }

    @Override
    public final AvailableAuthenticator getAvailableAuthenticator() {
        AvailableAuthenticator authenticator = new AvailableAuthenticator();
        authenticator.aaid = this.authenticator.aaid;
        authenticator.description = this.authenticator.description;
        authenticator.icon = this.authenticator.icon;
        authenticator.name = this.authenticator.title;
        return authenticator;
    }

    @Override
    public final boolean hasPreferredAuthenticator(Policy policy, String appID) {
        List<List<MatchCriteria>> accepted = policy.accepted;
        ArrayList<String> acceptedPreferredAAIDList = new ArrayList();
        for (List<MatchCriteria> list : accepted) {
            if (list.size() == 1) {
                String aaid = extractAaid(list.get(0), appID, Boolean.TRUE);
                if (aaid != null) {
                    acceptedPreferredAAIDList.add(aaid);
                }
            } else {
                // Any set combining several criteria makes the whole answer false, whatever the
                // other sets contain.
                return false;
            }
        }
        Log2.debug("extractPreferredAuthenticatorAaidFromPolicy accepted: " + acceptedPreferredAAIDList);
        List<MatchCriteria> disallowed = policy.disallowed;
        // A policy without disallowed criteria is treated as having none to remove.
        if (disallowed == null) {
            disallowed = new ArrayList<>();
        }
        ArrayList<String> disallowedPreferredAAIDList = new ArrayList<>();
        for (MatchCriteria criteria : disallowed) {
            String aaid = extractAaid(criteria, appID, Boolean.TRUE);
            if (aaid != null) {
                disallowedPreferredAAIDList.add(aaid);
            }
        }
        Log2.debug("extractPreferredAuthenticatorAaidFromPolicy disallowed: " + disallowedPreferredAAIDList);
        acceptedPreferredAAIDList.removeAll(disallowedPreferredAAIDList);
        Log2.debug("extractPreferredAuthenticatorAaidFromPolicy accepted remove disallowed: " + acceptedPreferredAAIDList);
        // XOR with true negates, so a non-empty remaining list gives true.
        return acceptedPreferredAAIDList.isEmpty() ^ true;
    }

    @Override
    public final ArrayList<RegisteredAuthenticator> getRegisteredAuthenticators(Policy policy, String appID) {
        ArrayList<RegisteredAuthenticator> registeredAuthenticators = new ArrayList<>();
        for (List<MatchCriteria> list : policy.accepted) {
            if (list.size() == 1 && extractAaid(list.get(0), appID, Boolean.TRUE) != null && list.get(0).keyIDs != null) {
                AuthenticatorStoreData storedUser = this.store.findByKeyIds(appID, list.get(0).keyIDs);
                if (storedUser != null) {
                    RegisteredAuthenticator registeredAuthenticator = new RegisteredAuthenticator();
                    registeredAuthenticator.aaid = this.authenticator.aaid;
                    registeredAuthenticator.description = this.authenticator.description;
                    registeredAuthenticator.icon = this.authenticator.icon;
                    registeredAuthenticator.lastUsed = storedUser.lastUsed;
                    registeredAuthenticator.name = this.authenticator.title;
                    registeredAuthenticator.registeredTime = storedUser.registeredTime;
                    registeredAuthenticators.add(registeredAuthenticator);
                }
            }
        }
        return registeredAuthenticators;
    }

    @Override
    public void reset() throws CGException {
        // Keystore errors are logged and swallowed, so the data file below is still deleted.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only keys created by this authenticator are removed.
                if (alias.startsWith("cg_authenticator_")) {
                    keyStore.deleteEntry(alias);
                    Log2.debug("reset delete key: " + alias);
                }
            }
        } catch (Exception e) {
            Log2.error("reset keystore fail: " + e.getMessage());
        }
        DataFileStore.delete(this.store.context, this.store.storeName + "_data");
    }

    @Override
    public final void startAuthentication(AsmRequest asmRequest, FidoClientActivity controller, final AsmResponseCallback callback) {
        Log2.debug("startAuthentication");
        List<String> storedKeyIds = ((AuthenticatorConfig) this.backend).findKeyIds(((AuthenticateIn) asmRequest.args).appID, ((AuthenticateIn) asmRequest.args).keyIDs);
        if (storedKeyIds == null) {
            storedKeyIds = new ArrayList<>();
        }
        Log2.debug("storedKeyIds size: " + storedKeyIds.size());
        if (storedKeyIds.isEmpty()) {
            callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.KEY_DISAPPEARED_PERMANENTLY, asmRequest.exts, "auth storedKeyIds is empty"));
            return;
        }
        // Only a warning: the whole list is still forwarded, and which key gets used is decided
        // downstream.
        if (storedKeyIds.size() > 1) {
            Log2.warn("auth find multi key id, using first key");
        }
        // The copy keeps the new request from sharing the list object returned by the backend.
        ArrayList<String> keyIDs = new ArrayList(storedKeyIds);
        // The new request keeps the original's index, extensions, version and type, but carries an
        // AuthenticateIn whose key ids are only the ones found in the backend.
        final AsmRequest<AuthenticateIn> asmRequest2 = new AsmRequest<>();
        asmRequest2.authenticatorIndex = asmRequest.authenticatorIndex;
        asmRequest2.exts = asmRequest.exts;
        asmRequest2.asmVersion = asmRequest.asmVersion;
        asmRequest2.requestType = asmRequest.requestType;
        AuthenticateIn authenticateIn = new AuthenticateIn();
        authenticateIn.transaction = ((AuthenticateIn) asmRequest.args).transaction;
        authenticateIn.keyIDs = keyIDs;
        authenticateIn.finalChallenge = ((AuthenticateIn) asmRequest.args).finalChallenge;
        authenticateIn.appID = ((AuthenticateIn) asmRequest.args).appID;
        asmRequest2.args = authenticateIn;
        launchAuthentication(asmRequest2, controller, new AuthenticateCallback(this, asmRequest2, callback, asmRequest));
    }

    @Override
    public void deregister(AsmRequest asmRequest) {
        Log2.debug("do asm deregistration");
        for (DeregisterIn deregisterInDataListEntry : (List<DeregisterIn>) asmRequest.args) {
            Log2.debug("asm deregistration delete key: " + deregisterInDataListEntry.keyID + " " + deregisterInDataListEntry.appID);
            ((AuthenticatorConfig) this.backend).deleteKey(deregisterInDataListEntry.keyID, deregisterInDataListEntry.appID);
        }
        AsmResponse response = new AsmResponse<>();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.exts = asmRequest.exts == null ? Collections.emptyList() : new ArrayList<>(asmRequest.exts);
        for (DeregisterIn deregisterInDataListEntry2 : (List<DeregisterIn>) asmRequest.args) {
            AuthenticatorStoreData entry = this.store.findByKeyId(deregisterInDataListEntry2.appID, deregisterInDataListEntry2.keyID);
            if (entry != null) {
                this.store.removeEntry(entry.appId, entry.userAccount);
            }
        }
    }

    public abstract void launchRegistration(String keyId, AsmRequest asmRequest, FidoClientActivity fidoClientActivity, RegisterCallback registrationCallback);

    public abstract void launchAuthentication(AsmRequest asmRequest, FidoClientActivity fidoClientActivity, AuthenticateCallback authenticationCallback);

    public abstract String extractAaid(MatchCriteria matchCriteria, String appID, Boolean preferred);

    @Override
    public final void register(final AsmRequest asmRequest, FidoClientActivity controller, final AsmResponseCallback callback) {
        if (asmRequest.args == null || ((RegisterIn) asmRequest.args).appID == null) {
            Log2.error("request args: " + asmRequest.args);
            callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.INVALID_PARAMETER, asmRequest.exts, "asm reg request in invalid: " + asmRequest));
            return;
        }
        String newKeyId = ((AuthenticatorConfig) this.backend).newKeyId(((RegisterIn) asmRequest.args).appID);
        if (isRegistered(((RegisterIn) asmRequest.args).appID, ((RegisterIn) asmRequest.args).username)) {
            Log2.error("user register already");
            callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.USER_ENROLLED_ALREADY, asmRequest.exts, "user register already"));
        } else if (newKeyId == null || !((AuthenticatorConfig) this.backend).createKey(newKeyId, ((RegisterIn) asmRequest.args).appID)) {
            Log2.error("newKeyId is null: " + newKeyId);
            callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.CRYPTO_ERROR, asmRequest.exts, "authenticator reg generate newKeyId is null"));
        } else {
            launchRegistration(newKeyId, asmRequest, controller, new RegisterCallback(this, asmRequest, newKeyId, callback));
        }
    }

    @Override
    public final ArrayList<String> getKeyIds(String appID) {
        ArrayList<String> results = new ArrayList<>();
        for (AuthenticatorStoreData entry : this.store.loadAll()) {
            if (entry.keyId != null && entry.appId != null && entry.appId.equals(appID) && !results.contains(entry.keyId)) {
                results.add(entry.keyId);
            }
        }
        for (String keyId : ((AuthenticatorConfig) this.backend).findKeyIds(appID, null)) {
            if (!(keyId == null || results.contains(keyId))) {
                results.add(keyId);
            }
        }
        return results;
    }

    /**
     * Asks the backend for a Signature over the key of the registration the store finds for these
     * key ids. Throws when no registration is found.
     */
    public final Signature getSignature(String appID, List<String> keyIDs) throws Exception {
        AuthenticatorStoreData stored = this.store.findByKeyIds(appID, keyIDs);
        if (stored != null) {
            return ((AuthenticatorConfig) this.backend).generateSignature(stored.keyId, appID);
        }
        throw new Exception("Signature not found");
    }

    /**
     * Reports either an error code with a message or a ready Signature.
     */
    public interface SignatureCallback {
        void onError(ErrorCode errorCode, CharSequence charSequence);

        void onSigned(Signature signature);
    }
}
