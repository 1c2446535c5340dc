/*
 * Fence records with a centre, a radius that Geofencing multiplies by 1000, and a mark name.
 */
package com.miterio.idexpert_c.model.util.Geofencing;

import java.io.Serializable;

public class GeofencingGsonFormat {
    public class GeoFence implements Serializable {
        public String markName;
        public double lat = 0;
        public double lon = 0;
        public double radius = 0;
    }
}
