package com.cylara.news.data.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.cylara.news.data.room.model.weather.City

/**
 * Stores the place and weather a location was last loaded with as JSON text.
 */
class CityConverter {

    private val gson = Gson()

    /**
     * A null city is stored as a null column, and a null column reads back as a null city.
     */
    @TypeConverter
    fun fromCity(city: City?): String? {
        return city?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun toCity(json: String?): City? {
        return json?.let { gson.fromJson(it, City::class.java) }
    }
}
