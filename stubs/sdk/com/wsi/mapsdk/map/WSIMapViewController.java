/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): playback settings of a
 * map view (WSIMapView.getWsiMapViewController()). It holds the frame-loop limits the app sets; the
 * stand-in has no frames to limit. */
package com.wsi.mapsdk.map;

public class WSIMapViewController {
    private int wifiFrameLoopingLimit;
    private int cellularFrameLoopingLimit;

    public void setRasterLayerFrameLoopingLimit(int wifi, int cellular) {
        this.wifiFrameLoopingLimit = wifi;
        this.cellularFrameLoopingLimit = cellular;
    }
}
