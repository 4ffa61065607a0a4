package com.cylara.news.analytics.overlays

import androidx.annotation.StringDef
import com.cylara.news.analytics.Viewable

/**
 * Utility class for tracking overlay views.
 * All overlay state's are separated into this class in order to make them tidy
 */
class OverlayState

/**
 * Constructor of overlay state.
 *
 * @param overlay Name of the overlay which was opened
 */
    constructor(@OverlayStateDef overlay: String) : Overlay(), Viewable {

    // Runs after Overlay's constructor, so the overlay key is always set before the instance can
    // be read.
    init {
        this.overlay = overlay
    }

    // Writes under "orientation", a different key from PageView's "nbcuots.orientation", though
    // both take "portrait" or "landscape".
    fun setOrientation(@Orientation orientation: String) {
        put(ORIENTATION, orientation)
    }

    @StringDef(INTERACTIVE_RADAR, DAY_FORECAST_DAILY_DETAIL)
    private annotation class OverlayStateDef

    @StringDef(PORTRAIT, LANDSCAPE)
    private annotation class Orientation

    // Always empty, so overlay views are told apart by the overlay key rather than by a page name.
    override val pageName: String
        get() = ""

    companion object {

        private const val ORIENTATION = "orientation"

        const val INTERACTIVE_RADAR = "Interactive Radar"
        const val DAY_FORECAST_DAILY_DETAIL = "7 Day Forecast Daily Detail"

        const val LANDSCAPE = "landscape"
        const val PORTRAIT = "portrait"
    }
}
