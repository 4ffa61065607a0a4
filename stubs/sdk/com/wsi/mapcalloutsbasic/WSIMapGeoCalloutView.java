/* Stand-in for the WSI basic callouts library (part of the WSI map SDK, a map renderer; not served by
 * any registry): the view that shows the details of the map features under a tap. The stand-in's
 * feature lists hold nothing, so the view is an empty FrameLayout (no children). */
package com.wsi.mapcalloutsbasic;

import android.widget.FrameLayout;

import com.wsi.mapsdk.map.WSIMapCalloutInfoList;
import com.wsi.mapsdk.map.WSIMapView;

import java.util.TimeZone;

public class WSIMapGeoCalloutView extends FrameLayout {

    public WSIMapGeoCalloutView(WSIMapView mapView, WSIMapCalloutInfoList calloutInfoList, TimeZone timeZone) {
        super(mapView.getContext());
    }
}
