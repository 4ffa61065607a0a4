/*
 * Reads and writes the news-alert topics in the tag table. The list queries return LiveData that
 * Room refreshes when the table changes, and the writes replace or remove rows by their id.
 */
package com.cylara.news.data.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cylara.news.data.room.model.Tag

@Dao
interface TagDao {

    @get:Query("SELECT * FROM tag")
    val all: LiveData<List<Tag>>

    @get:Query("SELECT * FROM tag WHERE isUserPreferenceEnable = 1")
    val enabled: LiveData<List<Tag>>

    @get:Query("SELECT * FROM tag WHERE isUserPreferenceEnable = 0")
    val disabled: LiveData<List<Tag>>

    /**
     * Ids are text, so the cast makes "2" sort before "10"; plain text order would put "10" first.
     */
    @get:Query("SELECT * FROM tag WHERE isForThisRelease = 1 ORDER BY CAST(id AS INTEGER)")
    val tagForThisRelease: LiveData<List<Tag>>

    /**
     * A tag whose id is already stored overwrites that whole row, stored preference included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(tag: Tag)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(tags: List<Tag>)

    @Delete
    fun delete(vararg tags: Tag)

    @Query("SELECT * FROM tag WHERE id = :id")
    fun findById(id: String): LiveData<Tag>

    @Query("SELECT * FROM tag WHERE name = :name LIMIT 1")
    fun findByName(name: String): LiveData<Tag>
}
