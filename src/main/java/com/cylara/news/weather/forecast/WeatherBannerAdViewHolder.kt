/*
 * Hosts a banner ad row in the weather list. On each bind, while the flag is set, it empties the
 * row and adds a new NBCAdView that requests a banner for the weather category and path, reporting
 * to the given listener.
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

class WeatherBannerAdViewHolder(layout: View, private val listener: NBCAdView.NBCAdListener) :
    NbcRecyclerView.ViewHolder(layout) {

    private val layout: LinearLayout = layout as LinearLayout

    /**
     * loadAd never clears this flag, so every bind while it is true replaces the ad with a new
     * request.
     */
    private var shouldRequestNewAd = true
    private var currentLocation: TwcLocation? = null

    init {
        layout.setBackgroundColor(ContextCompat.getColor(layout.context, R.color.divider_white))
    }

    fun setRequestNewAd(newLocation: TwcLocation?, shouldRequestNewAd: Boolean) {
        currentLocation = newLocation
        this.shouldRequestNewAd = shouldRequestNewAd
    }

    override fun updateContent(position: Int) {
        loadAd()
    }

    private fun loadAd() {
        // When the flag is false, the ad already in the row stays as it is.
        if (!shouldRequestNewAd) return

        layout.removeAllViews()

        NBCAdView(layout.context).also {
            layout.addView(it)
            it.setAdSize(AdSize.BANNER)
                .setAdUnit(NBCAdView.WEATHER_CATEGORY)
                .setContentUrl(NBCAdView.WEATHER_PATH)
                .setAdListener(listener)
                .loadAd()
        }
    }
}
