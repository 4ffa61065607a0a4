package com.cylara.news.newnav.home

import android.content.DialogInterface
import com.cylara.news.analytics.AnalyticsManager

/**
 * The weather-alert dialog closed with back or a tap outside it.
 */
object WeatherAlertCancelListener : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        // Only tracks; cancelling has already dismissed the dialog.
        AnalyticsManager.getInstance().trackAction("dismiss", "TWC Alert Setting")
    }
}
