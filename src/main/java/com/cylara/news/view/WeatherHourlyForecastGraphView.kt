/*
 * Shows an hourly forecast graph as a horizontal RecyclerView, with a three-label y axis centred
 * on a rounded mean temperature. setWeatherData builds a list that starts with a "now" hour made
 * from the current observation, followed by forecast hours. It passes that list, the city and the
 * mean to the adapter, then labels the axis from the same mean. A scroll listener sends one
 * analytics action each time a horizontal scroll comes to rest.
 */
package com.cylara.news.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.DayOrNight
import com.cylara.news.data.room.model.weather.Hour
import com.cylara.news.data.room.model.weather.Temperature
import com.cylara.news.data.room.model.weather.Wind
import com.cylara.news.databinding.GraphLayoutBinding
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.DateTimeUtils
import com.cylara.news.weather.forecast.hourly.WeatherHourlyForecastAdapter

class WeatherHourlyForecastGraphView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val binding: GraphLayoutBinding
    private val adapter: WeatherHourlyForecastAdapter
    private val settings: AppSettings

    private var weatherData: City? = null
    /**
     * Records the unit setting used for the last draw, so that switching units forces a redraw
     * even when the city is unchanged.
     */
    private var isFahrenheit: Boolean? = null

    init {
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.graph_layout, this, true
        )
        adapter = WeatherHourlyForecastAdapter(context)
        settings = AppSettings(context)
        binding.graphContainer.setNestedScrollingEnabled(false)
        binding.graphContainer.adapter = adapter
        binding.graphContainer.addOnScrollListener(GraphScrollListener())
    }

    fun setWeatherData(weatherData: City) {
        // The first call always goes through because weatherData starts as null.
        if (this.weatherData == weatherData && isFahrenheit == settings?.isFahrenheitEnabled) {
            return
        }
        isFahrenheit = settings?.isFahrenheitEnabled
        this.weatherData = weatherData
        val currentObservation = weatherData.currentObservation

        val hour: MutableList<Hour> = ArrayList<Hour>()
        //create the current hour
        val dayOrNight: DayOrNight = currentObservation.dayOrNight
        val icon: Int = currentObservation.iconCode.toInt()
        // The "now" entry borrows the first forecast hour's precipitation chance, falling back to
        // 0.
        val precipitation =
            if (weatherData.hourlyForecast?.firstOrNull()?.precipitationChance != null) weatherData.hourlyForecast?.firstOrNull()?.precipitationChance else 0
        // The !! operator throws a NullPointerException if the observation lacks tempF or
        // wndSpdMph.
        val t = Temperature(currentObservation.tempF!!.toInt())
        val wind = Wind(
            currentObservation.wndSpdMph!!,
            currentObservation.wndDirCardinal
        )
        val now = Hour(dayOrNight, icon, precipitation!!, t, 0, wind)
        hour.add(now)
        weatherData.hourlyForecast
            ?.filterNotNull()?.forEach {
                // Skips a forecast hour whose "h a" label matches the device's current hour (for
                // example "3 PM"), because the "now" entry already covers it. A null local time
                // never matches, so that entry is kept.
                if (!it.getLocalTime("h a")?.trim { it <= ' ' }.equals(
                        DateTimeUtils.getCurrentTime("h a").trim { it <= ' ' },
                        ignoreCase = true
                    )
                ) hour.add(it)
            }
        // The mean uses only the forecast hours, not the synthetic "now" entry.
        val mean = getMeanTemperature(weatherData.hourlyForecast)
        adapter.update(hour, weatherData, mean)
        updateYAxis(mean)
    }

    private fun updateYAxis(mean: Int) {
        // With a mean of 70 the labels read 85, 70 and 55.
        binding.rangeMax.text = (mean + 15).toString() + ""
        binding.rangeMid.text = mean.toString() + ""
        binding.rangeMin.text = (mean - 15).toString() + ""
    }

    private fun getMeanTemperature(hour: List<Hour>): Int {
        val temperatureMin: Int
        val temperatureMax: Int
        if (settings?.isFahrenheitEnabled == true)
            // Missing values sort behind every real one because of the MAX/MIN sentinels. An empty
            // list gives 0, and the unit follows the current setting.
            temperatureMin = hour.minBy { it.temperature.value ?: Int.MAX_VALUE }?.temperature?.value ?: 0;
        else
            temperatureMin = hour.minBy { it.temperature.toCelsius() ?: Int.MAX_VALUE }?.temperature?.toCelsius() ?: 0;
        if (settings?.isFahrenheitEnabled == true)
            temperatureMax = hour.maxBy { it.temperature.value ?: Int.MIN_VALUE }?.temperature?.value ?: 0;
        else
            temperatureMax = hour.maxBy { it.temperature.toCelsius() ?: Int.MIN_VALUE }?.temperature?.toCelsius() ?: 0;
        // Integer division halves the sum and then snaps it to a multiple of 5: a minimum of 58
        // and a maximum of 77 give 135/2 = 67, then 67/5 = 13, then 65. Negative values truncate
        // toward zero, so -7 becomes -5.
        return temperatureMax.plus(temperatureMin).div(2).div(5).times(5)
    }

    /**For analytics, tracks horizontal swipes of the graph**/
    private class GraphScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Holds only the dx of the most recent scroll callback, not a running total.
         */
        private var scrollDx = 0
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // A purely vertical scroll leaves dx at 0, so no action is tracked. Resetting the
                // field means each settled swipe reports once.
                if (scrollDx != 0) {
                    AnalyticsManager.getInstance()
                        .trackAction("hourly forecast swipe", "forecast landing")
                    scrollDx = 0
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollDx = dx
        }
    }
}
