/*
 * Holds the last location from a geofence check and the mark name of the fence it fell inside.
 */
package com.miterio.idexpert_c.model.util.Geofencing;

import android.location.Location;

public class GeofencingBean {

    private Location location;
    private String markName;

    public Location getLocation() {
        return location;
    }

    public String getMarkName() {
        return markName;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

}
