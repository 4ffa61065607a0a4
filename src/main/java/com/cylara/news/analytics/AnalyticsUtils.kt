package com.cylara.news.analytics

import com.adobe.mobile.Visitor

object AnalyticsUtils {

    /**
     * Matches one bracket group with no "]" inside, e.g. "[map name]". Only the first match is
     * replaced. The value is escaped, so "$" or "\" stay literal, and a null value removes the
     * placeholder.
     */
    private val PLACEHOLDER = Regex("\\[[^\\]]*\\]")

    /**
     * Fills the bracketed placeholder of a metric name, e.g. "Weather Maps: [map name]" with
     * "Radar" gives "Weather Maps: Radar". A name without a placeholder is returned unchanged.
     */
    @JvmStatic
    fun format(name: String, value: String?): String =
        PLACEHOLDER.replaceFirst(name, Regex.escapeReplacement(value.orEmpty()))

    /**
     * Action name of a home page module click, with one-based positions, e.g. (1, 3) gives
     * "module 1: position 3".
     */
    @JvmStatic
    fun appendHomeModulePosition(modulePosition: Int, articlePosition: Int): String =
        "module $modulePosition: position $articlePosition"

    /**
     * Adds the analytics visitor identifiers to a web page URL, so the visit continues the app's
     * analytics session.
     */
    @JvmStatic
    fun appendTrackingInfoToUrl(url: String): String = Visitor.appendToURL(url) ?: url

    /**
     * The last segment of a section path, e.g. "/news/local/" gives "local"; null or an empty
     * path gives "".
     */
    @JvmStatic
    fun getSubSectionName(path: String?): String =
        path.orEmpty().split('/').lastOrNull { it.isNotBlank() }.orEmpty()
}
