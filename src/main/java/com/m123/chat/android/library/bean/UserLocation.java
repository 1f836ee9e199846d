/*
 * Immutable latitude and longitude pair of the device; getLocation builds one from the Location
 * that GPSUtils.getBestLocation returns, copying only the two coordinates.
 */
package com.m123.chat.android.library.bean;

import android.location.Location;
import android.location.LocationManager;

import com.m123.chat.android.library.utils.GPSUtils;

/**
 * The location of the device.
 */
public class UserLocation {

    private final double latitude;
    private final double longitude;

    public UserLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return the best last known location of the device, or null when there is none.
     */
    public static UserLocation getLocation(LocationManager locationManager) {
        Location location = GPSUtils.getBestLocation(locationManager);
        // A null Location yields null rather than a UserLocation, so callers must check the
        // result.
        return location != null ? new UserLocation(location.getLatitude(), location.getLongitude()) : null;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
