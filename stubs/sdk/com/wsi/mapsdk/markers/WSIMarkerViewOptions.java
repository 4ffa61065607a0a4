/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): what a new marker is
 * made from (WSIMap.addMarker): its position and icon. */
package com.wsi.mapsdk.markers;

import com.weather.pangea.model.overlay.Icon;
import com.wsi.mapsdk.utils.WLatLng;

public class WSIMarkerViewOptions {
    WLatLng position;
    Icon icon;

    public WSIMarkerViewOptions position(WLatLng position) {
        this.position = position;
        return this;
    }

    public WSIMarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }
}
