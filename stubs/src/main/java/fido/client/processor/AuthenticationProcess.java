/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Validates an authentication request, settles the app ID, builds the final challenge and hands
 * it to the chosen authenticator; the same steps as RegistrationProcessor. Results go back through
 * the activity.
 */
package fido.client.processor;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.AuthenticationResponse;
import com.miterio.fidouaf.client.msgs.AuthenticatorSignAssertion;
import com.miterio.fidouaf.client.msgs.ChannelBinding;
import com.miterio.fidouaf.client.msgs.FinalChallengeParams;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.general.msgs.Version;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.fido.client.AsmResponseCallback;
import app.fido.client.FidoAuthenticators;
import app.fido.log.Log2;
import x2.IntentHelper;
import z2.FidoValidator;

public final class AuthenticationProcess extends RequestProcessor {
    public AuthenticationRequest request = null;
    public String appId = null;
    public FinalChallengeParams challengeParams = null;
    public String facetId;
    public String channelBindingJson;
    public FidoClientActivity activity;
    public AsmResponseCallback callback;

    public AuthenticationProcess(String facetId, String channelBindingJson, FidoAuthenticators authenticators, FidoClientActivity activity, AsmResponseCallback callback) {
        super(authenticators);
        this.facetId = facetId;
        this.channelBindingJson = channelBindingJson;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Must run after sendAuthentication, which keeps the request and the challenge parameters.
     * The result is a JSON array with a single response.
     */
    public void handleAsmResponse(AuthenticateOut authenticateOut, List exts) {
        Log2.debug("auth processASMResponse: " + authenticateOut);
        AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
        assertion.assertionScheme = authenticateOut.assertionScheme;
        assertion.assertion = authenticateOut.assertion;
        assertion.exts = exts;
        AuthenticationResponse authResp = new AuthenticationResponse();
        authResp.header = this.request.header;
        authResp.fcParams = Base64.encodeToString(FidoValidator.JsonMapper.toJson(this.challengeParams).getBytes(StandardCharsets.UTF_8), 11);
        authResp.assertions = Collections.singletonList(assertion);
        this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, FidoValidator.JsonMapper.toJson(Collections.singletonList(authResp)));
    }

    /**
     * this.appId must already be set. The key ids are those the policy's accepted criteria give
     * for this aaid, or null (every key of the app ID) when they give none.
     */
    public void sendAuthentication(String aaid, AuthenticationRequest authReq) {
        this.challengeParams = new FinalChallengeParams();
        this.challengeParams.appID = this.appId;
        this.challengeParams.challenge = authReq.challenge;
        this.challengeParams.facetID = this.facetId;
        this.challengeParams.channelBinding = FidoValidator.JsonMapper.fromJson(this.channelBindingJson, ChannelBinding.class);
        List<String> keyIDs = null;
        for (List<MatchCriteria> accepted : authReq.policy.accepted) {
            for (MatchCriteria criteria : accepted) {
                if ((criteria.aaid == null || criteria.aaid.contains(aaid)) && criteria.keyIDs != null) {
                    if (keyIDs == null) {
                        keyIDs = new ArrayList<>();
                    }
                    keyIDs.addAll(criteria.keyIDs);
                }
            }
        }
        AuthenticateIn authIn = new AuthenticateIn();
        authIn.appID = this.appId;
        authIn.keyIDs = keyIDs;
        authIn.transaction = authReq.transaction;
        authIn.finalChallenge = Base64.encodeToString(FidoValidator.JsonMapper.toJson(this.challengeParams).getBytes(StandardCharsets.UTF_8), 11);
        AsmRequest asmRequest = new AsmRequest();
        asmRequest.requestType = Request.Authenticate;
        asmRequest.asmVersion = authReq.header.upv;
        asmRequest.authenticatorIndex = (short) 0;
        asmRequest.args = authIn;
        asmRequest.exts = authReq.header.exts;
        try {
            checkRequest(asmRequest);
            this.authenticators.findAllowedAuthenticator(aaid).startAuthentication(asmRequest, this.activity, this.callback);
        } catch (Exception e) {
            Log2.error("Error while sending auth to ASM: " + e);
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        }
    }

    public void processAuthentication(String aaid, AuthenticationRequest authReq, String registeredAppId, boolean launchedWithAppId) {
        this.request = authReq;
        if (this.request == null) {
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNSUPPORTED_VERSION, null);
            return;
        }
        Log2.debug("auth processRequests: " + launchedWithAppId + " " + authReq);
        byte[] challengeBytes;
        try {
            challengeBytes = Base64.decode(this.request.challenge == null ? "" : this.request.challenge, 8);
        } catch (IllegalArgumentException e) {
            Log2.error("challenge decode error: " + e);
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }
        boolean isPolicyValid = this.request.policy.accepted != null && !this.request.policy.accepted.isEmpty();
        if (isPolicyValid) {
            for (List<MatchCriteria> accepted : this.request.policy.accepted) {
                for (MatchCriteria criteria : accepted) {
                    isPolicyValid &= criteria.isValid();
                }
            }
            if (this.request.policy.disallowed != null) {
                for (MatchCriteria criteria : this.request.policy.disallowed) {
                    isPolicyValid &= criteria == null || criteria.isValid();
                }
            }
        }
        if (!isPolicyValid || challengeBytes.length < 8 || challengeBytes.length > 64) {
            Log2.error("policy error");
            this.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
        } else if (this.request.header.appID == null || this.request.header.appID.isEmpty() || this.request.header.appID.equals(this.facetId)) {
            this.appId = this.facetId;
            sendAuthentication(aaid, authReq);
        } else if (FidoValidator.isValidAppId(this.request.header.appID)) {
            this.appId = this.request.header.appID;
            if (launchedWithAppId) {
                sendAuthentication(aaid, authReq);
            } else {
                IntentHelper.fetchTrustedFacets(this.appId, registeredAppId, new IntentHelper.FacetCallback() {
                    @Override
                    public void onFailure(String error) {
                        Log2.error("get trusted facets fail: " + error);
                        activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.GET_FACET_ID_FROM_RP_FAIL, error);
                    }

                    @Override
                    public void onSuccess(String trustedFacets) {
                        if (trustedFacets == null || !IntentHelper.isFacetIdTrusted(trustedFacets, new Version((short) 1, (short) 0), facetId)) {
                            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
                        } else {
                            sendAuthentication(aaid, authReq);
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
