/*
 * Wraps the Android location service to deliver a single location fix to a LocationResponse
 * callback. Static helpers check or request the location permission and the GPS setting.
 * getLocation reuses the last network fix when it is at most 60 seconds old. Otherwise it starts
 * network-provider updates through getLocation_NETWORK, which reports the first fix, a
 * provider-disabled error or a 10-second timeout. The handler and listener are static fields
 * shared by every instance, and stop() clears them through this instance's location service.
 */
package com.miterio.idexpert_c.model.util.LocationManager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miterio.idexpert_c.model.util.BigDecimalUtils;
import com.miterio.idexpert_c.model.util.CommonUtils;
import com.miterio.idexpert_c.model.util.Geofencing.Geofencing.onFail_errorCode;
import com.miterio.idexpert_c.model.util.LocationManager.callback.LocationResponse;

import java.util.Date;

import app.log.AppLogger;

public class LocationManager {
    /**
     * Passed as the minimum time in milliseconds between network updates.
     */
    public static final int interval = 2000;
    public static final int fastestInterval = 1000;
    /**
     * Milliseconds before a pending network request is reported as timed out.
     */
    public static final int timeout = 10000;
    /**
     * Request code passed to requestPermissions; the grant result arrives later in the activity's
     * permission result callback.
     */
    public static final int ACCESS_FINE_LOCATION = 101;
    private static final String TAG = "LocationManager";
    /**
     * Shared by all instances: each new network request replaces it, so only the latest request's
     * timeout can be cancelled.
     */
    static Handler locationHandler;
    /**
     * Also reassigned on each network request; stop() removes only the most recently registered
     * listener.
     */
    static LocationListener locationListener;
    android.location.LocationManager locationManager;
    private Activity activity;
    private LocationResponse locationResponse;

    public LocationManager(Activity activity, LocationResponse locationResponse) {
        this.activity = activity;
        this.locationResponse = locationResponse;
    }

    /**
     * 檢查GPS是否開啟
     *
     * @param activity
     * @return 是否已開啟
     */
    public static boolean checkPermission_GPS(Activity activity) {
        boolean isOpen;
        android.location.LocationManager locationManager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts here, so the network provider being on does not make this
        // true.
        isOpen = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    /**
     * 檢查是否有授權Location功能
     *
     * @param activity
     * @return 是否有權限使用Location
     */
    public static boolean checkPermission_Location(Activity activity) {
        //先檢查權限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // False only when both fine and coarse permission are denied; coarse alone is enough
            // to pass.
            return false;
        } else {

            return true;
        }
    }

    /**
     * 取得GPS功能授權
     *
     * @param activity
     */
    public static boolean getPermission_GPS(Activity activity) {
        //檢查GPS功能授權
        if (checkPermission_GPS(activity)) {
            return true;
        } else {
            //如果GPS功能未開啟 直接前往GPS功能開啟畫面
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Sends the user to the system location settings and returns false; the caller must
            // check again once the user comes back.
            activity.startActivity(intent);
            return false;
        }
    }

