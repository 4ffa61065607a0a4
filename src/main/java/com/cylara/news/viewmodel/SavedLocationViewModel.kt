/*
 * Holds a saved weather location and formats its display name; assigning location calls
 * notifyChange so bound views refresh.
 */
package com.cylara.news.viewmodel

import com.cylara.news.data.room.model.weather.TwcLocation

class SavedLocationViewModel : NbcViewModel() {

     var location: TwcLocation? = null
        set(value) {
            field = value
            notifyChange()
        }

    val locationName: String
        get() {
            val builder = StringBuilder()
            builder.append(location?.locationName)
            // Adds the comma only when stateAbbr is non-empty, so "Denver" with "CO" gives
            // "Denver, CO" and with no abbreviation gives "Denver".
            if (location?.stateAbbr?.isNotEmpty() == true) {
                builder.append(", ").append(location?.stateAbbr)
            }
            return builder.toString()
        }

}
