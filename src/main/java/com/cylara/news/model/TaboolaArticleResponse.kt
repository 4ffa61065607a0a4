package com.cylara.news.model

/**
 * The trending (recommended) articles for an article page.
 */
class TaboolaArticleResponse {
    /**
     * Null, not empty, when the response has no articles field.
     */
    var articles: ArrayList<Article>? = null
}
