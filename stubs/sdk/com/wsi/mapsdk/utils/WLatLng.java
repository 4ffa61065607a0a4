/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the SDK's point type,
 * made from a Mapbox LatLng or from a latitude and longitude. */
package com.wsi.mapsdk.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class WLatLng {
    private final double latitude;
    private final double longitude;

    public WLatLng(LatLng latLng) {
        this(latLng.getLatitude(), latLng.getLongitude());
    }

    public WLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
