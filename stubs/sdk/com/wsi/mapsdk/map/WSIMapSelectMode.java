/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): how a time is matched to
 * a frame (WSIMap.setActiveRasterLayerTilesTime). Only the constant the app uses. */
package com.wsi.mapsdk.map;

public enum WSIMapSelectMode {
    FLOOR
}
