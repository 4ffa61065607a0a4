package com.cylara.news.viewmodel

import android.content.Context
import com.cylara.news.R
import com.cylara.news.adapter.CustomizeTagAdapter

class TagHeaderViewModel(private val context: Context, private val itemViewType: Int) {

    /**
     * A view type of [CustomizeTagAdapter.VIEW_TYPE_NEWS_HEADER] means the news alert header; any
     * other value falls back to weather alerts.
     */
    val header: String
        get() = if (itemViewType == CustomizeTagAdapter.VIEW_TYPE_NEWS_HEADER) {
            context.getString(R.string.news_alert)
        } else {
            context.getString(R.string.weather_alerts)
        }

}
