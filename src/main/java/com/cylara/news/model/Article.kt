package com.cylara.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.cylara.news.utils.ArticleUtils

/**
 * One content item of a module: an article, video, gallery, link and so on. The server sends its
 * kind as the string typeName; type is the matching ArticleUtils TYPE_* constant.
 */
class Article() : Parcelable {
    var contentID: String = ""
    var typeName: String? = null
    var title: String = ""
    var headline: String = ""
    var headlineTag: String = ""
    var summary: String = ""
    var byline: String = ""
    var credit: String = ""
    var caption: String = ""
    var shareURL: String = ""
    var thumbnailImageURL: String = ""
    var leadImageURL: String = ""
    var fullSizeImageURL: String = ""
    var contentBody: String = ""
    var displayTimestamp: String = ""
    var displayDate: String = ""
    var updatedMessage: String = ""
    var sponsored: Boolean = false
    var sponsorName: String = ""
    var dartPixel: String = ""
    var extId: String = ""
    var sectionName: String = ""
    var location: String = ""
    var locationPath: String = ""
    var nationalLinkTitle: String = ""
    var contentDomain: String = ""
    var sensitiveCategory: String = ""
    var noPreRoll: Boolean = false
    var commentOff: Boolean = false
    var gameInProgress: Boolean = false
    var isCopaAmerica: Boolean = false
    var bio: Bio = Bio()
    var moduleTitle: String? = null

    /**
     * Read-only so callers can null-check it and use it without !!; Gson still fills it.
     */
    val leadMedia: LeadMedia? = null

    /**
     * Set by the app once the sponsor's dart pixel has been requested, so it fires only once.
     */
    var isDartPixelFire: Boolean = false

    /**
     * Id of the module the article was listed in; -2 means it was not listed in a module of its
     * own and is matched by contentID instead.
     */
    var itemModuleId: Int = -1

    /**
     * Worked out on every read from typeName and leadMedia; never stored.
     */
    val type: Int
        get() = ArticleUtils.getTypeFromString(typeName, leadMedia)

    /**
     * The placeholder ItemModule.getArticle gives for a missing position has no content id.
     */
    val isEmpty: Boolean
        get() = contentID.isEmpty()

    /**
     * Each link is null when the server omits it.
     */
    class Bio {
        var authorURL: String? = null
        var facebookURL: String? = null
        var twitterURL: String? = null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The whole object travels as one JSON string, so every field, isDartPixelFire and
        // itemModuleId included, survives the parcel.
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Article> {
        override fun createFromParcel(parcel: Parcel): Article {
            // Article has a no-argument constructor, so Gson starts from its defaults; fields
            // absent from the JSON keep them.
            return Gson().fromJson(parcel.readString(), Article::class.java)
        }

        override fun newArray(size: Int): Array<Article?> {
            return arrayOfNulls(size)
        }
    }
}
