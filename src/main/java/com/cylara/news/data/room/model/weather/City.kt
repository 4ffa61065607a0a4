package com.cylara.news.data.room.model.weather

import android.os.Parcel
import android.os.Parcelable

/**
 * A place and, once a weather report was loaded for it, its weather: the current observation, the
 * hourly forecast and the forecast days. Place search results carry only the place fields.
 * Coordinates are kept as strings, as the stored locations keep them.
 */
class City() : Parcelable {

    var name: String? = null
    var stateAbbr: String? = null
    var stateName: String? = null
    var countryName: String? = null
    var preferredZipCode: String? = null
    var latitude: String = "0"
    var longitude: String = "0"
    var dma: String? = null
    var isSelectedLocation: Boolean = false

    /**
     * Set only on a weather report; reading it on a place search result throws.
     */
    lateinit var currentObservation: CurrentObservation
    var hourlyForecast: List<Hour> = ArrayList()
    var dailyForecast: List<Day>? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be made
     * to the other.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        stateAbbr = parcel.readString()
        stateName = parcel.readString()
        countryName = parcel.readString()
        preferredZipCode = parcel.readString()
        // A null coordinate reads back as the "0" default.
        latitude = parcel.readString() ?: "0"
        longitude = parcel.readString() ?: "0"
        dma = parcel.readString()
        isSelectedLocation = parcel.readInt() == 1
        // A null observation leaves currentObservation unset, as on a place search result.
        parcel.readParcelable<CurrentObservation>(CurrentObservation::class.java.classLoader)?.let {
            currentObservation = it
        }
        val hours = ArrayList<Hour>()
        // The hour count comes first, then each hour's fields in write order; a null temperature
        // or wind throws here.
        repeat(parcel.readInt()) {
            hours.add(
                Hour(
                    dayOrNight = DayOrNight.from(parcel.readString().orEmpty()),
                    iconCode = parcel.readInt(),
                    precipitationChance = parcel.readInt(),
                    temperature = parcel.readParcelable(Temperature::class.java.classLoader)!!,
                    validTimeUtc = parcel.readLong(),
                    wind = parcel.readParcelable(Wind::class.java.classLoader)!!
                )
            )
        }
        hourlyForecast = hours
        // The 0/1 flag keeps a null daily list apart from an empty one across the round trip.
        dailyForecast = if (parcel.readInt() == 1) parcel.createTypedArrayList(Day.CREATOR) else null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(stateAbbr)
        parcel.writeString(stateName)
        parcel.writeString(countryName)
        parcel.writeString(preferredZipCode)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeString(dma)
        parcel.writeInt(if (isSelectedLocation) 1 else 0)
        // Writes null when no observation was set, so parcelling a place search result does not
        // throw.
        parcel.writeParcelable(if (::currentObservation.isInitialized) currentObservation else null, flags)
        // Hour is not Parcelable, so each hour is written field by field.
        parcel.writeInt(hourlyForecast.size)
        for (hour in hourlyForecast) {
            parcel.writeString(hour.dayOrNight.value)
            parcel.writeInt(hour.iconCode)
            parcel.writeInt(hour.precipitationChance)
            parcel.writeParcelable(hour.temperature, flags)
            parcel.writeLong(hour.validTimeUtc)
            parcel.writeParcelable(hour.wind, flags)
        }
        val days = dailyForecast
        parcel.writeInt(if (days != null) 1 else 0)
        if (days != null) {
            parcel.writeTypedList(days)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<City> {
        override fun createFromParcel(parcel: Parcel): City {
            return City(parcel)
        }

        override fun newArray(size: Int): Array<City?> {
            return arrayOfNulls(size)
        }
    }
}
