/*
 * Holds the context-data keys for radar layer and toggle reporting, plus helpers that shorten
 * overlay and alert-layer names to short codes.
 */
package com.cylara.news.analytics.actions

import com.wsi.mapsdk.map.WSIMapGeoOverlay
import com.wsi.mapsdk.map.WSIMapView

object RadarToggleAction {
    const val RADAR_LAYER = "nbcuots.radarlayer"
    const val RADAR_TOGGLE = "nbcuots.radartoggle"

    private const val DELIMITER = "|"


    fun getToggleString(overlays: List<WSIMapGeoOverlay>, wsiMapView: WSIMapView): String {
        var layers = ""
        var toggle = ""

        return "$layers$toggle"
    }

    /**
     * Unlisted names fall back to their first four characters, for example "Lightning" gives
     * "Ligh"; coerceAtMost keeps shorter names whole instead of overrunning the end.
     */
    private fun getOverlayString(overlay: String) =
            when (overlay) {
                "Storm Tracks" -> "storm"
                "Tropical Tracks" -> "tropt"
                "Earthquakes" -> "earth"
                else -> overlay.substring(0, overlay.length.coerceAtMost(4))
            }

    private fun getMapAlertLayerString(alertLayer: String): String {
        return when (alertLayer) {
            "Marine" -> "mari"
            "Flood" -> "flood"
            "Tornado/Severe Thunderstorms" -> "torn"
            "Winter" -> "wint"
            "Tropical" -> "trop"
            else -> alertLayer.substring(0, alertLayer.length.coerceAtMost(4))
        }
    }
}
