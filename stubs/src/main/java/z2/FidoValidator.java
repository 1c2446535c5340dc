/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The FIDO client's JSON mapper and message checks, and the pending UAF operation callbacks that
 * CgFidoClient hands to FidoClientActivity.
 */
package z2;

import com.google.gson.Gson;
import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;

import java.net.URL;

public final class FidoValidator {
    public static final Gson JsonMapper = new Gson();
    public static UafOperationCallback operationCallback;
    public static UafOperationWithoutAaidCallback operationWithoutAaidCallback;

    private FidoValidator() {
    }

    /** The UAFMessage in message, or null when message is not one. */
    public static UAFMessage parse(String message) {
        try {
            return JsonMapper.fromJson(message, UAFMessage.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** A UAF AppID given as a URL must be an https URL with a host. */
    public static boolean isValidAppId(String appId) {
        try {
            URL url = new URL(appId);
            return "https".equalsIgnoreCase(url.getProtocol()) && !url.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBase64UrlEncoded(String value) {
        return value != null && value.matches("^[A-Za-z0-9_-]+={0,2}$");
    }
}
