package com.cylara.news.weather.forecast

import com.cylara.news.view.NbcRecyclerView

/**
 * A tap on the tablet overview's temperature asks the list to scroll to the daily forecast, the
 * same request the phone overview sends (WeatherOverviewViewModel.onClick).
 */
class TemperatureClickListener(private val listener: NbcRecyclerView.Adapter.OnItemClickListener?) :
    WeatherOverviewLayout.OnTemperatureClickListener {

    override fun onTemperatureClick() {
        // Does nothing without a listener. The string must equal WeatherListFragment's
        // SCROLL_TO_DAY_FORECAST, which onItemClick compares.
        listener?.onItemClick("SCROLL_TO_DAY_FORECAST")
    }
}
