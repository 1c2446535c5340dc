/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The SDK's data files: private SharedPreferences files (an authenticator's "<aaid>_data", the
 * pattern store "cg_fido_pattern_data") holding plain string values. A file that cannot be opened
 * is reported as CGException 25050 (CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL).
 */
package app.fido.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;

public final class DataFileStore {

    private DataFileStore() {
    }

    /** Nothing is shared between the files, so there is nothing to load before they are opened. */
    public static void load() throws CGException {
    }

    public static SharedPreferences getPreferences(Context context, String name) throws CGException {
        try {
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        } catch (Exception e) {
            throw new CGException(CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL, "open data store " + name + " fail: " + e.getMessage());
        }
    }

    public static void delete(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static String read(SharedPreferences preferences, String key) {
        return preferences.getString(key, null);
    }

    public static void write(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
