/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the map view's callout
 * listener (WSIMapView.setDelegate), asked for a view when the user taps a map feature. The stand-in
 * map draws no features, so it never calls it. */
package com.wsi.mapsdk.map;

import android.view.View;

public interface WSIMapViewDelegate {
    View onOpenGeoCalloutView(WSIMapView wsiMapView, WSIMapCalloutInfoList calloutInfoList, Object data);

    void onDismissGeoCalloutView(View view, Object data);
}
