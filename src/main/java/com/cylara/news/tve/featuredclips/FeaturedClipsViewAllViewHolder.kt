/*
 * Closes the preview list: any tap on the row records an analytics action and opens
 * FeaturedClipsActivity, which shows every clip.
 */
package com.cylara.news.tve.featuredclips

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.analytics.AnalyticsManager

class FeaturedClipsViewAllViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    override fun onClick(v: View) {
        AnalyticsManager.getInstance()
            .trackAction("live tv: view all clips", "app tv everywhere")
        v.context.startActivity(FeaturedClipsActivity.getIntent(v.context))
    }

    init {
        view.setOnClickListener(this)
    }
}
