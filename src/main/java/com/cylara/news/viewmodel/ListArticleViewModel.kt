/*
 * Derives list-row display values from one Article: title, timestamp, thumbnail, sponsored label
 * and type icon, each paired with a visibility. setData must run before any getter is read.
 */
package com.cylara.news.viewmodel

import android.view.View
import androidx.lifecycle.ViewModel
import com.cylara.news.model.Article
import com.cylara.news.utils.ArticleUtils

class ListArticleViewModel : ViewModel() {
    /**
     * Reading any getter before setData throws UninitializedPropertyAccessException.
     */
    private lateinit var article: Article
    private var navigationType: Int = 0

    fun setData(article: Article, navigationType: Int = 0) {
        this.article = article
        this.navigationType = navigationType
    }

    val visibility: Int
        get() = if (article.isEmpty) {
            View.GONE
        } else {
            View.VISIBLE
        }

    val title: String?
        get() = article.title

    val lastUpdatedTime: String?
        get() = article.displayTimestamp

    /**
     * Null and empty timestamps both hide the label.
     */
    val lastUpdatedTimeVisibility: Int
        get() = if (lastUpdatedTime.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }

    val sponsoredLabelVisibility: Int
        get() = if (article.sponsored) {
            View.VISIBLE
        } else {
            View.GONE
        }

    val imageUrl: String?
        get() = article.thumbnailImageURL

    val photoArticleTypeDrawableResId: Int
        get() = ArticleUtils.getTypeIndicatorIcon(article, false)

    /**
     * A resource id of 0 from getTypeIndicatorIcon means no icon; INVISIBLE, not GONE, keeps the
     * indicator's space in the layout.
     */
    val articleTypeIndicatorVisibility: Int
        get() = if (photoArticleTypeDrawableResId != 0) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
}
