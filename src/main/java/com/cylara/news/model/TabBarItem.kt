package com.cylara.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cylara.news.R
import com.cylara.news.utils.ArticleUtils

/**
 * One tab of the home screen's bottom bar. The server sends the tab kind as the string "type";
 * type is the matching ArticleUtils TYPE_* constant and id the bottom menu item id of the tab.
 */
class TabBarItem() : Parcelable {
    @SerializedName("type")
    var typeName: String? = null

    var title: String = ""
    var location: String = ""

    /**
     * Gson skips transient fields, so a slot id set on the tab is lost when parcelled and id falls
     * back to the type's id.
     */
    @Transient
    private var menuItemId: Int = 0

    val type: Int
        get() = when {
            // The bottom-bar tab names are checked first, ignoring case; any other name goes
            // through the general type lookup.
            ArticleUtils.NEWS.equals(typeName, true) -> ArticleUtils.TYPE_HOME
            ArticleUtils.WEATHER_FORECAST.equals(typeName, true) -> ArticleUtils.TYPE_WEATHER_FORECAST
            ArticleUtils.LIVE_TV.equals(typeName, true) -> ArticleUtils.TYPE_LIVE_TV
            ArticleUtils.NEWS_ALERTS.equals(typeName, true) -> ArticleUtils.TYPE_ALERT_INBOX
            ArticleUtils.SETTINGS.equals(typeName, true) -> ArticleUtils.TYPE_SETTINGS
            else -> ArticleUtils.getTypeFromString(typeName)
        }

    /**
     * The bottom menu item id for the tab's type, unless one was set for the slot it is shown in.
     */
    var id: Int
        get() = if (menuItemId != 0) menuItemId else when (type) {
            // A type with no bottom-bar item gives 0, the same value that means no slot id was
            // set.
            ArticleUtils.TYPE_HOME -> R.id.home_type_news
            ArticleUtils.TYPE_WEATHER_FORECAST -> R.id.home_type_weather
            ArticleUtils.TYPE_LIVE_TV -> R.id.home_type_tve
            ArticleUtils.TYPE_ALERT_INBOX -> R.id.home_type_alert_inbox
            ArticleUtils.TYPE_SETTINGS -> R.id.home_type_settings
            else -> 0
        }
        set(value) {
            // Setting 0 clears the slot id and brings back the type's id.
            menuItemId = value
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TabBarItem> {
        override fun createFromParcel(parcel: Parcel): TabBarItem {
            // menuItemId starts at 0 after unparcelling.
            return Gson().fromJson(parcel.readString(), TabBarItem::class.java)
        }

        override fun newArray(size: Int): Array<TabBarItem?> {
            return arrayOfNulls(size)
        }
    }
}
