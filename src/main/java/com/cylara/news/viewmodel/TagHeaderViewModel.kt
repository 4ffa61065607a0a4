package com.cylara.news.viewmodel

import android.content.Context
import com.cylara.news.R

class TagHeaderViewModel(private val context: Context, private val itemViewType: Int) {

    /**
     * A view type of 1 means the news alert header; any other value falls back to weather alerts.
     */
    val header: String
        get() = if (itemViewType == 1) {
            context.getString(R.string.news_alert)
        } else {
            context.getString(R.string.weather_alerts)
        }

}
