package com.cylara.news.model.manifest

import com.cylara.news.other.UrlHelper

/**
 * URL templates with "%@" placeholders, filled by UrlHelper.addParams: a section by its path, a
 * feature by path and id, a search by query and page, the latest stories by page, a gallery or
 * any content by its id, and a weather icon by theme and icon code.
 */
class AppBaseUrls {
    var section: String = ""
    var feature: String? = null
    var search: String = ""
    var reverseChron: String = ""
    var gallery: String = ""
    var content: String = ""
    var weatherConditionIcon: String = ""

    /**
     * The full URL of the content with the given id.
     */
    fun getContent(contentId: String?): String = UrlHelper.makeValidUrl(UrlHelper.addParams(content, contentId ?: ""))

    /**
     * Same result as getContent, for callers whose id is never null; a null id given to getContent
     * fills the placeholder with an empty string.
     */
    fun getContentUrl(contentId: String): String = getContent(contentId)

    /**
     * The icon for a legacy weather icon code, in the "dark" theme drawn on light backgrounds.
     */
    fun getWeatherConditionIconUrl(iconCode: String): String = getWeatherConditionIconUrl(THEME_DARK, iconCode)

    /**
     * The icon for a legacy weather icon code in the given theme, "light" or "dark".
     */
    fun getWeatherConditionIconUrl(theme: String, iconCode: String): String =
        UrlHelper.makeValidUrl(UrlHelper.addParams(weatherConditionIcon, theme, iconCode))

    companion object {
        // Filled into the first placeholder of weatherConditionIcon, before the icon code.
        private const val THEME_DARK = "dark"
    }
}
