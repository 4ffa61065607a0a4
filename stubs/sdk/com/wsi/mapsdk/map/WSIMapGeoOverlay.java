/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): a geographic overlay
 * (tracks, alerts, ...) that can be turned on or off on a map view. The stand-in has no overlay
 * catalogue, so WSIMap.getAllGeoOverlays() is empty; an overlay only holds its name and whether it is
 * on. */
package com.wsi.mapsdk.map;

public class WSIMapGeoOverlay {
    private final String name;
    private boolean turnedOn;

    WSIMapGeoOverlay(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isTurnedOn(WSIMapView mapView) {
        return turnedOn;
    }

    public void turnOnOverlay(WSIMapView mapView) {
        turnedOn = true;
    }

    public void turnOffOverlay(WSIMapView mapView) {
        turnedOn = false;
    }
}
