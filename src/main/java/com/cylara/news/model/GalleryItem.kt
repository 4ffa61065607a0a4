package com.cylara.news.model

import com.google.gson.annotations.SerializedName
import com.cylara.news.utils.ArticleUtils

/**
 * One page of a gallery: an image with its title, caption and credit, or an ad page that the app
 * inserts (type "Ad View").
 */
class GalleryItem {
    var contentID: String = ""

    /**
     * Java sees the string as getTypeName and setTypeName, so fun getType(): Int does not clash
     * with the property getter.
     */
    @get:JvmName("getTypeName")
    @set:JvmName("setTypeName")
    @SerializedName("type")
    var type: String? = null

    var title: String = ""
    var url: String = ""
    var imageCaption: String? = null
    var imageCredit: String? = null
    var shareURL: String? = null

    /**
     * The page kind as an ArticleUtils TYPE_* constant; TYPE_CUSTOM_DISPLAY_AD (31) is an ad page.
     */
    fun getType(): Int = ArticleUtils.getTypeFromString(type)
}
