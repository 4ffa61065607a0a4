package com.cylara.news.model.manifest

/**
 * A web page the app links to. url may be a path on the content site (see
 * UrlHelper.getFullWebLinkUrl).
 */
class WebUrl {
    var title: String? = null
    /**
     * Either a full URL or a path on the content site; null when omitted.
     */
    var url: String? = null
}
