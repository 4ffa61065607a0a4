/*
 * Feeds a list of Hour records to graph item views, where each item draws its hour together with
 * the neighbouring hours' values so that adjacent segments line up. update stores the list and,
 * only when the city has daily forecast entries, sets a shared vertical range of mean ±15. Each
 * bind hands the list to the holder and then calls updateContent. Precipitation percentages are
 * scaled into the same range as temperatures.
 */
package com.cylara.news.weather.forecast.hourly

import android.content.Context
import android.view.ViewGroup
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.Hour
import com.cylara.news.settings.AppSettings
import com.cylara.news.view.ForecastGraphItemView
import com.cylara.news.view.NbcRecyclerView
import android.view.View
import kotlin.math.roundToInt

class WeatherHourlyForecastAdapter(context: Context) :
    NbcRecyclerView.Adapter<WeatherHourlyForecastAdapter.WeatherHourlyForecastViewHolder>() {

    private val settings = AppSettings(context)
    private var hourlyForecast: List<Hour>? = null
    private var minimumGraphValue = 0
    private var maximumGraphValue = 0

    fun update(hourlyForecast: List<Hour>, weatherData: City, mean: Int) {
        this.hourlyForecast = hourlyForecast
        // With a null or empty daily forecast the range keeps its previous values, which are 0 and
        // 0 before any such update; for example a mean of 70 gives a range of 55 to 85.
        if ((weatherData.dailyForecast?.size ?: 0) > 0) {
            minimumGraphValue = mean - 15
            maximumGraphValue = mean + 15
        }
        notifyDataSetChanged()
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int) =
        WeatherHourlyForecastViewHolder(ForecastGraphItemView(parent.context))

    override fun onBindHolder(holder: WeatherHourlyForecastViewHolder, position: Int) {
        holder.apply {
            // The holder's list is lateinit, so it must be set before updateContent indexes into
            // it.
            setHourlyForecast(hourlyForecast!!)
            updateContent(position)
        }
    }

    override fun getItemCount(): Int = hourlyForecast?.size ?: 0

    inner class WeatherHourlyForecastViewHolder(view: View) :
        NbcRecyclerView.ViewHolder(view) {

        private lateinit var hourly: List<Hour>
        private var forecastGraphView: ForecastGraphItemView = view as ForecastGraphItemView

        fun setHourlyForecast(hourly: List<Hour>) {
            this.hourly = hourly
        }

        public override fun updateContent(position: Int) {
            // The range is applied first, then the temperature and precipitation triples and the
            // hour, and build() runs last on the chain.
            forecastGraphView.setMinMaxGraph(minimumGraphValue, maximumGraphValue).apply {
                setTemperature(
                    getTemperature(State.PREVIOUS, position),
                    getTemperature(State.CURRENT, position),
                    getTemperature(State.NEXT, position)
                )
                setPrecipitation(
                    getPrecipitation(State.PREVIOUS, position),
                    getPrecipitation(State.CURRENT, position),
                    getPrecipitation(State.NEXT, position)
                )
            }
                .setHour(hourly[position])
                .build()
        }

        /**
         * At position 0 the previous temperature is a fixed 0, at the last position the next
         * temperature repeats the current one, and a null temperature becomes 0; for example in a
         * 3-item list position 2 uses hourly[2] as its next value.
         */
        private fun getTemperature(state: State, position: Int) = when(state) {
            State.PREVIOUS -> when(position) {
                0 -> 0
                else -> getTemperature(hourly[position - 1])
            }

            State.CURRENT -> getTemperature(hourly[position])
            State.NEXT -> when {
                position + 1 < hourly.size -> getTemperature(hourly[position + 1])
                else -> getTemperature(hourly[position])
            }
        } ?: 0

        /**
         * Follows the same neighbour rules as getTemperature, but every value, including the
         * position-0 previous value, is first scaled into the graph range.
         */
        private fun getPrecipitation(state: State, position: Int): Int {
           return when(state) {
                State.PREVIOUS -> when (position) {
                    0 -> 0
                    else -> roundOffPrecipitation(hourly[position - 1].precipitationChance)
                }

                State.CURRENT -> roundOffPrecipitation(hourly[position].precipitationChance)
                State.NEXT -> when {
                    position + 1 < hourly.size -> roundOffPrecipitation(hourly[position + 1].precipitationChance)
                    else -> roundOffPrecipitation(hourly[position].precipitationChance)
                }
            }
        }

        /**
         * Returns the stored Fahrenheit value or the Celsius conversion according to the setting;
         * either may be null.
         */
        private fun getTemperature(hour: Hour): Int? {
            val temp = when {
                settings.isFahrenheitEnabled -> hour.temperature.value
                else -> hour.temperature.toCelsius()
            }
            return temp
        }

        // Maps a precipitation percentage onto the graph range, keeping it above the minimum
        private fun roundOffPrecipitation(precipitation: Int) =
            ((maximumGraphValue - minimumGraphValue) * (precipitation.toFloat() / 100f) + minimumGraphValue).roundToInt()
                .let { value -> if (value == minimumGraphValue) value.plus(1) else value }
    }

    /**
     * Selects which hour relative to the bound position a value is read from.
     */
    enum class State {
        PREVIOUS, CURRENT, NEXT
    }
}
