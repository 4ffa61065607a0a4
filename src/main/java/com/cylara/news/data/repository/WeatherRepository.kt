package com.cylara.news.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.CurrentObservation
import com.cylara.news.data.room.model.weather.DailyForecastRecord
import com.cylara.news.data.room.model.weather.Day
import com.cylara.news.data.room.model.weather.Hour
import com.cylara.news.data.room.model.weather.HourlyForecastRecord
import com.cylara.news.model.weather.CurrentConditions
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads a weather report (current conditions, daily and hourly forecast, and the place) from the
 * weather service URLs of the manifest, and keeps the selected location's report with its row.
 */
object WeatherRepository {

    /**
     * One client serves every request. Each connect, write or read gives up after 10 s without
     * progress.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .build()
    /**
     * One Gson is shared by the worker threads; Gson instances are thread-safe.
     */
    private val gson = Gson()

    /**
     * Requests the four URLs one after the other on a worker thread. The LiveData gets one value:
     * the City with its weather, or null when any request or its parsing fails.
     */
    fun getWeatherReport(
        currentConditionUrl: String,
        dailyForecastUrl: String,
        hourlyForecastUrl: String,
        cityUrl: String
    ): LiveData<City?> {
        val liveData = MutableLiveData<City?>()
        // A new thread per report, because OkHttp's execute blocks.
        Thread {
            val city = try {
                loadWeatherReport(currentConditionUrl, dailyForecastUrl, hourlyForecastUrl, cityUrl)
            } catch (e: Exception) {
                // Network errors, malformed JSON and missing values all end as a failed report.
                e.printStackTrace()
                null
            }
            // postValue, because setValue may only be called on the main thread.
            liveData.postValue(city)
        }.start()
        return liveData
    }

    /**
     * Keeps a report that belongs to the selected location with the selected location's row; other
     * reports are not stored. With inBackground false the caller must already be off the main
     * thread.
     */
    fun upsertWeather(city: City, inBackground: Boolean) {
        // Reports for locations other than the selected one are dropped.
        if (!city.isSelectedLocation) {
            return
        }
        // Room by default throws on main-thread queries, so this must run off the main thread.
        val store = Runnable {
            NbcRoomDatabase.getInstance().locationDao().updateSelectedLocationWeather(city)
        }
        if (inBackground) {
            Thread(store).start()
        } else {
            store.run()
        }
    }

    private fun loadWeatherReport(
        currentConditionUrl: String,
        dailyForecastUrl: String,
        hourlyForecastUrl: String,
        cityUrl: String
    ): City? {
        // The requests run one after another. The first failure stops the rest, so no partial
        // report is built.
        val currentConditions = get(currentConditionUrl, CurrentConditions::class.java) ?: return null
        val dailyForecast = get(dailyForecastUrl, DailyForecastRecord::class.java) ?: return null
        val hourlyForecast = get(hourlyForecastUrl, HourlyForecastRecord::class.java) ?: return null
        // A place answer without "location" fails the report.
        val place = get(cityUrl, PlaceResponse::class.java)?.location ?: return null

        val city = City()
        // The display name is preferred and the city used when it is absent; both may be null.
        city.name = place.displayName ?: place.city
        city.stateAbbr = place.adminDistrictCode
        city.stateName = place.adminDistrict
        city.countryName = place.country
        city.preferredZipCode = place.postalCode
        city.dma = place.dmaCd
        // Missing coordinates are stored as "0".
        city.latitude = place.latitude?.toString() ?: "0"
        city.longitude = place.longitude?.toString() ?: "0"
        city.currentObservation = CurrentObservation(currentConditions)
        // Hours and days keep the service's order.
        city.hourlyForecast = hourlyForecast.hourlyForecastItems.map { Hour(it) }
        city.dailyForecast = dailyForecast.dailyForecastItems.map { Day(it) }
        return city
    }

    /**
     * Null for an unsuccessful status or an empty body.
     */
    private fun <T> get(url: String, type: Class<T>): T? {
        // An invalid URL throws here, and getWeatherReport catches it.
        val request = Request.Builder().url(url).build()
        // use closes the response on every return and throw.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return null
            }
            // string() reads the whole body. Gson returns null for empty text and throws on JSON
            // that does not fit the type.
            val body = response.body()?.string() ?: return null
            return gson.fromJson(body, type)
        }
    }

    /**
     * The place service's answer for a point: {"location": {...}}.
     */
    private class PlaceResponse(val location: Place?)

    /**
     * All fields are nullable because Gson leaves any field the answer omits as null.
     */
    private class Place(
        val city: String?,
        val displayName: String?,
        val adminDistrict: String?,
        val adminDistrictCode: String?,
        val country: String?,
        val postalCode: String?,
        val dmaCd: String?,
        val latitude: Double?,
        val longitude: Double?
    )
}
