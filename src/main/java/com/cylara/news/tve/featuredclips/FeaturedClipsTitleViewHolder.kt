/*
 * Holds the static title row at the top of the preview list.
 */
package com.cylara.news.tve.featuredclips

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FeaturedClipsTitleViewHolder(val view: View) : RecyclerView.ViewHolder(view)
