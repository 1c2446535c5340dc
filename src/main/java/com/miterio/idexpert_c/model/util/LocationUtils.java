/*
 * Location lookup that always returns null, whatever activity is passed.
 */
package com.miterio.idexpert_c.model.util;

import android.app.Activity;
import android.location.Location;

public class LocationUtils {

    public static Location location(Activity activity) {
        return null;
    }
}
