/*
 * Serves a UAF client request that arrives as extras on the launching Intent: it resolves the
 * caller's facet ID, checks the intent, then acts on the "UAFIntentType" extra to do discovery, a
 * policy check or a registration, authentication or deregistration operation. Results do not go
 * back as an activity result; sendResult hands each one to a static callback set before launch,
 * clears that callback, then finishes the activity and removes its task. For an operation, the
 * protocol message is parsed into typed requests and checked. One request is picked by protocol
 * version and an authenticator is chosen, and a processor object runs the exchange and reports
 * back through an AsmResponseCallback. The static fidoAuthenticators registry must be set before
 * launch, and the aaid and processor fields carry state from selection into those later callbacks.
 */
package com.miterio.fidouaf.client;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.msgs.DiscoveryData;
import com.miterio.fidouaf.client.msgs.Operation;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.BaseUafRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.sdk.CheckPolicyCallback;
import com.miterio.fidouaf.sdk.CheckPolicyResult;
import com.miterio.fidouaf.sdk.DiscoverCallback;
import com.miterio.fidouaf.sdk.DiscoverResult;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.fido.client.AsmResponseCallback;
import app.fido.client.AuthenticatorClient;
import app.fido.client.FidoAuthenticators;

import app.fido.log.Log2;

import fido.client.processor.AuthenticationProcess;
import fido.client.processor.DeregistrationProcessor;
import fido.client.processor.RegistrationProcessor;

import x2.IntentHelper;

import z2.FidoValidator;

public class FidoClientActivity extends AppCompatActivity {

	/**
	 * Registry of authenticators read by discovery, policy checks, selection and the processors;
	 * it is dereferenced without a null check, so it must be assigned before the activity starts.
	 */
	public static FidoAuthenticators fidoAuthenticators;
	/**
	 * Caller's discovery listener; sendResult calls it once and then sets it to null, so it must
	 * be set again before each discovery launch.
	 */
	public static DiscoverCallback discoverCallback;
	/**
	 * Caller's policy-check listener; like discoverCallback, sendResult uses it once and clears
	 * it.
	 */
	public static CheckPolicyCallback checkPolicyCallback;
	/**
	 * Flattened component name of this activity, set first in onCreate because every result object
	 * carries it.
	 */
	public String componentName = null;
	/**
	 * Facet ID of the caller, resolved in onCreate; a null value ends the request with
	 * GET_FACET_ID_FAIL.
	 */
	public String facetId = null;
	/**
	 * The current operation's processor is kept in a field so the ASM callbacks, which run later,
	 * can reach the same instance through getRegistrationProcessor or getAuthenticationProcess.
	 */
	public RegistrationProcessor registrationProcessor;
	public AuthenticationProcess authenticationProcess;
	public DeregistrationProcessor deregistrationProcessor;
	/**
	 * Authenticator ID for the current operation, set on selection or from the first
	 * deregistration entry and passed to operationWithoutAaidCallback; it stays empty when neither
	 * happens.
	 */
	public String aaid = "";

	/**
	 * 在 onCreate() 方法中取得 Intent 帶入的參數，
	 * 驗證後依據參數執行對應的作業並回傳結果。
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stops a touch outside the window from closing the activity, which would end it without
		// any sendResult call and leave the caller's callback unanswered.
		this.setFinishOnTouchOutside(false);

		final Intent intent = getIntent();
		Bundle b = intent.getExtras();

		this.componentName = new ComponentName(getApplicationContext(), FidoClientActivity.class).flattenToString();
		/*
		 * verify intent
		 */
		this.facetId = IntentHelper.getFacetId(getApplicationContext(), getPackageName());
		Log2.debug("facetId: " + this.facetId);

		// The facet check comes before intent validation, so a facet failure reports
		// GET_FACET_ID_FAIL and not PROTOCOL_ERROR. The intent type is read back from the intent
		// so the error reaches the callback that matches the request.
		if (this.facetId == null) {
			Log2.error("get facet id fail");
			final UAFIntentType intentType = IntentHelper.getIntentType(intent);
			sendResult(intentType, ErrorCode.GET_FACET_ID_FAIL, null);
			return;
		}

