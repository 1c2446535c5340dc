/*
 * Callback interface for a geofencing permission request, reporting either success or rejection.
 */
package com.miterio.idexpert_c.model.util.Geofencing.callback;

public interface GeofencingPermissionResponse {
    void onSuccess();

    void onReject();
}
