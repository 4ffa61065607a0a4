package com.cylara.news.fragment

import com.cylara.news.activity.ManageLocationActivity
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType

/**
 * Result of the "alerts are off" dialog of the add-location sheet: the positive button (caller id
 * 101) closes the sheet and opens the weather-alert settings so the user can turn alerts on.
 */
class ShowDeniedDialogResultListener(
    private val activity: NbcActivity,
    private val fragment: AddLocationBottomSheetDialogFragment,
    private val location: TwcLocation?
) : NbcDialogFragment.OnDialogResultListener {

    override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
        // Any other button, or a host other than ManageLocationActivity, does nothing.
        if (callerId != NbcDialogFragment.POSITIVE_DIALOG_BUTTON_ID || activity !is ManageLocationActivity) {
            return
        }
        // Only the current location gets its own label; a null location counts as a saved
        // location.
        val label = if (location?.locationTypeEnum == TwcLocationType.CURRENT_LOCATION) "current location" else "saved location"
        AnalyticsManager.getInstance().trackAction("turn on alerts: $label", "TWC Alert Setting")
        fragment.dismiss()
        activity.showWeatherAlertFragment()
    }
}
