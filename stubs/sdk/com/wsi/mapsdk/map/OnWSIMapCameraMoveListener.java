/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): told each time the map's
 * camera moves (WSIMap.setOnCameraMoveListener). */
package com.wsi.mapsdk.map;

public interface OnWSIMapCameraMoveListener {
    void onCameraMove();
}
