/*
 * Validates a UAF registration request, settles the app ID, builds the final challenge, and sends
 * a Register request to one authenticator, reporting results through the activity.
 * processRegistration checks the username, challenge and policy. It then stores the chosen app ID
 * in appId and calls sendRegistration, directly or from a trusted-facets callback.
 * sendRegistration stores the FinalChallengeParams in challengeParams and passes the request
 * through validateAndRegister to the authenticator. handleAsmResponse later reads request and
 * challengeParams to build the RegistrationResponse, so it depends on sendRegistration having run
 * first for the same request.
 */
package fido.client.processor;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.AuthenticatorRegistrationAssertion;
import com.miterio.fidouaf.client.msgs.ChannelBinding;
import com.miterio.fidouaf.client.msgs.FinalChallengeParams;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.RegistrationResponse;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.general.msgs.Version;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.fido.log.Log2;
import app.fido.client.AsmResponseCallback;
import app.fido.client.AsmResponseFactory;
import app.fido.client.FidoAuthenticators;
import x2.IntentHelper;
import z2.FidoValidator;

public final class RegistrationProcessor extends RequestProcessor {
    /**
     * Request under work. processRegistration sets it, and handleAsmResponse reads it for the
     * response header.
     */
    public RegistrationRequest request = null;
    /**
     * App ID chosen by processRegistration, either facetId or the header's app ID;
     * sendRegistration reads it.
     */
    public String appId = null;
    /**
     * Built by sendRegistration and serialized again in handleAsmResponse with the same encoding
     * as the finalChallenge sent to the authenticator.
     */
    public FinalChallengeParams challengeParams = null;
    public String facetId;
    public String channelBindingJson;
    public FidoClientActivity activity;
    public AsmResponseCallback callback;

