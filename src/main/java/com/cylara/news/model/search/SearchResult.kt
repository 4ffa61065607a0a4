package com.cylara.news.model.search

import com.google.gson.annotations.SerializedName
import com.cylara.news.utils.ArticleUtils

/**
 * One hit of an article search. The server sends the content kind as the string "typeName", as
 * for articles; type here is the matching ArticleUtils TYPE_* constant.
 */
class SearchResult {
    /**
     * A number here, unlike the string contentID of Article.
     */
    var id: Long = 0
    var title: String? = null
    var headlineTag: String? = null
    var sectionName: String? = null
    var updatedMessage: String? = null
    var isOnAirPromoContent: Boolean = false

    /**
     * Private, so only the numeric type is exposed; Gson still fills it by this name.
     */
    @SerializedName("typeName")
    private var typeName: String? = null

    val type: Int
        get() = ArticleUtils.getTypeFromString(typeName)
}
