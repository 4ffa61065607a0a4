package com.cylara.news.newnav.home

import android.content.DialogInterface
import com.cylara.news.analytics.AnalyticsManager

/**
 * "Cancel" of the weather-alert dialog: closes it and stays on the current tab.
 */
object WeatherAlertNegativeListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Dismissed, then tracked; nothing else changes, so the current tab stays.
        dialog.dismiss()
        AnalyticsManager.getInstance().trackAction("cancel", "TWC Alert Setting")
    }
}
