/*
 * Parcelable value describing a news section by id, type, title and location. The from factories
 * build one from a tab bar item, navigation menu or article.
 */
package com.cylara.news.newnav.section

import android.os.Parcel
import android.os.Parcelable
import com.cylara.news.model.Article
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.TabBarItem

data class NewsSection(val id: String?, val type: Int, val title: String, val location: String) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsSection> = object : Parcelable.Creator<NewsSection> {
            override fun createFromParcel(`in`: Parcel): NewsSection {
                // Fields are read in the same order writeToParcel writes them: id, type, title,
                // location. Title and location are non-null when written, which the !! assertions
                // depend on.
                return NewsSection(`in`.readString(), `in`.readInt(), `in`.readString()!!, `in`.readString()!!)
            }

            override fun newArray(size: Int): Array<NewsSection?> {
                return arrayOfNulls(size)
            }
        }

        fun from(tabbarItem: TabBarItem): NewsSection {
            // Every tab bar item maps to id "TopNews" and type 1. Only title and location come
            // from the tab.
            return NewsSection("TopNews", 1, tabbarItem.title, tabbarItem.location)
        }

        fun from(navigationMenu: NavigationMenu): NewsSection {
            return NewsSection(navigationMenu.navigationID, navigationMenu.type, navigationMenu.title, navigationMenu.location)
        }

        fun from(article: Article): NewsSection {
            return NewsSection(article.contentID, article.type, article.title, article.location)
        }
    }

    override fun describeContents(): Int {
        // Zero means the parcel carries no file descriptors.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(type)
        dest.writeString(title)
        dest.writeString(location)
    }


}
