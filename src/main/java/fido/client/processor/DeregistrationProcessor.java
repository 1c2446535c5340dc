/*
 * Validates a UAF deregistration request, settles which app ID it acts for, and sends Deregister
 * requests to the allowed authenticators, reporting each outcome through the activity's
 * sendResult. processDeregistration checks every authenticator entry and the header app ID. It
 * then either answers with an error or reaches sendDeregistration, directly or from a
 * trusted-facets callback that fires later. sendDeregistration builds one DeregisterIn per key and
 * passes the AsmRequest to deregisterSpecific or deregisterAllAuthenticators, which report success
 * through the AsmResponseCallback. The request under work sits in pendingRequest, so the delayed
 * facet callback reads whatever request the latest processDeregistration call stored.
 */
package fido.client.processor;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.fido.log.Log2;
import app.fido.client.AsmResponseCallback;
import app.fido.client.AuthenticatorClient;
import app.fido.client.FidoAuthenticators;
import x2.IntentHelper;
import z2.FidoValidator;

public final class DeregistrationProcessor extends RequestProcessor {
    /**
     * Set at the start of processDeregistration and read again inside the facet callback, so it
     * holds only the most recent request.
     */
    public DeregistrationRequest pendingRequest = null;
    /**
     * Caller's facet ID. It is used as the app ID when the header gives none or the same value,
     * and it is checked against the fetched trusted facets otherwise.
     */
    public String facetId;
    public FidoClientActivity activity;
    public AsmResponseCallback callback;

    public DeregistrationProcessor(String facetId, FidoAuthenticators authenticators, FidoClientActivity activity, AsmResponseCallback callback) {
        super(authenticators);
        this.facetId = facetId;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Runs checkRequest, then sends the whole request once for each DeregisterIn entry to the
     * authenticator found by that entry's aaid, so an authenticator named twice receives it twice.
     * Success is reported only after every call returns. An exception from checkRequest, the
     * lookup or a deregister call propagates, and no response is sent from here.
     */
    public final void deregisterSpecific(AsmRequest asmRequest, AsmResponseCallback responseCallback) throws CGFidoException {
        checkRequest(asmRequest);
        // args must hold DeregisterIn items, as sendDeregistration builds them.
        for (DeregisterIn i : (List<DeregisterIn>) asmRequest.args) {
            this.authenticators.findAllowedAuthenticator(i.aaid).deregister(asmRequest);
        }
        AsmResponse rc = new AsmResponse();
        rc.statusCode = ErrorCode.NO_ERROR.id;
        rc.exts = asmRequest.exts;
        responseCallback.onSuccess(rc);
    }

    /**
     * Stores pendingRequest, validates entries in order and stops at the first invalid one, then
     * picks the app ID. An entry with both aaid and keyID set needs a well-formed aaid such as
     * 1A2B#00FF, a Base64url keyID, and header extensions the authenticator supports. An entry
     * with only an aaid needs just the aaid format. launchedWithAppId skips the trusted-facets
     * check for a foreign app ID.
     */
    public final void processDeregistration(DeregistrationRequest deregReq, String registeredAppId, boolean launchedWithAppId) {
        boolean validExts;
        this.pendingRequest = deregReq;
        boolean isDeregRequestNotValid = false;
        for (DeregisterAuthenticator dereg : deregReq.authenticators) {
            if (!dereg.aaid.isEmpty() && !dereg.keyID.isEmpty()) {
                Log2.debug("aaid: " + dereg.aaid);
                boolean isValidAAID = dereg.aaid.matches("^[0-9A-Fa-f]{4}#[0-9A-Fa-f]{4}$");
                try {
                    String allowAaid = dereg.aaid;
                    validExts = false;
                    // A header without extensions counts as valid.
                    if (this.pendingRequest.header.exts != null) {
                        Iterator it = this.pendingRequest.header.exts.iterator();
                        while (true) {
                            // Reaching the end of the list without a break means every extension
                            // is either supported or not flagged fail_if_unknown.
                            if (!it.hasNext()) {
                                validExts = true;
                                break;
                            }
                            Extension ext = (Extension) it.next();
                            // An unsupported extension flagged fail_if_unknown makes the entry invalid
                            if (!this.authenticators.findAllowedAuthenticator(allowAaid).getAuthenticator().supportedExtensionIDs.contains(ext.id) && ext.fail_if_unknown) {
                                break;
                            }
                        }
                    } else {
                        validExts = true;
                    }
                } catch (CGException e) {
                    validExts = false;
                }
                Log2.debug("isExtensionValid: " + validExts);
                Log2.debug("keyID: " + dereg.keyID);
                boolean isBase64UrlEncoded = FidoValidator.isBase64UrlEncoded(dereg.keyID);
                Log2.debug("isValidAAID: " + isValidAAID);
                Log2.debug("isBase64UrlEncoded: " + isBase64UrlEncoded);
                if (!isValidAAID || !validExts || !isBase64UrlEncoded) {
                    isDeregRequestNotValid = true;
                }
            } else if (!dereg.aaid.isEmpty() && dereg.keyID.isEmpty() && !dereg.aaid.matches("^[0-9A-Fa-f]{4}#[0-9A-Fa-f]{4}$")) {
                isDeregRequestNotValid = true;
            }
            if (isDeregRequestNotValid) {
                break;
            }
        }
        Log2.debug("isDeregRequestNotValid: " + isDeregRequestNotValid);
        if (isDeregRequestNotValid) {
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
        } else if (this.pendingRequest.header.appID == null || this.pendingRequest.header.appID.isEmpty() || this.pendingRequest.header.appID.equals(this.facetId)) {
            sendDeregistration(this.facetId, this.pendingRequest);
        } else if (FidoValidator.isValidAppId(this.pendingRequest.header.appID)) {
            if (launchedWithAppId) {
                sendDeregistration(this.pendingRequest.header.appID, this.pendingRequest);
            } else {
                // The fetch answers through the callback, so this method returns before the
                // outcome is known.
                IntentHelper.fetchTrustedFacets(this.pendingRequest.header.appID, registeredAppId, new IntentHelper.FacetCallback() {
                    @Override
                    public final void onFailure(String error) {
                        Log2.error("get trusted facets fail: " + error);
                        activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.GET_FACET_ID_FROM_RP_FAIL, error);
                    }

                    @Override
                    public final void onSuccess(String trustedFacets) {
                        // A null facet list, or one that does not trust facetId under version 1.0,
                        // gives UNTRUSTED_FACET_ID.
                        if (trustedFacets == null || !IntentHelper.isFacetIdTrusted(trustedFacets, new Version((short) 1, (short) 0), facetId)) {
                            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
                        } else {
                            sendDeregistration(pendingRequest.header.appID, pendingRequest);
                        }
                    }
                });
            }
        } else {
            Log2.error("parse appid error");
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
        }
    }

