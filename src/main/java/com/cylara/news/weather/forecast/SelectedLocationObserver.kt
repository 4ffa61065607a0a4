/*
 * Loads the selected weather location once and passes it to the fragment's view model. When the
 * stored value is null, it uses the first default location flagged as selected; if no default is
 * flagged, nothing is updated.
 */
package com.cylara.news.weather.forecast

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.utils.LocationUtils

class SelectedLocationObserver(
    private val fragment: WeatherFragment,
    private val selectedLocationLiveData: LiveData<TwcLocation>
) : Observer<TwcLocation?> {

    override fun onChanged(twcLocation: TwcLocation?) {
        // Removing itself first makes this a one-shot read, so later changes to the LiveData never
        // update the location again.
        selectedLocationLiveData.removeObserver(this)
        if (twcLocation == null) {
            val defaultLocations =
                LocationUtils.getInstance().createDefaultTwcLocations()
            for (location in defaultLocations) {
                if (location.isSelectedLocation) {
                    fragment.viewModel.updateLocation(location)
                    break
                }
            }
        } else {
            fragment.viewModel.updateLocation(twcLocation)
        }
    }
}
