/*
 * Holds the hourly forecast section, with its header text and a graph view that are looked up once
 * when the holder is created. The graph receives all of its data as a whole City through
 * setCurrentWeather, because updateContent does nothing with the position.
 */
package com.cylara.news.weather.forecast.hourly

import android.view.View
import android.widget.TextView
import com.cylara.news.R
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.WeatherHourlyForecastGraphView

class WeatherHourlyForecastViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {

    var hourlyForecastHeader: TextView = itemView.findViewById(R.id.hourly_forecast_text)
    var forecastGraphView: WeatherHourlyForecastGraphView = itemView.findViewById(R.id.forecast)

    fun setCurrentWeather(weatherData: City) {
        forecastGraphView.setWeatherData(weatherData)
    }

    public override fun updateContent(position: Int) {
        // no configuration required for this type
    }
}
