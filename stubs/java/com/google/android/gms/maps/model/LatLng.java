// Stand-in for Google Maps (the SDK needs Play services and a key, and no registry serves it here): a plain
// view and a map that keeps its camera, with only the members the SDK calls.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Values are stored as given; the Maps LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