    public RegistrationProcessor(String facetId, String channelBindingJson, FidoAuthenticators authenticators, FidoClientActivity activity, AsmResponseCallback callback) {
        super(authenticators);
        this.facetId = facetId;
        this.channelBindingJson = channelBindingJson;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Sends the request to the authenticator found by authenticatorId only when attestationType is
     * null or one of the four listed values. Any other value is reported through onError as
     * INVALID_PARAMETER. args must be a RegisterIn.
     */
    public final void validateAndRegister(AsmRequest asmRequest, String authenticatorId, AsmResponseCallback responseCallback) throws CGFidoException {
        checkRequest(asmRequest);
        if (((RegisterIn) asmRequest.args).attestationType == null || ((RegisterIn) asmRequest.args).attestationType.shortValue() == 11781 || ((RegisterIn) asmRequest.args).attestationType.shortValue() == 15879 || ((RegisterIn) asmRequest.args).attestationType.shortValue() == 15880 || ((RegisterIn) asmRequest.args).attestationType.shortValue() == 15881) {
            this.authenticators.findAllowedAuthenticator(authenticatorId).register(asmRequest, this.activity, responseCallback);
            return;
        }
        responseCallback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.INVALID_PARAMETER, asmRequest.exts, "reg asm request invalid: " + asmRequest.toString()));
    }

    /**
     * Wraps the authenticator's output in one assertion carrying the given extension list, then
     * sends a one-element response array as JSON with NO_ERROR.
     */
    public final void handleAsmResponse(RegisterOut registerOut, List list) {
        Log2.debug("reg processASMResponse: " + registerOut);
        AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
        assertion.assertionScheme = registerOut.assertionScheme;
        assertion.assertion = registerOut.assertion;
        assertion.tcDisplayPNGCharacteristics = null;
        assertion.exts = list;
        RegistrationResponse regResp = new RegistrationResponse();
        regResp.header = this.request.header;
        // Same encoding as finalChallenge in sendRegistration.
        regResp.fcParams = Base64.encodeToString(FidoValidator.JsonMapper.toJson(this.challengeParams).getBytes(StandardCharsets.UTF_8), 11);
        regResp.assertions = Collections.singletonList(assertion);
        this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, FidoValidator.JsonMapper.toJson(Collections.singletonList(regResp)));
    }

    /**
     * Requires appId to be set first. The challenge params combine it with the request's
     * challenge, facetId and the channel binding parsed from channelBindingJson.
     */
    public final void sendRegistration(String defaultAaid, RegistrationRequest regReq) {
        this.challengeParams = new FinalChallengeParams();
        this.challengeParams.appID = this.appId;
        this.challengeParams.challenge = regReq.challenge;
        this.challengeParams.facetID = this.facetId;
        this.challengeParams.channelBinding = FidoValidator.JsonMapper.fromJson(this.channelBindingJson, ChannelBinding.class);
        RegisterIn regIn = new RegisterIn();
        regIn.appID = this.appId;
        regIn.username = regReq.username;
        regIn.attestationType = (short) 15880;
        // URL-safe Base64 without padding or line wraps
        regIn.finalChallenge = Base64.encodeToString(FidoValidator.JsonMapper.toJson(this.challengeParams).getBytes(StandardCharsets.UTF_8), 11);
        AsmRequest asmRequest = new AsmRequest();
        asmRequest.requestType = Request.Register;
        asmRequest.asmVersion = regReq.header.upv;
        asmRequest.authenticatorIndex = (short) 0;
        asmRequest.args = regIn;
        asmRequest.exts = regReq.header.exts;
        try {
            // Any exception, including a failed lookup of defaultAaid, becomes
            // NO_SUITABLE_AUTHENTICATOR.
            validateAndRegister(asmRequest, defaultAaid, this.callback);
        } catch (Exception e) {
            Log2.error("Error while sending reg to ASM: " + e);
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        }
    }

    /**
     * Each failed check sends exactly one result and returns. A null request is reported as
     * UNSUPPORTED_VERSION; a missing or empty username, a bad challenge or an invalid policy is
     * reported as PROTOCOL_ERROR. launchedWithAppId skips the trusted-facets fetch for a foreign
     * app ID.
     */
    public final void processRegistration(String defaultAaid, RegistrationRequest regReq, String registeredAppId, boolean launchedWithAppId) {
        this.request = regReq;
        if (this.request == null) {
            Log2.debug("reg processRequests: " + launchedWithAppId + " null");
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNSUPPORTED_VERSION, null);
            return;
        }
        Log2.debug("reg processRequests: " + launchedWithAppId + " " + regReq);
        if (regReq.username == null || "".equals(this.request.username)) {
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }
        // A null challenge becomes empty, which decodes to zero bytes and then fails the length
        // check below.
        if (this.request.challenge == null) {
            this.request.challenge = "";
        }
        byte[] challengeBytes;
        try {
            // Flag 8 selects the URL-safe Base64 alphabet; malformed input throws
            // IllegalArgumentException.
            challengeBytes = Base64.decode(this.request.challenge, 8);
        } catch (IllegalArgumentException e) {
            Log2.error("challenge decode error: " + e);
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }
        // policy itself must not be null here, and a null accepted list is a protocol error.
        List<List<MatchCriteria>> allowedPolicies = this.request.policy.accepted;
        boolean isAllowedPoliciesvalid = false;
        if (allowedPolicies == null) {
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }
        boolean acceptedCriteriaValid = true;
        // Each inner loop stops at its first invalid criterion, but the outer loop goes on; once
        // cleared, acceptedCriteriaValid stays false.
        for (List<MatchCriteria> allowedPolicy : allowedPolicies) {
            Iterator it = allowedPolicy.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (!((MatchCriteria) it.next()).isValid()) {
                        acceptedCriteriaValid = false;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        boolean isDisallowedPoliciesvalid = true;
        List<MatchCriteria> disallowedPolicies = this.request.policy.disallowed;
        if (disallowedPolicies != null) {
            Iterator it2 = disallowedPolicies.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                MatchCriteria disallowedPolicy = (MatchCriteria) it2.next();
                // Null entries in the disallowed list are skipped.
                if (disallowedPolicy != null && !disallowedPolicy.isValid()) {
                    isDisallowedPoliciesvalid = false;
                    break;
                }
            }
        }
        if (acceptedCriteriaValid && isDisallowedPoliciesvalid) {
            isAllowedPoliciesvalid = true;
        }
        // Also requires at least one accepted policy and a decoded challenge of 8 to 64 bytes. For
        // example, a 12-character challenge decodes to 9 bytes and passes, while an 8-character
        // one gives 6 bytes and fails.
        if (!isAllowedPoliciesvalid || this.request.policy.accepted.isEmpty() || challengeBytes.length < 8 || challengeBytes.length > 64) {
            Log2.error("policy error");
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
        } else if (this.request.header.appID == null || this.request.header.appID.isEmpty() || this.request.header.appID.equals(this.facetId)) {
            Log2.debug("appId is null, set with facetId");
            this.appId = this.facetId;
            sendRegistration(defaultAaid, regReq);
        } else if (FidoValidator.isValidAppId(this.request.header.appID)) {
            this.appId = this.request.header.appID;
            if (launchedWithAppId) {
                sendRegistration(defaultAaid, regReq);
            } else {
                // The fetch answers through the callback, so this method returns first. A null or
                // non-trusting facet list gives UNTRUSTED_FACET_ID.
                IntentHelper.fetchTrustedFacets(this.appId, registeredAppId, new IntentHelper.FacetCallback() {
                    @Override
                    public final void onFailure(String error) {
                        Log2.error("get trusted facets fail: " + error);
                        activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.GET_FACET_ID_FROM_RP_FAIL, error);
                    }

                    @Override
                    public final void onSuccess(String trustedFacets) {
                        if (trustedFacets == null || !IntentHelper.isFacetIdTrusted(trustedFacets, new Version((short) 1, (short) 0), facetId)) {
                            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
                        } else {
                            sendRegistration(defaultAaid, regReq);
                        }
                    }
                });
            }
        } else {
            Log2.error("parse appid error");
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
        }
    }
}
