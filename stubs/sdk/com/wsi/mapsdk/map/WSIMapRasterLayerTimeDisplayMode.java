/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): which times the active
 * raster layer shows. A constant's toString() (its name) is the string WSIRasterLayerLoopTimes
 * carries as its past/future mode. */
package com.wsi.mapsdk.map;

public enum WSIMapRasterLayerTimeDisplayMode {
    PAST,
    FUTURE,
    PAST_FUTURE
}
