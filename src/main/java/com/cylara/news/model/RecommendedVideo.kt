package com.cylara.news.model

/**
 * An entry of the recommended-videos carousel under a video article.
 */
class RecommendedVideo {
    /**
     * Both default to empty strings when the server omits them.
     */
    var name: String = ""
    var thumbnail: String = ""
}
