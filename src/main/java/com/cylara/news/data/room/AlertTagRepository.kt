/*
 * Reads tags through Room LiveData queries from TagDao and writes them on separate background
 * threads. Writes give no completion signal, so callers learn of a change only through the
 * LiveData queries.
 */
package com.cylara.news.data.room

import androidx.lifecycle.LiveData
import com.cylara.news.data.room.dao.TagDao
import com.cylara.news.data.room.model.Tag

class AlertTagRepository() {

    /**
     * The DAO comes from the shared database instance when the repository is built.
     */
    private val tagDao: TagDao = NbcRoomDatabase.getInstance().tagDao()

    fun getAllTags(): LiveData<List<Tag>> {
        return tagDao.all
    }

    fun getEnabledTags(): LiveData<List<Tag>> {
        return tagDao.enabled
    }

    fun getDisabledTags(): LiveData<List<Tag>> {
        return tagDao.disabled
    }

    val tagForThisRelease: LiveData<List<Tag>>
        get() {
            return tagDao.tagForThisRelease
        }

    fun saveTag(tag: Tag) {
        // Each write starts its own thread, so two writes in a row may run in either order.
        Thread { tagDao.insert(tag) }.start()
    }

    fun saveTags(tags: List<Tag>) {
        Thread { tagDao.insert(tags) }.start()
    }

    fun deleteTags(tags: List<Tag>) {
        // The list is spread into the vararg overload, so deletes from both overloads take the
        // same path.
        deleteTags(*tags.toTypedArray())
    }

    fun deleteTags(vararg tags: Tag) {
        Thread { tagDao.delete(*tags) }.start()
    }

    fun findTagById(id: String): LiveData<Tag> {
        return tagDao.findById(id)
    }

    fun findTagByName(name: String): LiveData<Tag> {
        return tagDao.findByName(name)
    }

}
