package com.cylara.news.data.room.model.weather

import android.os.Parcel
import android.os.Parcelable

/**
 * Wind as the weather service reports it: speed and gust in mph, degrees from north. Hourly
 * forecasts carry only speed and cardinal direction.
 */
class Wind(
    val speed: Int?,
    val directionCardinal: String?,
    val gust: Int? = null,
    val degrees: Int? = null
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them, so the two must change together.
     */
    constructor(parcel: Parcel) : this(
        speed = parcel.readValue(Int::class.java.classLoader) as? Int,
        directionCardinal = parcel.readString(),
        gust = parcel.readValue(Int::class.java.classLoader) as? Int,
        degrees = parcel.readValue(Int::class.java.classLoader) as? Int
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null Int, and readValue gives it back as null.
        parcel.writeValue(speed)
        parcel.writeString(directionCardinal)
        parcel.writeValue(gust)
        parcel.writeValue(degrees)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Wind> {
        override fun createFromParcel(parcel: Parcel): Wind {
            return Wind(parcel)
        }

        override fun newArray(size: Int): Array<Wind?> {
            return arrayOfNulls(size)
        }
    }
}
