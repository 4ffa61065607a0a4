/*
 * Parcelable holder for a nullable ad URL and ad tracking URL. The Parcel constructor and
 * writeToParcel must keep the same field order, adUrl then adTrackingUrl, or the values swap.
 */
package com.cylara.news.tve.dai

import android.os.Parcel
import android.os.Parcelable

class DaiData(val adUrl: String?, val adTrackingUrl: String?) : Parcelable {
  constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(adUrl)
    parcel.writeString(adTrackingUrl)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<DaiData> {
    override fun createFromParcel(parcel: Parcel): DaiData {
      return DaiData(parcel)
    }

    override fun newArray(size: Int): Array<DaiData?> {
      return arrayOfNulls(size)
    }
  }
}
