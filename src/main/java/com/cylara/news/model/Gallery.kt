/*
 * A photo gallery's id, title, share link and pages; it goes through a Parcel as one Gson JSON
 * string, so the whole object, items included, travels in a single writeString.
 */
package com.cylara.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A photo gallery, also used for the weather maps.
 */
class Gallery() : Parcelable {
    var contentID: String = ""
    var typeName: String? = null
    var title: String = ""
    var shareURL: String = ""
    /**
     * Elements are nullable, so code reading items must allow null entries.
     */
    var items: ArrayList<GalleryItem?> = ArrayList()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Gallery> {
        override fun createFromParcel(parcel: Parcel): Gallery {
            return Gson().fromJson(parcel.readString(), Gallery::class.java)
        }

        override fun newArray(size: Int): Array<Gallery?> {
            return arrayOfNulls(size)
        }
    }
}
