/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): a marker on the map.
 * The stand-in map draws nothing, so a marker only holds its position and icon. It is made by
 * WSIMap.addMarker from the app's options. */
package com.wsi.mapsdk.markers;

import com.weather.pangea.model.overlay.Icon;
import com.wsi.mapsdk.utils.WLatLng;

public class WSIMarkerView {
    private final WLatLng position;
    private Icon icon;

    public WSIMarkerView(WSIMarkerViewOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
