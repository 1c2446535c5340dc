/*
 * Finishes an authentication once the authenticator has produced a Signature. It looks up the
 * stored key record for the request's appID and key IDs, builds the assertion from that record,
 * and saves the updated record with a new lastUsed time. Every failure goes to callback.onError
 * with the original request's extensions, and onSuccess is called only after the record has been
 * saved.
 */
package app.fido.client;

import app.fido.log.Log2;
import app.fido.operation.AuthenticationAssertionBuilder;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

public final class AuthenticateCallback implements AbstractAuthenticatorClient.SignatureCallback {
	/**
	 * request is the one whose args are read and signed; originalRequest only supplies exts for
	 * error responses.
	 */
	public final AsmRequest request;
	public final AbstractAuthenticatorClient handler;
	public final AsmResponseCallback callback;
	public final AsmRequest originalRequest;

	public AuthenticateCallback(AbstractAuthenticatorClient handler, AsmRequest request, AsmResponseCallback callback, AsmRequest originalRequest) {
		this.handler = handler;
		this.request = request;
		this.callback = callback;
		this.originalRequest = originalRequest;
	}


	@Override
	public void onSigned(Signature sig) {
		AuthenticatorStore appDataStore = handler.store;
		AuthenticateIn args = (AuthenticateIn) request.args;
		AuthenticatorStoreData appData = appDataStore.findByKeyIds(args.appID, args.keyIDs);

		// No stored record matches any requested key ID, so no assertion can be built even though
		// the authenticator step succeeded.
		if (appData == null) {
			callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.NO_SUITABLE_AUTHENTICATOR, originalRequest.exts,
				"authenticator auth success but can't find any authenticator data"));
			return;
		}
		AuthenticationAssertionBuilder builder = new AuthenticationAssertionBuilder(appData, handler.authenticator, handler.backend);

		AsmResponse asmResponse;
		try {
			if (false) {
				throw (SignatureException) null;
			}
			asmResponse = builder.authenticate(request, sig);
			// The builder's storeData replaces the looked-up record, so the saved copy is the one
			// the builder worked on.
			appData = builder.storeData;
			appData.lastUsed = new Date(System.currentTimeMillis());
			handler.store.saveEntry(appData.appId, appData.userAccount, appData);
		} catch (SignatureException e1) {
			Log2.error(StringBuilderFactory.newStringBuilder("asm auth signature fail: ").append(e1.getMessage()).toString());
			callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.AUTHENTICATE_LEVEL_CHANGED, originalRequest.exts,
				StringBuilderFactory.newStringBuilder("asm auth signature fail: ").append(e1.getMessage()).toString()));
			return;
		} catch (Exception e) {
			e.printStackTrace();
			Log2.error("asm auth fail: " + e.getMessage());
			callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.UNKNOWN, originalRequest.exts,
				StringBuilderFactory.newStringBuilder("asm auth fail: ").append(e.getMessage()).toString()));
			return;
		}
		callback.onSuccess(asmResponse);
	}


	@Override
	public void onError(ErrorCode errorCode, CharSequence msg) {
		callback.onError(AsmResponseFactory.createErrorResponse(errorCode, originalRequest.exts,
			"authenticator auth fail: " + msg));
	}
}