    /**
     * Builds the per-key argument list. If any entry has both aaid and keyID empty, every stored
     * key ID of registeredAppId is listed without an aaid and sent to all allowed authenticators.
     * Otherwise each entry whose aaid is in the allowed map becomes one DeregisterIn, and other
     * entries are dropped without an error. An exception from either path is reported as
     * NO_SUITABLE_AUTHENTICATOR.
     */
    public final void sendDeregistration(String registeredAppId, DeregistrationRequest deregReq) {
        // An entry with both aaid and keyID empty asks to remove every key of the app
        boolean deleteAllKeys = false;
        Iterator it = deregReq.authenticators.iterator();
        while (true) {
            if (it.hasNext()) {
                DeregisterAuthenticator dereg = (DeregisterAuthenticator) it.next();
                if (dereg.aaid.isEmpty() && dereg.keyID.isEmpty()) {
                    deleteAllKeys = true;
                    break;
                }
            } else {
                break;
            }
        }
        Log2.debug("dereg appID: " + registeredAppId);
        Log2.debug("dereg deleteAllKeys: " + deleteAllKeys);
        List<DeregisterIn> deregisterIns = new ArrayList<>();
        if (deleteAllKeys) {
            Iterator it2 = this.authenticators.getAllKeyIds(registeredAppId).iterator();
            while (it2.hasNext()) {
                String id = (String) it2.next();
                DeregisterIn deregIn = new DeregisterIn();
                deregIn.appID = registeredAppId;
                deregIn.keyID = id;
                deregisterIns.add(deregIn);
            }
        } else {
            for (DeregisterAuthenticator dereg2 : deregReq.authenticators) {
                if (this.authenticators.getAllowedAuthenticators().get(dereg2.aaid) != null) {
                    DeregisterIn deregIn2 = new DeregisterIn();
                    deregIn2.aaid = dereg2.aaid;
                    deregIn2.appID = registeredAppId;
                    deregIn2.keyID = dereg2.keyID;
                    deregisterIns.add(deregIn2);
                }
            }
        }
        Log2.debug("dereg deregisterIn: " + deregisterIns);
        // With nothing to remove, for example no stored keys or no allowed aaid, success is
        // reported directly as "[{}]" and no ASM call is made.
        if (deregisterIns.isEmpty()) {
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, "[{}]");
            return;
        }
        AsmRequest asmRequest = new AsmRequest();
        asmRequest.requestType = Request.Deregister;
        asmRequest.asmVersion = deregReq.header.upv;
        // Index fixed at 0; the target is chosen by aaid lookup or by the loop over all allowed
        // authenticators instead.
        asmRequest.authenticatorIndex = (short) 0;
        asmRequest.args = deregisterIns;
        asmRequest.exts = deregReq.header.exts;
        try {
            if (deleteAllKeys) {
                deregisterAllAuthenticators(asmRequest, this.callback);
            } else {
                deregisterSpecific(asmRequest, this.callback);
            }
        } catch (Exception e) {
            Log2.error("Error while sending dereg to ASM: " + e);
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        }
    }

    /**
     * Runs checkRequest, then sends the same request, carrying every key ID, to each allowed
     * authenticator. The success response echoes the request's extensions and follows only if no
     * call throws.
     */
    public final void deregisterAllAuthenticators(AsmRequest deregisterRequest, AsmResponseCallback responseCallback) throws CGFidoException {
        checkRequest(deregisterRequest);
        for (AuthenticatorClient client : this.authenticators.getAllowedAuthenticators().values()) {
            client.deregister(deregisterRequest);
        }
        AsmResponse rsp = new AsmResponse();
        rsp.statusCode = ErrorCode.NO_ERROR.id;
        rsp.exts = deregisterRequest.exts;
        responseCallback.onSuccess(rsp);
    }
}