    /**
     * 取得Location權限
     *
     * @param activity
     */
    public static boolean getPermission_Location(Activity activity) {
        if (!checkPermission_Location(activity)) {
            // Asks only for fine location, and returns false at once because the grant outcome
            // arrives asynchronously.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registers network-provider updates every interval ms with a 0 m minimum distance, plus a
     * timeout runnable on a new Handler bound to the calling thread's Looper. A fix, a
     * provider-disabled event or the timeout each unregister the listener and clear the handler
     * before or after reporting. With no network connection it reports noPermission without
     * registering anything.
     */
    private static void getLocation_NETWORK(Activity activity, android.location.LocationManager locationManager, GeoResponse response) throws SecurityException {
        //檢查網路
        if (CommonUtils.checkNetwork(activity)) {
            //超時設定
            locationHandler = new Handler();
            //signal每interval毫秒更新
            locationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, interval, 0, locationListener = new LocationListener() {
                //取得資訊
                @Override
                public void onLocationChanged(Location location) {
                    // Locks on the activity, as the timeout runnable does, so their cleanup and
                    // callback steps do not interleave.
                    synchronized (activity) {
                        Log.d(TAG, "onProviderEnabled: 位置更改");
                        // Unregisters itself so later fixes are not reported again.
                        locationManager.removeUpdates(this);
                        // Cancels the pending timeout so a timeout error does not follow a
                        // successful fix.
                        locationHandler.removeCallbacksAndMessages(null);
                        response.onResponseLocation(location, onFail_errorCode.No_Problem.getValue());
                    }
                }

                //位置提供者關閉
                @Override
                public void onProviderDisabled(String provider) {
                    synchronized (activity) {
                        Log.d(TAG, "onProviderDisabled: 位置禁用");
                        locationManager.removeUpdates(this);
                        locationHandler.removeCallbacksAndMessages(null);
                        // A disabled provider is reported with a null location and
                        // Location_not_available.
                        response.onResponseLocation(null, onFail_errorCode.Location_not_available.getValue());
                    }
                }
            });
            //超過10秒仍無取得資料則回傳錯誤並結束GPS功能
            Runnable runnable = () -> {
                synchronized (activity) {
                    // Reports the timeout first, then unregisters the listener and clears the
                    // handler.
                    response.onResponseLocation(null, onFail_errorCode.timeout.getValue());
                    if (locationManager != null && locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    if (locationHandler != null) {
                        locationHandler.removeCallbacksAndMessages(null);
                    }
                }
            };
            // Starts the 10000 ms timeout after the listener is registered.
            locationHandler.postDelayed(runnable, timeout);
        } else {
            //無網路
            response.onResponseLocation(null, onFail_errorCode.noPermission.getValue());
        }
    }

    /**
     * 取得當前與設定位置資訊之距離
     *
     * @param location  當前位置資訊
     * @param latitude  緯度
     * @param longitude 經度
     * @return 距離(單位:公尺)
     */
    public double getDistance(Location location, double latitude, double longitude) {
        // Uses Location.distanceTo, so the result is in meters; e.g. a target 0.001° of latitude
        // north of the fix gives about 111 m.
        Location verifyArea = new Location("verifyArea");
        if (location != null) {
            verifyArea.setLatitude(latitude);
            verifyArea.setLongitude(longitude);
            return location.distanceTo(verifyArea);
        } else {
            // A null location gives -1 as a sentinel rather than a distance.
            return -1;
        }
    }

    /**
     * 取得Location資訊
     *
     * @throws SecurityException
     */
    public void getLocation() throws SecurityException {
        // The check needs location permission plus either GPS on or a network connection.
        // requestLocationUpdates throws SecurityException if permission is missing, hence the
        // throws clause.
        log("getLocation");
        //檢查GPS是否開啟與檢查是否有權限使用Location
        if (checkPermission_Location(activity) && (checkPermission_GPS(activity) || CommonUtils.checkNetwork(activity))) {
            // Kept in the field so stop() can later remove the listener from the same service.
            locationManager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider's cached fix is read. Its age is (now − fix time) / 1000
            // seconds: a fix 45000 ms old gives 45 and is reused, while one 61000 ms old gives 61
            // and triggers a new request.
            Location lastKnownLocationByNetwork = locationManager.getLastKnownLocation("network");
            //若上次定位在60秒內則直接返回 不請求新的location
            if (lastKnownLocationByNetwork != null
                    && BigDecimalUtils.div(BigDecimalUtils.sub(new Date().getTime(), lastKnownLocationByNetwork.getTime()), 1000) <= 60) {
                log("getLocation: Within 60 seconds");
                // Clears any request still pending from an earlier call before answering from the
                // cache.
                stop();//結束location功能
                locationResponse.callback(lastKnownLocationByNetwork, onFail_errorCode.No_Problem.getValue());
                return;
            }
            // Clears any earlier listener and timeout before new ones are registered. Only the
            // network provider is used even when the check passed because GPS is on, so with GPS
            // on but no network the inner call still reports noPermission.
            stop();//結束location功能
            //定位初始化
            getLocation_NETWORK(activity, locationManager, (location, errorCode) -> locationResponse.callback(location, errorCode));
        } else {
            log("getLocation: noPermission");
            // Reached without location permission, or with neither GPS on nor a network connection.
            locationResponse.callback(null, onFail_errorCode.noPermission.getValue());
        }
    }

    /**
     * Writes to the app logger under the GEOFENCING category.
     */
    public void log(String msg) {
        AppLogger.getInstance().log(
                AppLogger.LogCategory.GEOFENCING,
                1,
                msg);
    }

    /**
     * With nothing pending, both null checks make this a no-op, so it can be called repeatedly.
     */
    public void stop() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (locationHandler != null) {
            locationHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Internal callback that getLocation bridges to LocationResponse.
     */
    public interface GeoResponse {
        void onResponseLocation(Location location, int errorCode);
    }
}
