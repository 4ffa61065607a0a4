package com.cylara.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cylara.news.utils.ArticleUtils

/**
 * A section of the navigation drawer, with its sub-sections in items. The server sends the
 * section kind as the string "type" (kept in typeName); type is the matching ArticleUtils TYPE_*
 * constant, unless the app set one itself for a menu it built.
 */
class NavigationMenu() : Parcelable {
    var navigationID: String = ""

    @SerializedName("type")
    var typeName: String? = null

    var title: String = ""
    /**
     * Read-only; only Gson fills it.
     */
    val appTitle: String? = null
    var location: String = ""
    var phoneContact: String = ""
    var emailContact: String = ""
    var items: ArrayList<NavigationMenu> = ArrayList()

    /**
     * Null until the app sets a type; from then on type no longer follows typeName. Not transient,
     * so a set type survives parcelling.
     */
    private var typeId: Int? = null

    /**
     * Gson skips transient fields, so expansion resets to false after parcelling.
     */
    @Transient
    private var expanded: Boolean = false

    var type: Int
        get() = typeId ?: ArticleUtils.getType(this)
        set(value) {
            typeId = value
        }

    /**
     * Whether the drawer shows this section's sub-sections; drawer state only, never sent or
     * parcelled.
     */
    val isExpanded: Boolean
        get() = expanded

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    fun hasSubNavigationMenus(): Boolean = items.isNotEmpty()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Sub-sections go into the same JSON string, nested.
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NavigationMenu> {
        override fun createFromParcel(parcel: Parcel): NavigationMenu {
            return Gson().fromJson(parcel.readString(), NavigationMenu::class.java)
        }

        override fun newArray(size: Int): Array<NavigationMenu?> {
            return arrayOfNulls(size)
        }
    }
}
