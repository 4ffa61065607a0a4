package com.cylara.news.model

/**
 * The section an item module belongs to: its path for ads and analytics, whether it is a feature
 * section, and the sponsor article shown after a sponsored module.
 */
class Section {
    var path: String = ""
    var adUnitLevel2: String = ""
    var feature: Boolean = false
    var sponsored: Boolean = false
    /**
     * Empty unless the server sends sponsor articles for the section.
     */
    var sponsorArticle: ArrayList<Article> = ArrayList()
}
