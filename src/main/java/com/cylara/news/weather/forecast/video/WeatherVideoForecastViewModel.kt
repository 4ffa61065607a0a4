package com.cylara.news.weather.forecast.video

import android.view.View

import com.cylara.news.model.Article
import com.cylara.news.viewmodel.NbcViewModel

/**
 * Title and summary of the forecast video card, read by data binding. Until the forecast article
 * arrives both are empty and hidden.
 */
class WeatherVideoForecastViewModel : NbcViewModel() {

    private var article: Article? = null

    fun setArticle(article: Article?) {
        this.article = article
        // Makes data binding read all four getters again.
        notifyChange()
    }

    fun getTitle(): String = article?.title.orEmpty()

    fun getSummary(): String = article?.summary.orEmpty()

    /**
     * An article with a null or empty title hides the title, as a missing article does.
     */
    fun getTitleVisibility(): Int = if (getTitle().isEmpty()) View.GONE else View.VISIBLE

    fun getSummaryVisibility(): Int = if (getSummary().isEmpty()) View.GONE else View.VISIBLE
}
