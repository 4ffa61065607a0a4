/*
 * Extends PageView with article-specific keys. Each setter puts one value under its own key, so
 * callers can set only the fields they have, in any order. GalleryPageView builds on this class,
 * so these keys also appear on gallery views.
 */
package com.cylara.news.analytics.views

/**
 * Analytics metric containing information related to page view of article
 */
open class ArticlePageView : PageView() {
    /**
     * This parameter is nullable, like localId, legacyId, author, publishDate and collection; the
     * value, null included, goes to put unchanged.
     */
    fun setContentId(contentId: String?) {
        put(CONTENT_ID, contentId)
    }

    fun setLocalId(localId: String?) {
        put(LOCAL_ID, localId)
    }

    fun setLegacyId(legacyId: String?) {
        put(LEGACY_ID, legacyId)
    }

    fun setContentTitle(contentTitle: String) {
        put(CONTENT_TITLE, contentTitle)
    }

    fun setAuthor(author: String?) {
        put(AUTHOR, author)
    }

    /**
     * No date format is checked here or in setPublishDate; the string is stored exactly as passed.
     */
    fun setDateCreated(dateCreated: String) {
        put(DATE_CREATED, dateCreated)
    }

    fun setSponsorName(sponsorName: String) {
        put(SPONSOR_NAME, sponsorName)
    }

    fun setContentSource(contentSource: String) {
        put(CONTENT_SOURCE, contentSource)
    }

    /**
     * The value is written under the key "nbcuots.marketoriginality", which does not follow the
     * setter name, so search by key when tracing this field.
     */
    fun setOriginatingMarket(originatingMarket: String) {
        put(ORIGINATING_MARKET, originatingMarket)
    }

    fun setPublishDate(publishDate: String?) {
        put(PUBLISH_DATE, publishDate)
    }

    fun setArticleTag(articleTag: String) {
        put(ARTICLE_TAG, articleTag)
    }

    fun setCollection(collection: String?) {
        put(COLLECTION, collection)
    }

    fun setNationalized(nationalized: String) {
        put(NATIONALIZED, nationalized)
    }

    companion object {
        private const val CONTENT_ID = "nbcuots.contentid"
        private const val LOCAL_ID = "nbcuots.localid"
        private const val LEGACY_ID = "nbcuots.legacyid"
        private const val CONTENT_TITLE = "nbcuots.contenttitle"
        private const val AUTHOR = "nbcuots.author"
        private const val DATE_CREATED = "nbcuots.datecreated"
        private const val SPONSOR_NAME = "nbcuots.sponsorname"
        private const val CONTENT_SOURCE = "nbcuots.contentsource"
        private const val ORIGINATING_MARKET = "nbcuots.marketoriginality"
        private const val PUBLISH_DATE = "nbcuots.publishdate"
        private const val ARTICLE_TAG = "nbcuots.articletag"
        private const val COLLECTION = "nbcuots.collection"
        private const val NATIONALIZED = "nbcuots.nationalized"
        @Suppress("unused")
        private const val FEATURE_FRANSERIES = "nbcuots.featurefranseries"
    }
}
