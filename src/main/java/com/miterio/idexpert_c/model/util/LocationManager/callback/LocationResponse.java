/*
 * Callback receiving a location fix, or null, with an error code.
 */
package com.miterio.idexpert_c.model.util.LocationManager.callback;

import android.location.Location;

public interface LocationResponse {
    void callback(Location location, int onFail_errorCode);
}
