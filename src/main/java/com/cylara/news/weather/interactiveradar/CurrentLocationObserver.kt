package com.cylara.news.weather.interactiveradar

import androidx.lifecycle.Observer

import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.startCurrentLocationService

/**
 * The observer of the device's current location that answers a tap on the radar's
 * current-location button. It acts only while the button's spinner shows, that is while a request
 * is in progress: a known current location is selected for the weather screen
 * (MapEventViewModel.isCurrentLocationSelected, handled by WeatherFragment); with none known yet
 * a fresh fix is requested, which arrives through the fragment's LocationUpdateReceiver.
 */
internal fun createCurrentLocationObserver(fragment: InteractiveRadarFragment): Observer<TwcLocation> {
    return Observer { value ->
        // LiveData may still deliver null, whatever the declared type.
        val location: TwcLocation? = value
        // Values that arrive while no request is in progress, or after the fragment is detached,
        // are ignored; the observer stays registered.
        if (!fragment.isAdded || !fragment.isShowCurrentLocationLoading) {
            return@Observer
        }
        // A missing or invalid location, or a stored location of another type, does not count. A
        // new fix is requested and the spinner keeps showing.
        if (location != null && location.isValidLocation &&
            location.locationType == TwcLocationType.CURRENT_LOCATION.value
        ) {
            fragment.showCurrentLocationLoading(false)
            fragment.weatherViewModel.isCurrentLocationSearching = false
            fragment.mapEventViewModel.setCurrentLocationSelected(true)
        } else {
            // The fix arrives through the fragment's LocationUpdateReceiver.
            fragment.activity?.startCurrentLocationService(true)
        }
    }
}
