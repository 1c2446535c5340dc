/*
 * Holds license data as JSON text and answers lookups into it. query parses the text anew on each
 * call and descends through nested objects one key at a time. It wraps the element at the last key
 * in a LicenseValue, which can test whether that element is an array holding a given string.
 */
package app.license;

import cg_fido_client_query.LicenseItemNotFoundException;
import cg_fido_client_query.LicenseItemTypeException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.InvalidParameterException;

public class License {
    private String licenseJson;

    public License(String licenseJson) {
        this.licenseJson = licenseJson;
    }

    public License(License l) {
        this.licenseJson = l.licenseJson;
    }

    // Walks the nested objects along the given keys and returns the last value.
    public License.LicenseValue query(String... keys) throws LicenseItemNotFoundException {
        if (keys != null && keys.length != 0) {
            // An empty text stands for an empty object, so any lookup on it fails as not found
            // rather than as a parse error.
            JsonObject current = "".equals(this.licenseJson) ? new JsonObject() : JsonParser.parseString(this.licenseJson).getAsJsonObject();

            for(int i = 0; i < keys.length; ++i) {
                JsonElement element = current.get(keys[i]);
                if (element == null) {
                    throw new LicenseItemNotFoundException("Object " + keys[i] + " not found");
                }

                if (i == keys.length - 1) {
                    return this.new LicenseValue(element);
                }

                // Every key but the last must name an object. For example, query("a","b") on
                // {"a":{"b":1}} steps into a, then returns 1 wrapped.
                current = element.getAsJsonObject();
            }

            return null;
        } else {
            // A null or empty key list is rejected rather than returning the whole document.
            throw new InvalidParameterException();
        }
    }

    public final class LicenseValue {
        public final JsonElement element;

        public LicenseValue(JsonElement element) {
            this.element = element;
        }

        public final boolean containsValue(String value) throws LicenseItemTypeException {
            try {
                // When the element is not an array, Gson throws, and that is turned into a type
                // exception.
                return this.element.getAsJsonArray().contains(new JsonPrimitive(value));
            } catch (ClassCastException | IllegalStateException e) {
                throw new LicenseItemTypeException(this.element + " not String");
            }
        }
    }
}
