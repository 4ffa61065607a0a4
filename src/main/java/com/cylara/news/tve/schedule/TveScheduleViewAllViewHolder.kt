/*
 * Handles the view-all row. A tap records an analytics action, then opens TveScheduleActivity from
 * the row's own context.
 */
package com.cylara.news.tve.schedule

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.analytics.AnalyticsManager

class TveScheduleViewAllViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
  init {
    view.setOnClickListener(this)
  }

  override fun onClick(v: View) {
    AnalyticsManager.getInstance().trackAction("live tv: full tv schedule", "app tv everywhere")
    v.context.startActivity(TveScheduleActivity.getIntent(v.context))
  }
}
