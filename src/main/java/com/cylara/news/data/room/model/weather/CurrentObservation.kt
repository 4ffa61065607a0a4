/*
 * Holds one set of current weather conditions for display. An instance is built from a
 * CurrentConditions response or restored from a Parcel. Temperatures and wind live in lateinit
 * fields, so an instance made with the no-argument constructor must have them set before the
 * tempF, feelsLike or wind getters are read. Otherwise those getters throw. The getters turn the
 * stored values into display strings, for example Celsius text or a shortened weather phrase.
 */
package com.cylara.news.data.room.model.weather

import android.os.Parcel
import android.os.Parcelable
import com.cylara.news.model.weather.CurrentConditions

class CurrentObservation() : Parcelable {
    
    var dayOrNight: DayOrNight = DayOrNight.UNKNOWN
    var iconCode: String = ""
    var sky: String = ""
    var weather: String = ""
    var threeHrPrecip: Double? = null
    var visibility: Double? = null
    var relHumidity: Int = 0

    /**
     * Reading any of these before one of the secondary constructors assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feelsLikeTemperature: Temperature
    private lateinit var temperature: Temperature
    private lateinit var wind: Wind

    var sunriseTimeLocal: String? = null
    var sunsetTimeLocal: String? = null
    
    /**
     * Fields must be read in exactly the order writeToParcel writes them. `!!` throws if a nested
     * parcelable came back null.
     */
    constructor(parcel: Parcel) : this() {
        // writeValue/readValue keeps null, so a missing value stays null after the round trip.
        threeHrPrecip = parcel.readValue(Double::class.java.classLoader) as? Double
        visibility = parcel.readValue(Double::class.java.classLoader) as? Double
        relHumidity = parcel.readInt()
        // A null string read back becomes "".
        iconCode = parcel.readString().orEmpty()
        sky = parcel.readString().orEmpty()
        weather = parcel.readString().orEmpty()
        feelsLikeTemperature = parcel.readParcelable<Temperature>(Temperature::class.java.classLoader)!!
        temperature = parcel.readParcelable<Temperature>(Temperature::class.java.classLoader)!!
        wind = parcel.readParcelable<Wind>(Wind::class.java.classLoader)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(threeHrPrecip)
        parcel.writeValue(visibility)
        parcel.writeInt(relHumidity)
        parcel.writeString(iconCode)
        parcel.writeString(sky)
        parcel.writeString(weather)
        parcel.writeParcelable(feelsLikeTemperature, flags)
        parcel.writeParcelable(temperature, flags)
        parcel.writeParcelable(wind, flags)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when it unparcels the object.
     */
    companion object CREATOR : Parcelable.Creator<CurrentObservation> {
        override fun createFromParcel(parcel: Parcel): CurrentObservation {
            return CurrentObservation(parcel)
        }

        override fun newArray(size: Int): Array<CurrentObservation?> {
            return arrayOfNulls(size)
        }
    }


    constructor(observation: CurrentConditions) : this() {
        dayOrNight = DayOrNight.from(observation.dayOrNight)
        feelsLikeTemperature = Temperature(observation.temperatureFeelsLike)
        // dayOrNight is assigned first because the icon mapping depends on it.
        iconCode = WeatherIconMapper.getLegacyIconCode(observation.iconCode, dayOrNight)
        relHumidity = observation.relativeHumidity
        // sky and weather get the same phrase here.
        sky = observation.wxPhraseLong
        temperature = Temperature(observation.temperature)
        threeHrPrecip = observation.precip24Hour
        visibility = observation.visibility
        weather = observation.wxPhraseLong
        sunriseTimeLocal = observation.sunriseTimeLocal
        sunsetTimeLocal = observation.sunsetTimeLocal
        wind = Wind(observation.windSpeed, observation.windDirectionCardinal, observation.windGust, observation.windDirection)
    }

    val tempF
        get() = temperature.value.toString()

    val tempC
        get() = temperature.toCelsius().toString()

    val wndSpdMph
        get() = wind.speed

    val wndDirCardinal
        get() = wind.directionCardinal

    val feelsLikeF
        get() = feelsLikeTemperature.value.toString()

    val feelsLikeC
        get() = feelsLikeTemperature.toCelsius().toString()

    val isNight
        get() = dayOrNight == DayOrNight.NIGHT

    /**
     * Falls back to sky when weather is empty.
     */
    val weatherText: String
        get() = if (weather.isNotEmpty()) weather else sky

    val weatherTextForDisplay: String
        get() = weatherText.run {
                // For example, "thunderstorm" in any letter case becomes "T-Storms". Any other
                // text is returned unchanged.
                if (equals("Thunderstorm", ignoreCase = true)) "T-Storms" else this
        }
}
