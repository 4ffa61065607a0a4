package com.cylara.news.data.room.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A news-alert topic: a push channel tag the user can subscribe to.
 * @property name = the channel tag sent to the push service
 * @property isUserPreferenceEnable = the user's last choice for the topic
 * @property isForThisRelease = offered by this version of the app
 */
@Entity(tableName = "tag")
class Tag(
    @PrimaryKey var id: String,
    var name: String,
    var displayName: String?,
    var description: String?,
    var isUserPreferenceEnable: Boolean = false,
    var isForThisRelease: Boolean = true
) {

    /**
     * Tags are the same topic when their ids match, whatever the stored preference, so a tag read
     * from the database finds its entry in the tag list of the app.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tag) return false
        // Only the id is compared, so name, display text and both flags may differ between equal
        // tags.
        return id == other.id
    }

    /**
     * Hashes the same field equals compares, so equal tags land in the same set or map slot.
     */
    override fun hashCode(): Int = id.hashCode()
}
