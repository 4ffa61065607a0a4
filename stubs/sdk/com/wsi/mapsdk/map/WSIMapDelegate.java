/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the map's listener
 * (WSIMap.setDelegate). The stand-in calls onActiveRasterLayerChanged,
 * onActiveRasterLayerDataDisplayModeChanged and onActiveRasterLayerTimeDisplayModeChanged when the
 * app changes those settings; it loads no data and has no frames, so the other callbacks are never
 * called by it. */
package com.wsi.mapsdk.map;

public interface WSIMapDelegate {
    void onDataStartLoading();

    void onDataCompleted();

    void onDataFailed(String message);

    void onTimeChanged(String time, long timeMilli);

    void onGeoOverlayUpdated(WSIMapGeoOverlay geoOverlay);

    void onGeoOverlayUpdateFailed(WSIMapGeoOverlay geoOverlay);

    void onActiveRasterLayerChanged(WSIMapRasterLayer rasterLayer);

    void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode mode);

    void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode mode);

    void onActiveRasterLayerTilesFrameChanged(int playIndex, int totalPlaySteps, long playTimeMilli,
                                              long imageTimeMilli, WSIRasterLayerLoopTimes loopTimes);

    void onActveRasterLayerLoopTimesChanged(WSIRasterLayerLoopTimes loopTimes);

    void onActiveRasterLayerTilesUpdateFailed(String message);
}
