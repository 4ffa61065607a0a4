package com.cylara.news.analytics.overlays

import com.cylara.news.analytics.AnalyticsMetric
import com.cylara.news.analytics.AnalyticsUtils

/**
 * Base class for all analytics overlays
 */
abstract class Overlay protected constructor() : AnalyticsMetric() {

    /**
     * The getter casts the stored value to String, so reading it before any setter has run throws
     * instead of returning null.
     */
    var overlay: String
        get() = get(OVERLAY) as String
        protected set(overlay) {
            put(OVERLAY, overlay)
        }

    /**
     * Setup a parametrized overlay
     * @param overlay raw string definition of the overlay action
     * @param value overlay value
     */
    protected fun setOverlay(overlay: String, value: String) {
        // Stores the overlay after passing it through AnalyticsUtils.format with the value, so the
        // same key holds either a plain or a formatted name.
        put(OVERLAY, AnalyticsUtils.format(overlay, value))
    }

    fun setAppId(appId: String) {
        put(APP_ID, appId)
    }

    companion object {

        private const val APP_ID = "nbcuots.appId"
        private const val OVERLAY = "nbcuots.overlay"
    }
}
