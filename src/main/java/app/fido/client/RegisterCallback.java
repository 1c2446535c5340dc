/*
 * Finishes a registration once the authenticator has signed. It builds the registration assertion
 * for the keyId chosen beforehand. It then stores a new record for the request's appID and
 * username, with counter 0 and both timestamps set to now. onSuccess is called only after both
 * steps succeed.
 */
package app.fido.client;

import app.fido.log.Log2;
import app.fido.operation.RegistrationAssertionBuilder;
import app.fido.storage.AuthenticatorConfig;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;

import java.security.Signature;
import java.util.Date;

public final class RegisterCallback implements AbstractAuthenticatorClient.SignatureCallback {
	public final String keyId;
	public final AsmRequest request;
	public final AbstractAuthenticatorClient handler;
	public final AsmResponseCallback callback;

	public RegisterCallback(AbstractAuthenticatorClient handler, AsmRequest request, String keyId, AsmResponseCallback callback) {
		this.handler = handler;
		this.request = request;
		this.keyId = keyId;
		this.callback = callback;
	}


	@Override
	public void onSigned(Signature sig) {
		RegistrationAssertionBuilder builder = new RegistrationAssertionBuilder(handler.authenticator, handler.backend);
		AsmResponse asmResponse;
		try {
			// Any exception from building the assertion is reported as UNKNOWN, and nothing is
			// stored.
			asmResponse = builder.register(request, keyId, sig);
		} catch (Exception e) {
			Log2.error(StringBuilderFactory.newStringBuilder("asm reg fail: ").append(e.getMessage()).toString());
			callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.UNKNOWN, request.exts,
				StringBuilderFactory.newStringBuilder("asm reg fail: ").append(e.getMessage()).toString()));
			return;
		}

		// A storage failure is reported as STORE_DATA_ACCESS_FAIL even though the assertion was
		// built; the built response is then discarded.
		try {
			RegisterIn args = (RegisterIn) request.args;
			String appId = args.appID;
			String username = args.username;
			AuthenticatorStoreData data = new AuthenticatorStoreData();
			data.appId = appId;
			data.keyId = keyId;
			data.userAccount = username;
			data.counter = 0;
			// lastUsed and registeredTime share one Date instance.
			data.lastUsed = data.registeredTime = new Date(System.currentTimeMillis());
			handler.store.addEntry(appId, username, data);
		} catch (Exception e) {
			Log2.error(StringBuilderFactory.newStringBuilder("store data fail: ").append(e.getMessage()).toString());
			callback.onError(AsmResponseFactory.createErrorResponse(ErrorCode.STORE_DATA_ACCESS_FAIL, request.exts,
				StringBuilderFactory.newStringBuilder("authenticator reg success but store data fail: ").append(e.getMessage()).toString()));
			return;
		}
		callback.onSuccess(asmResponse);
	}

	@Override
	public void onError(ErrorCode errorCode, CharSequence msg) {
		((AuthenticatorConfig) handler.backend).deleteKey(keyId, ((RegisterIn) request.args).appID);
		callback.onError(AsmResponseFactory.createErrorResponse(errorCode, request.exts,
			StringBuilderFactory.newStringBuilder("reg fail: ").append(msg).toString()));
	}
}
