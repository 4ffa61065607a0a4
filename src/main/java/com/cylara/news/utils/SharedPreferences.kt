/*
 * Keeps one app-wide wrapper around a private preferences store named by a string resource. The
 * wrapper is created by init and then reached through getInstance. Every write and clear method
 * takes the same lock and commits in the background with apply, so writes from different threads
 * are queued one at a time. Reads go straight to the store without the lock. Articles are stored
 * as Gson JSON strings under keys that start with article_key_, and putArticleCache replaces all
 * such entries while leaving other keys alone.
 */
package com.cylara.news.utils

import android.content.Context
import com.google.gson.Gson
import com.cylara.news.R
import com.cylara.news.model.NavigationMenuModule

@Suppress("Deprecation")
class SharedPreferences private constructor(context: Context) {

    /**
     * Used only as the monitor for the synchronized blocks; every write in this class locks on it,
     * reads never do.
     */
    private val writeLock: Array<Any?> = arrayOfNulls<Any>(1)
    /**
     * Built from the application context, so the store does not hold the Context passed in; the
     * file name comes from the database_name resource.
     */
    val preference = context.applicationContext.getSharedPreferences(
        context.getString(R.string.database_name),
        Context.MODE_PRIVATE
    )

    fun put(key: String?, value: Boolean) {
        synchronized(writeLock) {
            preference.edit().putBoolean(key, value).apply()
        }
    }

    fun put(key: String?, value: Int) {
        synchronized(writeLock) {
            preference.edit().putInt(key, value).apply()
        }
    }

    fun put(key: String?, value: Long) {
        synchronized(writeLock) {
            preference.edit().putLong(key, value).apply()
        }
    }

    fun put(key: String?, value: String?) {
        synchronized(writeLock) {
            preference.edit().putString(key, value).apply()
        }
    }

    fun put(key: Array<String>, value: Array<String>) {
        synchronized(writeLock) {
            val editor = preference.edit()
            // Keys and values are paired by index: value needs at least as many entries as key or
            // indexing throws, extra values are ignored, and all pairs go out in one apply.
            for (index in key.indices) editor.putString(key[index], value[index])
            editor.apply()
        }
    }

    fun put(key: String?, value: Set<String>?) {
        synchronized(writeLock) {
            preference.edit().putStringSet(key, value).apply()
        }
    }

    fun getString(key: String?): String? {
        return getString(key, null)
    }

    fun getString(key: String?, defaultValue: String?): String? {
        return preference.getString(key, defaultValue)
    }

    fun getInt(key: String?, defaultValue: Int): Int {
        return preference.getInt(key, defaultValue)
    }

    fun getLong(key: String?, defaultValue: Long): Long {
        return preference.getLong(key, defaultValue)
    }

    fun getBoolean(key: String?): Boolean {
        return getBoolean(key, false)
    }

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        return preference.getBoolean(key, defaultValue)
    }

    fun getStringSet(key: String?): MutableSet<String>? {
        return preference.getStringSet(key, null)
    }

    fun clear(key: String?) {
        synchronized(writeLock) {
            preference.edit().remove(key).apply()
        }
    }

    operator fun contains(key: String?): Boolean {
        return preference.contains(key)
    }

    fun clearAll() {
        synchronized(writeLock) {
            preference.edit().clear().apply()
        }
    }

    fun getAll(): Map<String, *> {
        return preference.all
    }

    fun putArticleCache(articleCache: Map<String, NavigationMenuModule>?) {
        // A null map returns before locking, so the existing article entries stay in place.
        if (articleCache == null) return
        synchronized(writeLock) {
            val editor = preference.edit()

            // Clear old cache
            preference.all.keys.filter {
                it.startsWith("article_key_")
            }.forEach {
                editor.remove(it)
            }
            editor.apply()

            // Put new cache
            val gson = Gson()
            articleCache.forEach { (id, article) ->
                val articleJson = gson.toJson(article)
                // Each article goes under the prefix plus its map key, e.g. id 42 is stored as
                // article_key_42.
                editor.putString("article_key_" + id, articleJson)
            }
            editor.apply()
        }
    }

    fun clearArticleCache() {
        synchronized(writeLock) {
            val editor = preference.edit()

            // Clear old cache
            preference.all.keys.filter {
                it.startsWith("article_key_")
            }.forEach {
                editor.remove(it)
            }
            editor.apply()
        }
    }

    companion object {
        private var instance: SharedPreferences? = null

        @JvmStatic
        fun init(context: Context) {
            // Only the first call creates the instance; later calls, even with another context,
            // are ignored.
            if (instance == null) instance = SharedPreferences(context)
        }

        @JvmStatic
        fun getInstance(): SharedPreferences {
            // Throws if init has not run yet.
            return instance
                ?: throw RuntimeException("SharedPreferences must be initialized with context prior to use")
        }
    }
}
