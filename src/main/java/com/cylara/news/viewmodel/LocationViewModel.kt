package com.cylara.news.viewmodel

import android.content.Context
import android.view.View
import androidx.core.app.NotificationManagerCompat
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType

/**
 * State of one row of the manage-locations list (a saved location, the current location or the
 * add-location row) and of the list screen itself; every change refreshes the bound views.
 */
class LocationViewModel : NbcViewModel() {

    var location: TwcLocation? = null
        set(value) {
            field = value
            // notifyChange refreshes every bound property, so the derived names and visibilities
            // update too.
            notifyChange()
        }

    var currentLocation: TwcLocation? = null
        set(value) {
            field = value
            notifyChange()
        }

    /** True while the list is in delete mode. */
    var delete: Boolean = false
        set(value) {
            field = value
            notifyChange()
        }

    /** Number of saved locations in the list. */
    var totalCount: Int = 0
        set(value) {
            field = value
            notifyChange()
        }

    var isHomeSet: Boolean = false
        set(value) {
            field = value
            notifyChange()
        }

    var isWorkSet: Boolean = false
        set(value) {
            field = value
            notifyChange()
        }

    /** "City, ST", or just the city when there is no state. */
    val locationName: String
        get() = formatName(location)

    val currentLocationName: String
        get() = formatName(currentLocation)

    /**
     * A missing location counts as alert off.
     */
    val isAlertOn: Boolean
        get() = location?.isAlertOn == true

    val isCurrentLocationAlertOn: Boolean
        get() = currentLocation?.isAlertOn == true

    /** The current location row shows its data only once a valid fix is stored. */
    val isCurrentLocationValid: Boolean
        get() = currentLocation?.isValidLocation == true

    val currentLocationVisibility: Int
        get() = if (isCurrentLocationValid) View.VISIBLE else View.GONE

    val currentLocationDisabledVisibility: Int
        get() = if (isCurrentLocationValid) View.GONE else View.VISIBLE

    /** Market locations cannot be removed, so their delete button never shows. */
    val deleteVisibility: Int
        get() = if (delete && location?.locationType != TwcLocationType.MARKET.value) View.VISIBLE else View.GONE

    /** The alert toggles are hidden while deleting. */
    val alertVisibility: Int
        get() = if (delete) View.GONE else View.VISIBLE

    /**
     * Reads the system setting on each call; nothing is cached.
     */
    fun isNotificationPermissionON(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun formatName(twcLocation: TwcLocation?): String {
        // No location gives an empty name.
        if (twcLocation == null) {
            return ""
        }
        // A missing city becomes "", so "Austin" and "TX" give "Austin, TX", while no city with
        // "TX" gives ", TX".
        val builder = StringBuilder(twcLocation.locationName ?: "")
        if (!twcLocation.stateAbbr.isNullOrEmpty()) {
            builder.append(", ").append(twcLocation.stateAbbr)
        }
        return builder.toString()
    }
}
