/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Base of the UAF request processors: the authenticators and the ASM request check.
 */
package fido.client.processor;

import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.exception.CGFidoException;

import app.fido.client.FidoAuthenticators;

public class RequestProcessor {
    public FidoAuthenticators authenticators;

    public RequestProcessor(FidoAuthenticators authenticators) {
        this.authenticators = authenticators;
    }

    /** An ASM request needs its type, version and arguments; otherwise CGFidoException 25005 (invalid param). */
    public void checkRequest(AsmRequest asmRequest) throws CGFidoException {
        if (asmRequest == null || asmRequest.requestType == null || asmRequest.asmVersion == null || asmRequest.args == null) {
            throw new CGFidoException(25005, "asm request invalid: " + asmRequest);
        }
    }
}
