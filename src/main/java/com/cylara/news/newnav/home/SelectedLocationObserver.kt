package com.cylara.news.newnav.home

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.weather.WeatherViewModel

/**
 * Follows the weather location the user selects (on the saved-locations screen, or by swiping on
 * the weather tab) and points the home screen's weather at it.
 */
class SelectedLocationObserver(private val fragment: HomeFragment) : Observer<TwcLocation?> {

    override fun onChanged(value: TwcLocation?) {
        // A detached fragment drops the update. The view model is scoped to the activity, so its
        // screens share it.
        val activity = fragment.activity ?: return
        ViewModelProvider(activity).get(WeatherViewModel::class.java).updateLocation(value)
    }
}
