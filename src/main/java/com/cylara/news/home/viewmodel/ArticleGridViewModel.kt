package com.cylara.news.home.viewmodel

import android.view.View
import androidx.lifecycle.ViewModel
import com.cylara.news.model.Article
import com.cylara.news.utils.ArticleUtils

/**
 * One secondary article tile of a grid or headline module.
 */
class ArticleGridViewModel : ViewModel() {

    /**
     * setData must run before binding reads any value.
     */
    private lateinit var article: Article
    private var navigationType: Int = 0

    /**
     * Reusing the model without passing navigationType resets it to 0.
     */
    fun setData(article: Article, navigationType: Int = 0) {
        this.article = article
        this.navigationType = navigationType
    }

    /** An empty slot (the module has fewer articles) is hidden. */
    val visibility: Int
        get() = if (article.isEmpty) View.GONE else View.VISIBLE

    val title: String?
        get() = article.title

    val lastUpdatedTime: String?
        get() = article.displayTimestamp

    /**
     * Hidden for a null or empty timestamp, so it takes no space.
     */
    val lastUpdatedTimeVisibility: Int
        get() = if (lastUpdatedTime.isNullOrEmpty()) View.GONE else View.VISIBLE

    val sponsoredLabelVisibility: Int
        get() = if (article.sponsored) View.VISIBLE else View.GONE

    val imageUrl: String?
        get() = article.thumbnailImageURL

    /** Zero when the article type has no icon. */
    val photoArticleTypeDrawableResId: Int
        get() = ArticleUtils.getTypeIndicatorIcon(article, false)

    /**
     * INVISIBLE rather than GONE, so the tile keeps the icon's space.
     */
    val articleTypeIndicatorVisibility: Int
        get() = if (photoArticleTypeDrawableResId != 0) View.VISIBLE else View.INVISIBLE
}
