/*
 * Holds one forecast day in a flat form that can be parcelled. The record constructor copies each
 * value out of a DailyForecastRecordItem and its day and night parts, and the Parcel constructor
 * rebuilds a Day from what writeToParcel wrote. City carries its daily forecast as a list of
 * these, written with writeTypedList and read back through this CREATOR. Most fields may be null,
 * and the nullable numbers are parcelled so that null stays distinct from zero.
 */
package com.cylara.news.data.room.model.weather

import android.os.Parcel
import android.os.Parcelable

/**
 * One forecast day, copied out of the daily forecast record so it can be parcelled and stored.
 * The "Night" values come from the night part; the others from the day part, which is empty
 * (null sky text) once that part of today has passed.
 */
class Day() : Parcelable {

    var dayOfWk: String = ""
    var validDateLocal: String = ""
    var sunrise: String? = null
    var sunset: String? = null

    /**
     * Read through getHighTemperature and getLowTemperature. After the record constructor both are
     * objects, though the high may hold a null value.
     */
    private var highTemperature: Temperature? = null
    private var lowTemperature: Temperature? = null

    var skyTextDay: String? = null
    var skyTextNight: String? = null
    var phraseDay: String? = null
    var phraseNight: String? = null
    var iconCodeDay: Int? = null
    var iconCodeNight: Int? = null
    var precipChanceDay: Int? = null
    var precipChanceNight: Int? = null
    var relHumidity: Int? = null
    var relHumidityNight: Int? = null
    var wndSpdMph: Int? = null
    var wndSpdMphNight: Int? = null
    var wndDirCardinal: String? = null
    var wndDirCardinalNight: String? = null
    var uvIdx: Int? = null
    var uvDescr: String? = null

    /**
     * "1" when the UV index is very high or extreme (8 and above), "0" below that, null when
     * there is no UV index.
     */
    var uvWarn: String? = null

    constructor(forecast: DailyForecastRecordItem) : this() {
        val day = forecast.day
        val night = forecast.night
        dayOfWk = forecast.dayOfWeek
        validDateLocal = forecast.validTimeLocal
        sunrise = forecast.sunriseTimeLocal
        sunset = forecast.sunsetTimeLocal
        // temperatureMax may be null, giving a Temperature whose value and toCelsius are both
        // null; temperatureMin is declared non-null.
        highTemperature = Temperature(forecast.temperatureMax)
        lowTemperature = Temperature(forecast.temperatureMin)
        skyTextDay = day.wxPhraseLong
        skyTextNight = night.wxPhraseLong
        phraseDay = day.narrative
        phraseNight = night.narrative
        iconCodeDay = day.iconCode
        iconCodeNight = night.iconCode
        precipChanceDay = day.precipChance
        precipChanceNight = night.precipChance
        relHumidity = day.relativeHumidity
        relHumidityNight = night.relativeHumidity
        wndSpdMph = day.windSpeed
        wndSpdMphNight = night.windSpeed
        wndDirCardinal = day.windDirectionCardinal
        wndDirCardinalNight = night.windDirectionCardinal
        // The UV values of a passed day part are null, so the night part stands in for them.
        uvIdx = day.uvIndex ?: night.uvIndex
        // Chosen apart from the index, so a day part with an index but no description takes the
        // night part's description.
        uvDescr = day.uvDescription ?: night.uvDescription
        uvWarn = uvIdx?.let { if (it >= 8) "1" else "0" }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one must
     * be added to the other at the same place, or every later value is read into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        dayOfWk = parcel.readString().orEmpty()
        validDateLocal = parcel.readString().orEmpty()
        sunrise = parcel.readString()
        sunset = parcel.readString()
        // writeParcelable also records null, so a Day parcelled without temperatures reads back
        // with a null high and low.
        highTemperature = parcel.readParcelable(Temperature::class.java.classLoader)
        lowTemperature = parcel.readParcelable(Temperature::class.java.classLoader)
        skyTextDay = parcel.readString()
        skyTextNight = parcel.readString()
        phraseDay = parcel.readString()
        phraseNight = parcel.readString()
        // The nullable numbers go through writeValue and readValue, which keep null apart from 0.
        // The as? cast turns anything that is not an Int into null.
        iconCodeDay = parcel.readValue(Int::class.java.classLoader) as? Int
        iconCodeNight = parcel.readValue(Int::class.java.classLoader) as? Int
        precipChanceDay = parcel.readValue(Int::class.java.classLoader) as? Int
        precipChanceNight = parcel.readValue(Int::class.java.classLoader) as? Int
        relHumidity = parcel.readValue(Int::class.java.classLoader) as? Int
        relHumidityNight = parcel.readValue(Int::class.java.classLoader) as? Int
        wndSpdMph = parcel.readValue(Int::class.java.classLoader) as? Int
        wndSpdMphNight = parcel.readValue(Int::class.java.classLoader) as? Int
        wndDirCardinal = parcel.readString()
        wndDirCardinalNight = parcel.readString()
        uvIdx = parcel.readValue(Int::class.java.classLoader) as? Int
        uvDescr = parcel.readString()
        uvWarn = parcel.readString()
    }

    fun getHighTemperature(): Temperature? = highTemperature

    fun getLowTemperature(): Temperature? = lowTemperature

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dayOfWk)
        parcel.writeString(validDateLocal)
        parcel.writeString(sunrise)
        parcel.writeString(sunset)
        parcel.writeParcelable(highTemperature, flags)
        parcel.writeParcelable(lowTemperature, flags)
        parcel.writeString(skyTextDay)
        parcel.writeString(skyTextNight)
        parcel.writeString(phraseDay)
        parcel.writeString(phraseNight)
        parcel.writeValue(iconCodeDay)
        parcel.writeValue(iconCodeNight)
        parcel.writeValue(precipChanceDay)
        parcel.writeValue(precipChanceNight)
        parcel.writeValue(relHumidity)
        parcel.writeValue(relHumidityNight)
        parcel.writeValue(wndSpdMph)
        parcel.writeValue(wndSpdMphNight)
        parcel.writeString(wndDirCardinal)
        parcel.writeString(wndDirCardinalNight)
        parcel.writeValue(uvIdx)
        parcel.writeString(uvDescr)
        parcel.writeString(uvWarn)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so it becomes the static CREATOR field Parcelable needs; City's
     * createTypedArrayList calls createFromParcel once for each stored day.
     */
    companion object CREATOR : Parcelable.Creator<Day> {
        override fun createFromParcel(parcel: Parcel): Day {
            return Day(parcel)
        }

        override fun newArray(size: Int): Array<Day?> {
            return arrayOfNulls(size)
        }
    }
}
