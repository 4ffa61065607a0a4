package com.cylara.news.weather.forecast

import android.content.Context
import androidx.annotation.DrawableRes
import com.cylara.news.R

/**
 * Picks the background picture of the weather overview from the condition phrase of the
 * observation or forecast (English or Spanish, as the weather service words it) and from day or
 * night. Phrases that match no condition, and a missing phrase, get the clear sky.
 */
object WeatherBgUtils {

    /**
     * Every value has a day and a night picture in both sizes; CLEAR is also the fallback.
     */
    private enum class Sky {
        CLEAR, CLOUDY, FOG, RAIN, SNOW, STORM
    }

    /**
     * Checked in this order, so "Rain and Snow" is snow and "Thunderstorms and Rain" a storm.
     */
    private val SKY_KEYWORDS = linkedMapOf(
        Sky.STORM to listOf("thunder", "t-storm", "tstorm", "lightning", "tormenta"),
        Sky.SNOW to listOf("snow", "flurr", "sleet", "ice", "freezing", "wintry", "blizzard", "hail",
            "nieve", "aguanieve", "hielo", "granizo", "helad"),
        Sky.RAIN to listOf("rain", "shower", "drizzle", "sprinkle", "lluvia", "llovizna", "chubasco", "aguacero"),
        Sky.FOG to listOf("fog", "haze", "mist", "smoke", "dust", "niebla", "neblina", "bruma", "humo", "polvo"),
        Sky.CLOUDY to listOf("cloud", "overcast", "nublado", "nubes", "nubosidad")
    )

    /**
     * The background for tablets and for the daily forecast detail.
     */
    @DrawableRes
    @JvmStatic
    fun getWeatherBackgroundDrawable(context: Context, weatherText: String?, isNight: Boolean): Int {
        // Exhaustive over Sky, so a new Sky value needs its drawables added here and in
        // getWeatherBackgroundHandheld.
        return when (getSky(context, weatherText)) {
            Sky.CLEAR -> if (isNight) R.drawable.weather_bg_clear_night else R.drawable.weather_bg_clear_day
            Sky.CLOUDY -> if (isNight) R.drawable.weather_bg_cloudy_night else R.drawable.weather_bg_cloudy_day
            Sky.FOG -> if (isNight) R.drawable.weather_bg_fog_night else R.drawable.weather_bg_fog_day
            Sky.RAIN -> if (isNight) R.drawable.weather_bg_rain_night else R.drawable.weather_bg_rain_day
            Sky.SNOW -> if (isNight) R.drawable.weather_bg_snow_night else R.drawable.weather_bg_snow_day
            Sky.STORM -> if (isNight) R.drawable.weather_bg_storm_night else R.drawable.weather_bg_storm_day
        }
    }

    /**
     * The background of the phone overview, cut for the narrower current conditions card.
     */
    @DrawableRes
    @JvmStatic
    fun getWeatherBackgroundHandheld(context: Context, weatherText: String?, isNight: Boolean): Int {
        return when (getSky(context, weatherText)) {
            Sky.CLEAR -> if (isNight) R.drawable.weather_bg_handheld_clear_night else R.drawable.weather_bg_handheld_clear_day
            Sky.CLOUDY -> if (isNight) R.drawable.weather_bg_handheld_cloudy_night else R.drawable.weather_bg_handheld_cloudy_day
            Sky.FOG -> if (isNight) R.drawable.weather_bg_handheld_fog_night else R.drawable.weather_bg_handheld_fog_day
            Sky.RAIN -> if (isNight) R.drawable.weather_bg_handheld_rain_night else R.drawable.weather_bg_handheld_rain_day
            Sky.SNOW -> if (isNight) R.drawable.weather_bg_handheld_snow_night else R.drawable.weather_bg_handheld_snow_day
            Sky.STORM -> if (isNight) R.drawable.weather_bg_handheld_storm_night else R.drawable.weather_bg_handheld_storm_day
        }
    }

    private fun getSky(context: Context, weatherText: String?): Sky {
        // Null, empty and whitespace-only phrases.
        if (weatherText.isNullOrBlank()) {
            return Sky.CLEAR
        }
        // Lowercased with the device's first locale so the phrase's case does not matter; every
        // keyword is already lowercase.
        val phrase = weatherText.lowercase(context.resources.configuration.locales[0])
        // The first sky in SKY_KEYWORDS order with a matching keyword wins. Keywords match as
        // substrings, so "flurr" covers "Flurries" and "helad" covers "Heladas".
        for ((sky, keywords) in SKY_KEYWORDS) {
            if (keywords.any { phrase.contains(it) }) {
                return sky
            }
        }
        // No keyword of any sky appears in the phrase.
        return Sky.CLEAR
    }
}
