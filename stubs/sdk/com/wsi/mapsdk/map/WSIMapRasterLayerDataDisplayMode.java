/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): whether the active
 * raster layer plays its frames in a loop or shows one frame. Exactly these two constants (the app
 * matches them in a `when` without `else`). */
package com.wsi.mapsdk.map;

public enum WSIMapRasterLayerDataDisplayMode {
    LOOPING,
    STATIC
}
