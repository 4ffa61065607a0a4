package com.cylara.news.model

/**
 * What a push notification, deep link or content id resolved to, and the content loaded for it.
 */
class PushResult {
    /**
     * resultType stays null until set; article starts as an empty Article, whose isEmpty is true.
     */
    var resultType: Type? = null
    var article: Article = Article()
    var navigationMenuModule: NavigationMenuModule? = null
    var url: String = ""

    enum class Type {
        ARTICLE,
        FEATURE,
        SECTION_URL,
        SUB_SECTION_URL,
        EXTERNAL_URL,
        IN_APP_URL,
        TVE_URL,
        WEATHER_HOME,
        INAPP_WEATHER,
        NAVIGATION_ITEM
    }
}
