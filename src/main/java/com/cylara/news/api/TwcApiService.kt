package com.cylara.news.api

import com.cylara.news.data.room.model.weather.LocationSuggestionWrapper
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * The weather service.
 */
interface TwcApiService {

    /**
     * Places matching a typed query, for the location search.
     */
    @GET
    fun getWeatherSearchResults(@Url url: String): Call<LocationSuggestionWrapper?>
}
