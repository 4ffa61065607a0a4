package com.cylara.news.model

/**
 * The media shown at the top of an article: a video, live stream, gallery or embed. Live
 * streams carry their window as startTime and endTime in "yyyy-MM-dd HH:mm:ss", UTC.
 */
class LeadMedia {
    var contentID: String = ""
    var typeName: String? = null
    var summary: String = ""
    var contentBody: String = ""
    var liveAppVideoEmbed: String? = null
    var isMarketNewsCast: Boolean = false
    var isInLiveContextBar: Boolean = false
    /**
     * Kept as the raw string; null when the server sends no window.
     */
    var startTime: String? = null
    var endTime: String? = null
    var noPreRoll: Boolean = false
}
