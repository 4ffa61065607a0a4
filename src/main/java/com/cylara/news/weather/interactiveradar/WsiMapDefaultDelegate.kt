/*
 * Supplies empty bodies for every WSIMapDelegate callback. This covers data loading, time changes,
 * geo overlay updates and active raster layer changes. Because the class is open, a subclass can
 * override only the callbacks it cares about, and the map SDK's calls to every other callback do
 * nothing.
 */
package com.cylara.news.weather.interactiveradar

import com.wsi.mapsdk.map.WSIMapDelegate
import com.wsi.mapsdk.map.WSIMapGeoOverlay
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIRasterLayerLoopTimes

open class WsiMapDefaultDelegate : WSIMapDelegate {
    override fun onDataStartLoading() {}

    override fun onDataCompleted() {}

    override fun onDataFailed(message: String) {}

    override fun onTimeChanged(time: String, timeMilli: Long) {}

    override fun onGeoOverlayUpdated(geoOverlay: WSIMapGeoOverlay) {}

    override fun onGeoOverlayUpdateFailed(geoOverlay: WSIMapGeoOverlay?) {}

    override fun onActiveRasterLayerChanged(rasterLayer: WSIMapRasterLayer) {}

    override fun onActiveRasterLayerDataDisplayModeChanged(mode: WSIMapRasterLayerDataDisplayMode) {}

    override fun onActiveRasterLayerTimeDisplayModeChanged(mode: WSIMapRasterLayerTimeDisplayMode) {}

    /**
     * Frame changes arrive with the play step index, the total number of steps, the play and image
     * times in milliseconds, and loop times that may be null. All of them are ignored here, like
     * every other callback.
     */
    override fun onActiveRasterLayerTilesFrameChanged(playIndex: Int,
                                                      totalPlaySteps: Int,
                                                      playTimeMilli: Long,
                                                      imageTimeMilli: Long,
                                                      loopTimes: WSIRasterLayerLoopTimes?) {
    }

    override fun onActveRasterLayerLoopTimesChanged(loopTimes: WSIRasterLayerLoopTimes) {}

    override fun onActiveRasterLayerTilesUpdateFailed(message: String) {}
}
