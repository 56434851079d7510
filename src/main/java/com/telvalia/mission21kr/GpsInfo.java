/*
 * Takes a one-time snapshot of the device's last known location when constructed, preferring GPS
 * over the network provider, and exposes it through a presence check and coordinate getters that
 * return 0 when no fix exists.
 */
package com.telvalia.mission21kr;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GpsInfo {
    private Location location;

    public GpsInfo(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without location permission a SecurityException is thrown; it is only printed, so
        // location stays null and the getters report 0.
        try {
            // 마지막으로 알려진 위치 (GPS, 없으면 네트워크)
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean isGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