		// A missing extras bundle is treated the same as a failed intent check.
		if (!IntentHelper.validateIntent(intent) || b == null) {
			Log2.error("validate request intent fail");
			final UAFIntentType intentType = IntentHelper.getIntentType(intent);
			sendResult(intentType, ErrorCode.PROTOCOL_ERROR, null);
			return;
		}else{
			Log2.debug("validate request intent success");
			// Any exception from handleIntent, including a missing or unsupported intent type, is
			// reported as INVALID_PARAMETER.
			try {
				handleIntent(b);
			} catch (final Exception e) {
				Log2.error("Error while processing UAF request: " + e);
				final UAFIntentType intentType = IntentHelper.getIntentType(intent);
				sendResult(intentType, ErrorCode.INVALID_PARAMETER, null);
			}
		}
	}


	/**
	 * DISCOVER and CHECK_POLICY answer before this method returns, while UAF_OPERATION hands off
	 * to processUafMessage, which may answer later from a dialog or an ASM callback. A missing
	 * type throws here and an unknown name makes valueOf throw; onCreate turns both into
	 * INVALID_PARAMETER.
	 */
	public final void handleIntent(Bundle b) throws Exception {

		final UAFIntentType uafIntentType;
		final String uafIntentTypeString = b.getString("UAFIntentType");


		Log2.debug("uafIntentTypeString: " + uafIntentTypeString );

		if (uafIntentTypeString != null) {
			uafIntentType = UAFIntentType.valueOf(uafIntentTypeString);
		} else {
			throw new Exception("UAFIntentType is null");
		}

		switch (uafIntentType) {
			case DISCOVER:
				Log2.debug("UAFIntentType DISCOVER");
				final ArrayList<Authenticator> authenticatorInfoList = new ArrayList<>();
				// Lists every allowed authenticator, with no policy filtering.
				for (final AuthenticatorClient authenticator : fidoAuthenticators.getAllowedAuthenticators().values()) {
					authenticatorInfoList.add(authenticator.getAuthenticator());
				}

				// Advertises protocol versions 1.1 and 1.0 with the highest first, the same two
				// versions selectRequest accepts.
				List<Version> upvList = Arrays.asList(
						new Version((short) 1, (short) 1),
						new Version((short) 1, (short) 0)
				);

				Version aSMVersion = new Version((short)1, (short)1);

				final String msgJson = FidoValidator.JsonMapper.toJson(new DiscoveryData(
						upvList,
						"examplevendor",
						aSMVersion,
						authenticatorInfoList
				));
				sendResult(UAFIntentType.DISCOVER_RESULT, ErrorCode.NO_ERROR, msgJson);
				break;

			case CHECK_POLICY:
				Log2.debug("UAFIntentType CHECK_POLICY");

				final String checkPolicymessage = b.getString("message");
				Log2.debug("processCheckPolicyRequest: " + checkPolicymessage);

				if (checkPolicymessage == null) {
					sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.PROTOCOL_ERROR, null);
					break;
				}

				final String uafProtocolMessageOfCheckPolicy;
				// A null parse result is reported as INVALID_PARAMETER here, while the
				// UAF_OPERATION branch reports the same case as PROTOCOL_ERROR.
				final UAFMessage uafMessageObj =  (UAFMessage) FidoValidator.parse(checkPolicymessage);

				if (uafMessageObj != null) {
					uafProtocolMessageOfCheckPolicy = uafMessageObj.uafProtocolMessage;
				} else {
					Log2.error("convert message and check fail");
					sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.INVALID_PARAMETER, null);
					break;
				}

				// parseRequests returns an empty list for unparseable JSON or an empty array, and
				// both end as PROTOCOL_ERROR.
				List<BaseUafRequest> requests = parseRequests(uafProtocolMessageOfCheckPolicy);
				if(requests.isEmpty()){
					Log2.error("uaf request is empty");
					sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.PROTOCOL_ERROR, null);
					break;
				}

				Policy policy = null;
				// Only the first request decides the operation and the policy. A Dereg request has
				// no policy, so it leaves policy null and is answered NO_ERROR below.
				switch(Operation.valueOf(requests.get(0).header.op.name())){

					case Reg:
						policy = ((RegistrationRequest)(requests.get(0))).policy;
						break;
					case Auth:
						policy = ((AuthenticationRequest)(requests.get(0))).policy;
						break;

					case Dereg:
						break;

					default:
						sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.INVALID_PARAMETER, null);
						return;
				}

				// A null appID is matched as an empty string.
				String appID = requests.get(0).header.appID!= null? requests.get(0).header.appID : "";
				if(policy==null){
					sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.NO_ERROR, null);
					break;
				}

				boolean hasAuth = false;

				// Stops at the first allowed authenticator that matches the policy and appID;
				// NO_SUITABLE_AUTHENTICATOR is sent only when none matches.
				for (AuthenticatorClient authenticator : this.fidoAuthenticators.getAllowedAuthenticators().values()) {
					if(authenticator.hasPreferredAuthenticator(policy, appID)){
						sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.NO_ERROR, null);
						hasAuth = true;
						break;
					}
				}

				if(!hasAuth){
					sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
				}

				break;

			case UAF_OPERATION:
				Log2.debug("UAFIntentType UAF_OPERATION");

				final String channelBindings = b.getString("channelBindings");
				final String message = b.getString("message");
				// Defaults to false when the extra is absent and is passed on unchanged to the
				// processors.
				final boolean isSkipTrustedFacetValidation = b.getBoolean("skipTrustedFacetValidation", false);

				Log2.debug(  "start do uaf operation"
								+ "\n    [channel binding]:" + channelBindings
								+ "\n    [message]:" + message
								+ "\n    [skipTrustedFacetValidation]:" + isSkipTrustedFacetValidation
				);
				// Both extras are required; channelBindings is passed on as a raw string without
				// parsing.
				if (channelBindings == null || message == null) {
					Log2.error("channelBinding and message are required");
					sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
				} else {

					try {
						UAFMessage uafMessage = (UAFMessage) FidoValidator.parse(message);
						Log2.debug("UAFMessage: " +
								FidoValidator.JsonMapper.toJson(uafMessage)
						);

						if (uafMessage == null) {
							Log2.error("convert message to uaf message object fail");
							sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);

						} else {

							// A null protocol message becomes "", which parses to an empty request
							// list and so ends as PROTOCOL_ERROR in processUafMessage.
							String uafMessageStr = uafMessage.uafProtocolMessage!= null? uafMessage.uafProtocolMessage : "";
							Log2.debug("uaf protocol message: " + uafMessageStr);

							// "none" is used only when the key is absent; a key that is present
							// with a null value passes null on.
							String transactionId = "none";
							if (b.containsKey("transaction_id")) {
								transactionId = b.getString("transaction_id");
							}

							processUafMessage(uafMessageStr, channelBindings, transactionId, isSkipTrustedFacetValidation);
						}
					} catch (final Exception e) {
						Log2.error("Error while processing UAF request: " + e);
						sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
					}
				}
				break;

			default:
				Log2.error("UAFIntentType" + uafIntentType + " is not support");
				throw new Exception("UAFIntentType " + uafIntentType + " is not support");
		}
	}

	/**
	 * Parses the protocol message into typed requests, checks them, picks one by version and
	 * starts the processor for its operation. A check failure answers right away, while success
	 * and ASM errors are answered later from the processor callbacks or the selection callback.
	 */
	public final void processUafMessage(String uafMessageStr, final String channelBindings, String transactionId, Boolean isSkipTrustedFacetValidation) {

		List<BaseUafRequest> requests = parseRequests(uafMessageStr);
		Log2.debug("requests: " + FidoValidator.JsonMapper.toJson(requests));

		final HashMap<String, List<BaseUafRequest>> requestMap = new HashMap<>();
		// Groups requests by a key made by joining major and minor as decimal text; for example
		// 1.1 gives "11" and 1.0 gives "10".
		for (final BaseUafRequest request : requests) {
			final String key = ""
					+ request.header.upv.major
					+ request.header.upv.minor;

			if (requestMap.containsKey(key)) {
				requestMap.get(key).add(request);
			} else {
				final List<BaseUafRequest> list = new ArrayList<>();
				list.add(request);
				requestMap.put(key, list);
			}
		}

		// Only one request per protocol version is allowed, and header fields must stay within their length limits.
		boolean isValidUafRequests = true;

		for (final List<BaseUafRequest> reqList : requestMap.values()) {
			// Two requests with the same version, such as two 1.0 entries, make the whole message
			// invalid.
			if (reqList.size() > 1) {
				isValidUafRequests = false;
				break;
			}
			for (final BaseUafRequest request : reqList) {
				if (request.header.appID != null
						&& request.header.appID.length() > 512) {
					isValidUafRequests = false;
					break;
				}

				// serverData, when present, must be 1 to 1536 characters, so an empty string fails
				// as well as an over-long one; appID may be at most 512 characters.
				if (request.header.serverData != null
						&& (request.header.serverData.length() > 1536
						|| request.header.serverData.length() < 1)) {
					isValidUafRequests = false;
					break;
				}

				if (request.header.exts != null) {
					for (final Extension ext : request.header.exts) {

						// Each extension id must be 1 to 32 characters long.
						if (ext.id.length() > 32
								|| ext.id.isEmpty()) {
							isValidUafRequests = false;
							break;
						}
					}
				}
			}
		}

		Log2.debug("requests isValidUafRequests: " + isValidUafRequests);

		// An empty list covers unparseable JSON and an empty array.
		if (requests.isEmpty() || !isValidUafRequests) {
			Log2.error("uaf request is empty or not valid " + uafMessageStr);
			sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
			return;
		}

		// Checked again here even though onCreate stops on a null facet ID; the local copy is what
		// the processors receive.
		final String facetId = this.facetId;
		if (facetId == null) {
			Log2.error("facetId is null");
			sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.GET_FACET_ID_FAIL, null);
			return;
		}

		// parseRequests has already typed every request by the first request's operation, so the
		// cast in each branch matches that operation.
		switch (Operation.valueOf(
						requests.get(0).header.op.name())) {

			case Reg:

				// onSuccess turns responseData into a RegisterOut by a JSON round trip, then hands
				// it back to the processor stored in the field. onError maps the ASM status code
				// through ErrorCode.get and forwards responseData as the message.
				registrationProcessor = new RegistrationProcessor(facetId, channelBindings, fidoAuthenticators, this,
						new AsmResponseCallback<RegisterOut>() {
							@Override
							public void onSuccess(AsmResponse<RegisterOut> regOut) {
								RegisterOut out = FidoValidator.JsonMapper.fromJson(FidoValidator.JsonMapper.toJson(regOut.responseData), RegisterOut.class);
								if(out == null)
									throw new IllegalArgumentException("Response Data must not be empty");
								getRegistrationProcessor(FidoClientActivity.this).handleAsmResponse(out, regOut.exts);

							}

							@Override
							public void onError(AsmResponse<String> regOut) {
								Log2.error("reg fail: " + regOut.statusCode);
								Log2.debug("convertStatusCodeToErrorCode: " + regOut.statusCode);
								sendResult(
										UAFIntentType.UAF_OPERATION_RESULT,
										ErrorCode.get(regOut.statusCode),
										regOut.responseData);
							}
						}

				);
				// Takes the 1.1 request when there is one, and otherwise the 1.0 request.
				final RegistrationRequest registrationRequest = (RegistrationRequest) selectRequest(requests);
				// Selection may finish at once or only after the user picks from a dialog; in both
				// cases the rest of the registration runs in this callback.
				selectAuthenticator(new AuthenticatorSelectCallback() {
					@Override
					public void onAuthenticatorSelected(String aaid) {
						// The aaid is stored before the checks, so a failure result also carries
						// it to operationWithoutAaidCallback.
						setAaid(FidoClientActivity.this, aaid);
						// An authenticator that is unknown or not available is reported as
						// USER_NOT_ENROLLED.
						if (!isAuthenticatorAvailable(FidoClientActivity.this, aaid)) {
							Log2.error("authenticator " +aaid + "is not available");
							sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.USER_NOT_ENROLLED, null);
							return;
						}

						// An extension the authenticator does not support fails the request only
						// when that extension has fail_if_unknown set.
						if(!isExtensionsValid(FidoClientActivity.this, aaid, registrationRequest)){
							Log2.error("extensions is not valid" + FidoValidator.JsonMapper.toJson(registrationRequest));
							sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
							return;
						}

						getRegistrationProcessor(FidoClientActivity.this).processRegistration(aaid,
										registrationRequest,
										transactionId,
										isSkipTrustedFacetValidation);
					}

					@Override
					public void onCancel() {
						Log2.error("user cancel select authenticator");
						// The result type comes from the intent, not from a fixed
						// UAF_OPERATION_RESULT; if it resolves to null, sendResult falls back to
						// whichever static callback is set.
						final UAFIntentType message = IntentHelper.getIntentType(getIntent());
						sendResult(message, ErrorCode.USER_CANCELLED, null);
					}

					@Override
					public void onNoAuthenticatorAvailable() {
						Log2.error("available authenticator is empty");
						final UAFIntentType message = IntentHelper.getIntentType(getIntent());
						sendResult(message, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
					}
				}, registrationRequest.policy, registrationRequest.header.appID);
				break;

			case Auth:
				Log2.debug("process auth request");
				// Follows the same steps as registration, with AuthenticateOut as the response
				// type and processAuthentication started after the same availability and extension
				// checks.
				authenticationProcess = new AuthenticationProcess(facetId, channelBindings, fidoAuthenticators, this,
						new AsmResponseCallback<AuthenticateOut>() {
							@Override
							public void onSuccess(AsmResponse<AuthenticateOut> authOut) {
								AuthenticateOut out = FidoValidator.JsonMapper.fromJson(FidoValidator.JsonMapper.toJson(authOut.responseData), AuthenticateOut.class);

								if (out == null)
									throw new IllegalArgumentException("Response Data must not be empty");

								getAuthenticationProcess(FidoClientActivity.this).handleAsmResponse(out, authOut.exts);
							}

							@Override
							public void onError(AsmResponse<String> authOut) {
								Log2.error("auth fail: " + authOut.statusCode);
								Log2.debug("convertStatusCodeToErrorCode: " + authOut.statusCode);
								sendResult(
										UAFIntentType.UAF_OPERATION_RESULT,
										ErrorCode.get(authOut.statusCode),
										authOut.responseData);
							}
						}
				);

				final AuthenticationRequest authenticationRequest = (AuthenticationRequest) selectRequest(requests);
				selectAuthenticator(new AuthenticatorSelectCallback() {
					@Override
					public void onAuthenticatorSelected(String aaid) {
						setAaid(FidoClientActivity.this, aaid);
						if (!isAuthenticatorAvailable(FidoClientActivity.this, aaid)) {
							Log2.error("authenticator " +aaid + "is not available");
							sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.USER_NOT_ENROLLED, null);
							return;
						}

						if(!isExtensionsValid(FidoClientActivity.this, aaid, authenticationRequest)){
							Log2.error("extensions is not valid" + FidoValidator.JsonMapper.toJson(authenticationRequest));
							sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
							return;
						}

						getAuthenticationProcess(FidoClientActivity.this).processAuthentication(aaid,
										authenticationRequest,
										transactionId,
										isSkipTrustedFacetValidation);
					}

					@Override
					public void onCancel() {
						Log2.error("select authenticator user cancel");
						final UAFIntentType message = IntentHelper.getIntentType(getIntent());
						sendResult(message, ErrorCode.USER_CANCELLED, null);
					}

					@Override
					public void onNoAuthenticatorAvailable() {
						Log2.error("available authenticator is empty");
						final UAFIntentType message = IntentHelper.getIntentType(getIntent());
						sendResult(message, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
					}
				}, authenticationRequest.policy, authenticationRequest.header.appID);

				break;

			case Dereg:
				Log2.debug("process dereg request");

				// Deregistration skips authenticator selection and the policy check; on success it
				// sends the fixed message "[{}]" and not the ASM data.
				deregistrationProcessor = new DeregistrationProcessor(facetId,
						fidoAuthenticators, this,
						new AsmResponseCallback<Void>() {
							@Override
							public void onSuccess(AsmResponse<Void> deregOut) {
								sendResult(
										UAFIntentType.UAF_OPERATION_RESULT,
										ErrorCode.NO_ERROR,
										"[{}]");
							}

							@Override
							public void onError(AsmResponse<String> deregOut) {
								Log2.error("de reg fail: " + deregOut.statusCode);
								Log2.debug("convertStatusCodeToErrorCode: " + deregOut.statusCode);
								sendResult(UAFIntentType.UAF_OPERATION_RESULT,
										ErrorCode.get(deregOut.statusCode),
										deregOut.responseData);
							}
						});

				final DeregistrationRequest deregistrationRequest = (DeregistrationRequest) selectRequest(requests);
				// selectRequest returns null when no 1.1 or 1.0 request exists.
				if(deregistrationRequest == null) {
					Log2.error("de reg request is null, uafMessage: " + uafMessageStr);
					sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
					return;
				}

				if (deregistrationRequest.authenticators == null) {
					Log2.error("de reg request authenticators is null, uafMessage: " + uafMessageStr);
					sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
					return;
				}
				// Records the first listed authenticator's aaid for the result callback; an empty
				// list leaves aaid as "".
				if(!deregistrationRequest.authenticators.isEmpty()){
					aaid = deregistrationRequest.authenticators.get(0).aaid;
				}
				// The result arrives later through the AsmResponseCallback given to the
				// constructor above.
				deregistrationProcessor
						.processDeregistration(deregistrationRequest, transactionId, isSkipTrustedFacetValidation);
				break;

			default:
				sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
				break;
		}
	}

	/**
	 * Static helpers that take the activity as an argument let the anonymous callbacks reach
	 * instance state.
	 */
	public static void setAaid(FidoClientActivity activity, String aaid) {
		activity.aaid = aaid;
	}

	/**
	 * Looks up the chosen authenticator in the static registry for each request extension; the
	 * activity argument is not used. A null extension list passes, and a CGException from the
	 * lookup fails the check.
	 */
	public static boolean isExtensionsValid(FidoClientActivity activity, String aaid, final BaseUafRequest request) {

		final List<Extension> exts = request.header.exts;
		if(exts != null) {
			for (final Extension ext : exts) {

				try {
					if (!fidoAuthenticators.getAuthenticator(aaid)
							.getAuthenticator().supportedExtensionIDs
							.contains(ext.id)) {

						if (ext.fail_if_unknown) {
							return false;
						}
					}
				} catch (final CGException e) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Returns true only when the lookup succeeds and the authenticator reports that it is
	 * available; a CGException gives false.
	 */
	public static boolean isAuthenticatorAvailable(FidoClientActivity activity, String aaid) {
		try {
			if (fidoAuthenticators.getAuthenticator(aaid).isAvailable()) {
				return true;
			}
		} catch (final CGException e) {
			return false;
		}
		return false;
	}

	public static RegistrationProcessor getRegistrationProcessor(FidoClientActivity activity) {
		return activity.registrationProcessor;
	}

	public static AuthenticationProcess getAuthenticationProcess(FidoClientActivity activity) {
		return activity.authenticationProcess;
	}


	/**
	 * Delivers one result to the static callback that matches type, clears that callback, then
	 * always finishes the activity. errorCode must not be null, since its id is read at once.
	 */
	public final void sendResult(UAFIntentType type, ErrorCode errorCode,
						   String message) {
		final String typeString = type != null? type.name() : "undefined";
		Log2.debug("send call back:");
		Log2.debug("    UAFIntentType: " + typeString);
		Log2.debug("    message: " + message);
		Log2.debug("    componentName: " + componentName);
		Log2.debug("    errorCode: " + errorCode.id);

		// With no type, the order is: operation callbacks first, then discovery, then policy
		// check. If none is set, no callback fires, but the activity still finishes. typeString
		// was computed earlier, so it stays "undefined".
		if (type == null) {
			if(FidoValidator.operationCallback != null || FidoValidator.operationWithoutAaidCallback != null) {
				type = UAFIntentType.UAF_OPERATION_RESULT;
			}else if (discoverCallback != null) {
				type = UAFIntentType.DISCOVER_RESULT;
			} else if (checkPolicyCallback != null ) {
				type = UAFIntentType.CHECK_POLICY_RESULT;
			}
		}

		if (type == UAFIntentType.DISCOVER_RESULT) {
			DiscoverResult result = new DiscoverResult();
			result.discoveryData = message;
			result.uafType = typeString;
			result.componentName = componentName;
			result.errorCode = errorCode.id;
			discoverCallback.onDiscoverComplete(result);
			discoverCallback = null;
		} else if (type == UAFIntentType.CHECK_POLICY_RESULT) {
			// A successful policy check carries no data; only a failure passes on the error code.
			if (errorCode.id == ErrorCode.NO_ERROR.id) {
				checkPolicyCallback.onCheckPolicyComplete();
			} else {
				CheckPolicyResult result = new CheckPolicyResult();
				result.uafType = typeString;
				result.componentName = componentName;
				result.errorCode = errorCode.id;

				checkPolicyCallback.onCheckPolicyFailed(result
				);
			}
			checkPolicyCallback = null;
		} else if (type == UAFIntentType.UAF_OPERATION_RESULT) {
			UafOperationResult result = new UafOperationResult();
			// The message is stored as a JSON string property, so a message like [{"a":1}] becomes
			// {"uafProtocolMessage":"[{\"a\":1}]"}; the raw text also goes into result.message.
			if(message != null){
					JsonObject json = new JsonObject();

					json.addProperty("uafProtocolMessage", message);

					result.uafMessage = json.toString();
			} else {
				result.uafMessage = "";
			}
			result.uafType = typeString;
			result.componentName = componentName;
			result.errorCode = errorCode.id;
			result.message = message;

			// Both operation callbacks fire when both are set; only the second one also receives
			// this.aaid.
			if (errorCode.id == ErrorCode.NO_ERROR.id) {
				if(FidoValidator.operationCallback != null)
					FidoValidator.operationCallback.onOperationComplete(result);
				if(FidoValidator.operationWithoutAaidCallback != null)
					FidoValidator.operationWithoutAaidCallback.onOperationComplete(this.aaid, result);
			} else {
				if(FidoValidator.operationCallback != null)
					FidoValidator.operationCallback.onOperationFailed(result);
				if(FidoValidator.operationWithoutAaidCallback != null)
					FidoValidator.operationWithoutAaidCallback.onOperationFailed(this.aaid, result);
			}
			// Both are cleared after every operation result, so a later launch must set its own.
			FidoValidator.operationCallback = null;
			FidoValidator.operationWithoutAaidCallback = null;
		}

		finishAndRemoveTask();
	}

	// Prefers a UAF 1.1 request and falls back to 1.0.
	public static BaseUafRequest selectRequest(List<BaseUafRequest> requests) {

		// Uses two passes so a 1.1 request wins wherever it sits; for example, in [1.0, 1.1] the
		// second entry is returned.
		for (final BaseUafRequest request : requests) {
			if (request.header.upv.major.shortValue() == 1
					&& request.header.upv.minor.shortValue() == 1) {
				return request;
			}
		}

		for (final BaseUafRequest request : requests) {
			if (request.header.upv.major.shortValue() == 1
					&& request.header.upv.minor.shortValue() == 0) {
				return request;
			}
		}
		return null;
	}

	/**
	 * Maps each element of a JSON array to clazz. Any failure, such as text that is not an array
	 * or a bad element, drops partial results and gives an empty list, so callers cannot tell bad
	 * input from an empty array. It never returns null.
	 */
	public static ArrayList parseJsonList(String json, Class clazz) {
		final ArrayList list = new ArrayList();
		try {
			for (final JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
				list.add(FidoValidator.JsonMapper.fromJson(e, clazz));
			}
		} catch (final Exception e1) {
			Log2.error("parse json list fail: " + e1);
			list.clear();
		}
		return list;
	}

	/**
	 * Parses the text twice: first as BaseUafRequest to read the first element's op, then again as
	 * the concrete request class, so every element is typed by the first element's operation. Any
	 * Operation constant other than Reg, Auth and Dereg gives an empty list.
	 */
	public static List parseRequests(String uafMessage) {
		final ArrayList baseRequest = parseJsonList(uafMessage, BaseUafRequest.class);
		if(baseRequest.isEmpty()){
			Log2.error("requests array is empty");
			return Collections.emptyList();
		}
		Log2.debug("parse uaf operation message: " + baseRequest);

		switch (Operation.valueOf(
						((BaseUafRequest)(baseRequest.get(0))).header.op.name())) {

			case Reg:

				ArrayList regList = parseJsonList(uafMessage, RegistrationRequest.class);
				return new ArrayList<RegistrationRequest>(regList);

			case Auth:

				ArrayList authList = parseJsonList(uafMessage, AuthenticationRequest.class);
				return new ArrayList<AuthenticationRequest>(authList);

			case Dereg:

				ArrayList deregList = parseJsonList(uafMessage, DeregistrationRequest.class);
				return new ArrayList<DeregistrationRequest>(deregList);

			default:
				return Collections.emptyList();
		}
	}


	/**
	 * An "aaid" extra that is set and not empty wins without a policy check. Otherwise the allowed
	 * authenticators that match the policy and appID are collected. None calls
	 * onNoAuthenticatorAvailable, one is selected directly, and more than one opens a choice
	 * dialog. The extras bundle is known to be non-null because onCreate rejects a missing one.
	 */
	public final void selectAuthenticator(AuthenticatorSelectCallback callback, Policy policy, String appID) {
		Bundle b = FidoClientActivity.this.getIntent().getExtras();
		String aaid = "";
		if (b.containsKey("aaid")) {
			aaid = b.getString("aaid");
		}

		// An aaid extra that is present but empty falls through to policy matching.
		if (aaid != null && !"".equals(aaid)) {
			callback.onAuthenticatorSelected(aaid);
			return;
		}

		ArrayList<String> authenticatorAaids = new ArrayList<>();
		for (final AuthenticatorClient authenticator : fidoAuthenticators.getAllowedAuthenticators().values()) {
			if (authenticator.hasPreferredAuthenticator(policy, appID)) {
				authenticatorAaids.add(authenticator.getAuthenticator().aaid);
			}
		}

		if (authenticatorAaids.isEmpty()) {
			callback.onNoAuthenticatorAvailable();
			return;
		}

		if (authenticatorAaids.size() == 1) {
			callback.onAuthenticatorSelected(authenticatorAaids.get(0));
			return;
		}
		// The dialog items are the aaid strings themselves; -1 leaves nothing preselected, and a
		// tap dismisses the dialog and selects that item.
		final CharSequence[] items = authenticatorAaids.toArray(new CharSequence[0]);
		new AlertDialog.Builder(FidoClientActivity.this)
				.setTitle("Choose your authenticator")
				.setSingleChoiceItems(items, -1,
						(dialog, which) -> {
							dialog.dismiss();
							callback.onAuthenticatorSelected(items[which].toString());
						})
				.setOnCancelListener(dialog -> callback.onCancel())
				.show();
	}

	/**
	 * Receives the outcome of selectAuthenticator, which may arrive after the method returns when
	 * a dialog is shown.
	 */
	public interface AuthenticatorSelectCallback {
		void onAuthenticatorSelected(String authenticator);

		void onNoAuthenticatorAvailable();

		void onCancel();
	}
}
