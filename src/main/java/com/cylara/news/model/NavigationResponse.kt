/*
 * Carries the navigation menu list and the tab bar list, which Gson fills from the "items" and
 * "tabbar" keys, and passes them between Android components as a Parcelable. The parcel
 * constructor reads both lists in the same order that writeToParcel writes them. CREATOR rebuilds
 * instances through that constructor.
 */
package com.cylara.news.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class NavigationResponse() : Parcelable {

    @SerializedName("items")
    lateinit var navigationMenu: ArrayList<NavigationMenu>;

    @SerializedName("tabbar")
    lateinit var tabBarItem: ArrayList<TabBarItem>;

    /**
     * Reads must mirror writeToParcel: menus first, then tab bar items. The class loaders let the
     * parcel rebuild each element type.
     */
    constructor(parcel: Parcel) : this() {
        navigationMenu = arrayListOf<NavigationMenu>().apply {
            parcel.readList(
                this,
                NavigationMenu::class.java.getClassLoader()
            )
        }
        tabBarItem = arrayListOf<TabBarItem>().apply {
            parcel.readList(
                this,
                TabBarItem::class.java.getClassLoader()
            )
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(navigationMenu)
        parcel.writeList(tabBarItem)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NavigationResponse> {
        override fun createFromParcel(parcel: Parcel): NavigationResponse {
            return NavigationResponse(parcel)
        }

        override fun newArray(size: Int): Array<NavigationResponse?> {
            return arrayOfNulls(size)
        }
    }
}
