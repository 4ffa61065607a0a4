package com.cylara.news.model.manifest

import com.cylara.news.other.UrlHelper

/**
 * The web pages the app links to, by key (privacy policy, feedback, weather alerts, ...), and the
 * station's social network pages, by network key.
 */
class WebLinks {
    /**
     * Keyed by the manifest's names; a missing key gives null here, which the getters below turn
     * into an empty string.
     */
    var links: HashMap<String, WebUrl> = HashMap()
    var socialLinks: HashMap<String, WebUrl> = HashMap()
    /**
     * Kept apart from links; null when the manifest omits them.
     */
    var doNotSell: WebUrl? = null
    var caNotice: WebUrl? = null

    /**
     * The full URL of the page for key; empty when there is none.
     */
    fun getWebLinkUrl(key: String): String = UrlHelper.getFullWebLinkUrl(links[key])

    /**
     * The full URL of the station's page on the social network for key; empty when it has none.
     */
    fun getSocialWebLinkUrl(key: String): String = UrlHelper.getFullWebLinkUrl(socialLinks[key])
}
