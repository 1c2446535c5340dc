/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * Intent and facet helpers of the FIDO client: the caller's facet id, the request and result
 * types of a client intent, and the trusted facet list of an AppID (fetched through the app's
 * NetManager).
 */
package x2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.util.NetManager;
import com.miterio.fidouaf.util.ServerManagerCallBack;

import java.security.MessageDigest;

public final class IntentHelper {
    public static NetManager netManager;

    private IntentHelper() {
    }

    public interface FacetCallback extends ServerManagerCallBack {
    }

    /** "android:apk-key-hash:" + base64 of the SHA-1 of the package's signing certificate, or null. */
    public static String getFacetId(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
    }

    /** The result type that answers the intent's request type, or null when it names none. */
    public static UAFIntentType getIntentType(Intent intent) {
        UAFIntentType type = requestType(intent);
        if (type == UAFIntentType.DISCOVER) {
            return UAFIntentType.DISCOVER_RESULT;
        } else if (type == UAFIntentType.CHECK_POLICY) {
            return UAFIntentType.CHECK_POLICY_RESULT;
        } else if (type == UAFIntentType.UAF_OPERATION) {
            return UAFIntentType.UAF_OPERATION_RESULT;
        }
        return null;
    }

    /** A client request's "UAFIntentType" extra names a request type (not a result type). */
    public static boolean validateIntent(Intent intent) {
        return getIntentType(intent) != null;
    }

    private static UAFIntentType requestType(Intent intent) {
        try {
            return UAFIntentType.valueOf(intent.getStringExtra("UAFIntentType"));
        } catch (Exception e) {
            return null;
        }
    }

    public static void fetchTrustedFacets(String appId, String postData, FacetCallback callback) {
        netManager.request(appId, postData, callback);
    }

    /** Whether the trusted facet list ({"trustedFacets":[{"version":…,"ids":[…]}]}) lists facetId for version. */
    public static boolean isFacetIdTrusted(String trustedFacetsJson, Version version, String facetId) {
        try {
            for (JsonElement element : JsonParser.parseString(trustedFacetsJson).getAsJsonObject().getAsJsonArray("trustedFacets")) {
                JsonObject facets = element.getAsJsonObject();
                JsonObject facetsVersion = facets.getAsJsonObject("version");
                if (facetsVersion.get("major").getAsShort() == version.major
                        && facetsVersion.get("minor").getAsShort() == version.minor
                        && facets.getAsJsonArray("ids").contains(new JsonPrimitive(facetId))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
