/*
 * Checks whether the device's current location falls inside any of a list of circular fences.
 * checkRange stores the fences and updater and, 500 ms later, asks LocationManager for a location.
 * The location callback records the result in bean and reports a failure code, a hit or a miss
 * through the updater, each preceded by onLoading(false). stop cancels a request that has not been
 * posted yet and stops the location manager. The constructor must run on a thread with a Looper,
 * since it creates a Handler for that thread.
 */
package com.miterio.idexpert_c.model.util.Geofencing;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;

import com.miterio.idexpert_c.model.util.BigDecimalUtils;
import com.miterio.idexpert_c.model.util.Geofencing.callback.GeofencingLocationUpdater;
import com.miterio.idexpert_c.model.util.LocationManager.LocationManager;

import java.util.ArrayList;

import app.log.AppLogger;

public class Geofencing {

    public GeofencingLocationUpdater updater;
    private Activity activity;
    private ArrayList<GeofencingGsonFormat.GeoFence> GeoFences;
    public LocationManager locationManager;
    public GeofencingBean bean;
    private Handler geo_handler;
    private Runnable geo_runnable;

    public enum cancelState {
        INSIDE(0),
        OUTSIDE(0),
        NO_PERMISSION(25064),
        GET_ERROR(25049),
        NOT_VERIFY(0);

        private int value = 0;

        private cancelState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum onFail_errorCode {
        No_Problem(0),
        timeout(1),
        Location_not_available(2),
        noPermission(11),
        noGeoFence(12);

        private int value = 0;

        private onFail_errorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public Geofencing(Activity activity) {
        this.activity = activity;
        log("Geofencing");
        bean = new GeofencingBean();
        // The callback reads GeoFences and updater, which only checkRange sets. A null location
        // means failure, with code giving the reason, and it also clears bean's stored location.
        locationManager = new LocationManager(activity, (location, code) -> {
            this.bean.setLocation(location);
            if (location == null) {//onFail
                log("Geofencing: location == null");
                updater.onLoading(false);
                updater.onFail(code);
            } else {
                boolean isHit = false;
                // The first fence whose radius times 1000 is at least the distance wins. For
                // example, a radius of 0.5 gives 500, so a distance of 420 is a hit and 510 is
                // not. markName is written only on a hit, so after a miss it keeps any earlier
                // value.
                for (GeofencingGsonFormat.GeoFence fence : GeoFences) {
                    double distance = locationManager.getDistance(location, fence.lat, fence.lon);
                    double radius = BigDecimalUtils.mul(fence.radius, 1000);

                    log("Geofencing: radius(" + radius + ")" + "distance(" + distance + ")");

                    if (radius >= distance) {
                        isHit = true;
                        this.bean.setMarkName(fence.markName);
                        break;
                    }
                }
                if (isHit) {//onVerifySuccess
                    updater.onLoading(false);
                    updater.onVerifySuccess(location);
                } else {//onVerifyFail
                    updater.onLoading(false);
                    updater.onVerifyFail(location);
                }
            }
        });
        geo_handler = new Handler();
        geo_runnable = () -> {
            locationManager.getLocation();
        };
    }

    public void checkRange(ArrayList<GeofencingGsonFormat.GeoFence> GeoFences, GeofencingLocationUpdater updater) {
        log("checkRange");
        this.updater = updater;
        // A null or empty list fails at once with noGeoFence and never switches loading on.
        if (GeoFences == null || GeoFences.size() <= 0) {
            log("checkRange: noGeoFence");
            updater.onFail(onFail_errorCode.noGeoFence.getValue());
        } else {
            updater.onLoading(true);
            this.GeoFences = GeoFences;
            // stop removes this delayed request if it has not yet fired.
            geo_handler.postDelayed(geo_runnable, 500);
        }
    }

    public void log(String log) {
        AppLogger.getInstance().log(AppLogger.LogCategory.GEOFENCING, 1, log);
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.stop();
        }
        if (geo_handler != null) {
            if (geo_runnable != null) {
                geo_handler.removeCallbacks(geo_runnable);
            }
        }
    }
}
