/*
 * Builds the error responses passed to AsmResponseCallback.onError and logs each one.
 */
package app.fido.client;

import app.fido.log.Log2;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;

import java.util.List;

public abstract class AsmResponseFactory {

    /**
     * The error code's numeric id goes into statusCode and the readable message into responseData;
     * exts is assigned as given, so the caller's extensions come back in the error.
     */
    public static AsmResponse createErrorResponse(ErrorCode errorCode, List exts, String msg) {
        Log2.debug("asm sendErrorResponse: " + errorCode);
        AsmResponse asmResponse = new AsmResponse();
        asmResponse.statusCode = errorCode.id;
        asmResponse.exts = exts;
        asmResponse.responseData = msg;
        Log2.error("sendErrorResponse return status code: " + errorCode);
        return asmResponse;
    }

}
