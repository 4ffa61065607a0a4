package com.cylara.news.model

import com.google.gson.annotations.SerializedName

/**
 * One module of a section page: a titled list of articles drawn with one template.
 */
class ItemModule {
    var moduleID: String = ""
    var title: String = ""
    var type: String = ""
    var typeName: String? = null
    var template: Template? = null
    var mapping: String = ""
    var location: String = ""
    var section: Section = Section()
    /**
     * Empty, not null, when the server omits the list.
     */
    var items: ArrayList<Article> = ArrayList()

    /**
     * Marks the module whose section the page's display ad is targeted at.
     */
    var useForDisplayAd: Boolean = false

    /**
     * The same list as items, not a copy; changes show in both.
     */
    val allArticles: List<Article>
        get() = items

    fun hasArticles(): Boolean = items.isNotEmpty()

    /**
     * A position the module does not have gives an empty Article, whose isEmpty is true, so
     * layouts with fixed slots hide the unfilled ones.
     */
    fun getArticle(index: Int): Article = items.getOrNull(index) ?: Article()

    /**
     * Each constant maps to the server string in its SerializedName; a string not listed leaves
     * template null.
     */
    enum class Template {
        @SerializedName("headline-centric")
        HEADLINE_CENTRIC,

        @SerializedName("photo-centric")
        PHOTO_CENTRIC,

        @SerializedName("single-story")
        SINGLE_STORY,

        @SerializedName("custom-html")
        CUSTOM_HTML,

        @SerializedName("olympics-count")
        OLYMPICS_COUNT,

        @SerializedName("news-live-embed")
        NBC_NEWS_LIVE_EMBED,

        @SerializedName("home-screen-tve-call-to-action")
        HOME_SCREEN_TVE_CALL_TO_ACTION,

        @SerializedName("feature-page-header-image")
        FEATURE_PAGE_HEADER_IMAGE,

        @SerializedName("live-context-bar")
        LIVE_CONTEXT_BAR
    }
}
