/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): told when the map view
 * is ready (see WSIMapView.setOnMapReadyCallback). */
package com.wsi.mapsdk.map;

public interface OnWSIMapViewReadyCallback {
    void onMapReady(WSIMapView wsiMapView);
}
