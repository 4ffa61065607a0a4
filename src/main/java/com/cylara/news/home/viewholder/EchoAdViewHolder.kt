package com.cylara.news.home.viewholder

import android.view.View
import android.widget.RelativeLayout
import com.cylara.news.R
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView

class EchoAdViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {
    private var adView: NBCAdView? = null

    init {
        itemView.setBackgroundResource(R.color.divider_white)
    }

    fun setAdView(adView: NBCAdView?) {
        this.adView = adView
    }

    override fun updateContent(position: Int) {
        val content: RelativeLayout = itemView as RelativeLayout
        if (adView != null) {
            // Adds the ad only when it is not attached anywhere, replacing any earlier ad in this
            // container, so a rebind never adds it twice.
            if (adView!!.parent == null) {
                content.removeAllViews()
                content.addView(adView)
            }
        } else {
            // With no ad, any previously shown ad is cleared so a recycled row does not show a
            // stale one.
            if (content.childCount > 0) {
                content.removeAllViews()
            }
        }
    }
}
