/*
 * Binds one city's daily forecast into a nested list: the item view itself is the RecyclerView
 * that shows the days. Its adapter, animator, linear layout and the click listener passed in are
 * wired once in init. setCurrentWeather only stores the city, and updateContent later pushes that
 * city's forecast into the adapter, so the city must be set before updateContent for anything to
 * show.
 */
package com.cylara.news.weather.forecast.daily

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.data.room.model.weather.City
import com.cylara.news.view.NbcRecyclerView

class DailyForecastViewHolder(
        itemView: View,
        onItemClickListener: NbcRecyclerView.Adapter.OnItemClickListener
) : NbcRecyclerView.ViewHolder(itemView) {
    private val adapter: DayForecastAdapter = DayForecastAdapter()
    private var currentCityWeather: City? = null

    init {
        // The cast throws ClassCastException if the inflated item view is not a RecyclerView.
        val dailyForecast = itemView as RecyclerView
        dailyForecast.adapter = adapter
        dailyForecast.itemAnimator = DayForecastItemAnimator()
        dailyForecast.layoutManager = LinearLayoutManager(itemView.getContext())
        adapter.setOnItemClickListener(onItemClickListener)
    }

    override fun updateContent(position: Int) {
        super.updateContent(position)
        // With no city set, the adapter keeps whatever it showed before; a city whose
        // dailyForecast is null throws NullPointerException through `!!`.
        currentCityWeather?.let { adapter.setData(it.dailyForecast!!) }
    }

    fun setCurrentWeather(currentWeather: City) {
        currentCityWeather = currentWeather
    }
}
