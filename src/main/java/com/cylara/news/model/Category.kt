package com.cylara.news.model

/**
 * A category a user can file a photo or video submission under; its keywords become the
 * submission's tags.
 */
class Category {
    /**
     * A category without a name shows as an empty spinner entry.
     */
    var name: String? = null
    var keywords: String? = null

    /**
     * The spinner adapter shows an item's toString, so this is the name.
     */
    override fun toString(): String = name ?: ""
}
