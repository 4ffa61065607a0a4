package com.cylara.news.analytics.views

/**
 * Analytics metric containing content regarding a page view of home screen
 */
class HomePageView : PageView() {
    /**
     * Writes the same "nbcuots.overlay" key that Overlay uses, so home page views and overlay
     * metrics share one field.
     */
    fun setOverlay(overlay: String) {
        put(OVERLAY, overlay)
    }

    companion object {
        private const val OVERLAY = "nbcuots.overlay"

        /**
         * Same text as OverlayAction.MODULE_BREAKING_NEWS_BAR; keep both in step if either
         * changes.
         */
        const val BREAKING_NEWS_BAR = "breaking news bar"
    }
}
