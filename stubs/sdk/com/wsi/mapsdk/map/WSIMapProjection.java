/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): converts between points
 * on the map (Mapbox LatLng) and pixels on the map view (WSIMap.getProjection()). It uses the plain
 * Web Mercator projection, 256 pixels for the whole world at zoom 0, doubling with each zoom level,
 * with the camera target at the centre of the view. It is a snapshot of the camera and view size at
 * the time WSIMap.getProjection() is called. */
package com.wsi.mapsdk.map;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.weather.pangea.map.camera.CameraPosition;

public class WSIMapProjection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    WSIMapProjection(CameraPosition camera, int width, int height) {
        this.worldSize = 256 * Math.pow(2, camera.getZoom());
        this.centerX = worldX(camera.getTarget().getLongitude());
        this.centerY = worldY(camera.getTarget().getLatitude());
        this.width = width;
        this.height = height;
    }

    public PointF toScreenLocation(LatLng latLng) {
        float x = (float) (worldX(latLng.getLongitude()) - centerX + width / 2.0);
        float y = (float) (worldY(latLng.getLatitude()) - centerY + height / 2.0);
        return new PointF(x, y);
    }

    public LatLng fromScreenLocation(PointF point) {
        double x = point.x - width / 2.0 + centerX;
        double y = point.y - height / 2.0 + centerY;
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize;
    }
}
