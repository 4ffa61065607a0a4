/* Stand-in for the Weather Company "Pangea" map SDK (ships with the WSI map SDK; not served by any
 * registry): a geographic point, the target of the WSI map's camera. */
package com.weather.pangea.geom;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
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
