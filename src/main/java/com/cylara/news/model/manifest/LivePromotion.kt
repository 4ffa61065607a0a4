package com.cylara.news.model.manifest

/**
 * The promotion page for the live app; links followed from it open in the outside browser.
 */
class LivePromotion {
    /**
     * Null when the manifest gives no Android link.
     */
    var appLinkAndroid: String? = null
}
