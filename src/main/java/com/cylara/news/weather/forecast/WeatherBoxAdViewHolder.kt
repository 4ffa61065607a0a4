/*
 * Hosts a medium-rectangle ad row in the weather list. A new NBCAdView for the weather category
 * and path is created at most once for each time setRequestNewAd is called with true. After that,
 * later binds keep the ad that was already loaded.
 */
package com.cylara.news.weather.forecast

import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdSize
import com.cylara.news.R
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView

class WeatherBoxAdViewHolder(layout: View, private val listener: NBCAdView.NBCAdListener) :
    NbcRecyclerView.ViewHolder(layout) {

    private val layout: LinearLayout = layout as LinearLayout

    private var shouldRequestNewAd = true
    private var currentLocation: TwcLocation? = null

    init {
        this.layout.setBackgroundColor(ContextCompat.getColor(this.layout.context, R.color.divider_white))
    }

    /**
     * The row requests a new ad on its next bind only after this has been called with true.
     */
    fun setRequestNewAd(newLocation: TwcLocation?, shouldRequestNewAd: Boolean) {
        currentLocation = newLocation
        this.shouldRequestNewAd = shouldRequestNewAd
    }

    override fun updateContent(position: Int) {
        loadAd()
    }

    private fun loadAd() {
        if (!shouldRequestNewAd) return

        // Any earlier ad view is removed first, so the row holds one ad at a time.
        layout.removeAllViews()

        layout.context.let { context ->
            NBCAdView(context).also {
                layout.addView(it)
                it.setAdSize(AdSize.MEDIUM_RECTANGLE)
                    .setAdUnit(NBCAdView.WEATHER_CATEGORY)
                    .setContentUrl(NBCAdView.WEATHER_PATH)
                    .setAdListener(listener)
                    .loadAd()
            }
        }

        // This is cleared after the request, so rebinding the row does not fetch again until
        // setRequestNewAd turns it back on.
        shouldRequestNewAd = false
    }
}
