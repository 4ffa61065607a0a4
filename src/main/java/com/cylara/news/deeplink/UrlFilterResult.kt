package com.cylara.news.deeplink

import com.cylara.news.model.NavigationMenu

/**
 * What UrlFilter made of a link: a special push target, or the navigation section (and
 * sub-section) a site path belongs to.
 */
class UrlFilterResult {

    /** Null until the filter decides. */
    var resultType: Type? = null
    var section: NavigationMenu? = null
    var subSection: NavigationMenu? = null
    /** The site path the result was found for. */
    var sectionUrl: String? = null

    /**
     * resultType stays null until the filter sets it, so callers must handle null as well as
     * UNKNOWN.
     */
    enum class Type {
        WEATHER_HOME,
        INAPP_SETTINGS,
        INAPP_UGC,
        TVE_LIVE,
        UNKNOWN,
        SECTION,
        SUB_SECTION,
        REMOTE_SECTION
    }
}
