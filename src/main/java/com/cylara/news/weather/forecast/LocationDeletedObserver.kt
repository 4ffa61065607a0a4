package com.cylara.news.weather.forecast

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.TwcLocation

/**
 * One-shot observer of the shown location's row, looked up again after a location was removed or
 * updated. When the row is gone the stored selection, which the delete handed on (see
 * LocationDao.deleteLocation), is shown instead through SelectedLocationObserver.
 */
class LocationDeletedObserver(
    private val fragment: WeatherFragment,
    private val locationLiveData: LiveData<TwcLocation>,
    private val dao: LocationDao
) : Observer<TwcLocation?> {

    override fun onChanged(value: TwcLocation?) {
        // Removed before anything else, so only the first value after the change is handled and
        // later updates of the same row do nothing.
        locationLiveData.removeObserver(this)
        // A location that still exists keeps being shown.
        if (value != null) {
            return
        }
        // Looked up only when the row is gone; observed without a lifecycle owner.
        val selectedLocationLiveData = dao.findSelectedLocationLiveData()
        selectedLocationLiveData.observeForever(SelectedLocationObserver(fragment, selectedLocationLiveData))
    }
}
