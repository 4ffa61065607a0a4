/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): makes the map's camera
 * position (a Pangea CameraPosition) for a point and a zoom level. The app passes the zoom both as a
 * Float and as a Double, so both are taken. */
package com.wsi.mapsdk.utils;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.map.camera.CameraPosition;

public class WCameraPosition {

    public static CameraPosition newLatLngZoom(WLatLng latLng, float zoom) {
        return newLatLngZoom(latLng, (double) zoom);
    }

    public static CameraPosition newLatLngZoom(WLatLng latLng, double zoom) {
        return new CameraPosition(new LatLng(latLng.getLatitude(), latLng.getLongitude()), zoom);
    }
}
