/*
 * Callback interface for a geofencing location check: loading state, verified or failed location,
 * and an error code.
 */
package com.miterio.idexpert_c.model.util.Geofencing.callback;

import android.location.Location;

public interface GeofencingLocationUpdater {
    void onLoading(Boolean isLoading);

    void onVerifySuccess(Location location);

    void onVerifyFail(Location location);

    void onFail(int onFailErrorCode);
}
