/*
 * Reads the device's last known location, preferring the GPS provider and falling back to the
 * network provider, and computes distances between coordinates given as strings.
 */
package com.m123.chat.android.library.utils;

import android.location.Location;
import android.location.LocationManager;

@SuppressWarnings("unused")
public class GPSUtils {

    /**
     * Returns null when locationManager is null, when no enabled provider has a cached fix, or
     * when any exception occurs, such as a missing location permission. No new fix is requested.
     */
    public static Location getBestLocation(LocationManager locationManager) {
        Location location = null;
        try {
            if (locationManager != null) {
                location = getLocationFromProvider(LocationManager.GPS_PROVIDER, locationManager);
                if (location == null) {
                    location = getLocationFromProvider(LocationManager.NETWORK_PROVIDER, locationManager);
                }
            }
        } catch (Exception e) {
        }
        return location;
    }

    private static Location getLocationFromProvider(String provider, LocationManager locationManager) {
        Location location = null;
        // A disabled provider is skipped without querying it, so the caller falls back to the next
        // one.
        if (locationManager.isProviderEnabled(provider)) {
            location = locationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    /**
     * Each string goes through Double.parseDouble, so a null or non-numeric argument throws; the
     * result is in meters.
     */
    public static float getDistance(String lat1, String lon1, String lat2, String lon2) {
        Location locationA = new Location("Location A");
        locationA.setLatitude(Double.parseDouble(lat1));
        locationA.setLongitude(Double.parseDouble(lon1));
        Location locationB = new Location("Location B");
        locationB.setLatitude(Double.parseDouble(lat2));
        locationB.setLongitude(Double.parseDouble(lon2));
        return locationA.distanceTo(locationB);
    }
}
