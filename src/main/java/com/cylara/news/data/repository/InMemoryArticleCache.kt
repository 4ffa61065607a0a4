/*
 * Holds article menu modules in a process-wide map keyed by string, loaded once from stored
 * preferences on first access. Callers then add, read, remove and clear entries, and getAll
 * returns the entries through okhttp's Util.immutableMap.
 */
package com.cylara.news.data.repository

import com.google.gson.Gson
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.utils.SharedPreferences
import okhttp3.internal.Util

object InMemoryArticleCache {
    const val KEY_PUSH_NOTIFICATION = "push_notification_content"
    /**
     * Both keys and values may be null.
     */
    private val cacheMap = HashMap<String?, NavigationMenuModule?>()
    const val KEY_LIVE_CONTEXT = "LiveContext"
    const val KEY_BREAKING_NEWS = "breaking_news"
    const val KEY_REVERSE_CHRON = "ReverseChron"

    init {
        val preferences = SharedPreferences.getInstance()
        // The init block runs once, when the object is first used, so the map is filled from
        // preferences only that one time.
        if (cacheMap.isEmpty()) {
            try {
                val gson = Gson()
                preferences.getAll()
                        .filterKeys { it.startsWith("article_key_") }
                        .forEach {
                            // strip the "article_key_" prefix
                            val key = it.key.substring(12)
                            // Each stored value is read as JSON text, so "article_key_home"
                            // becomes the entry "home".
                            putArticles(key, gson.fromJson(it.value.toString(), NavigationMenuModule::class.java))
                        }
            } catch (e: Exception) {
                // A parse failure wipes the stored article cache, but any entries already put
                // before the failure stay in the map.
                e.printStackTrace()
                preferences.clearArticleCache()
            }

        }
    }

    fun putArticles(key: String?, module: NavigationMenuModule?) {
        cacheMap[key] = module
    }

    fun getArticles(key: String?): NavigationMenuModule? {
        return cacheMap[key]
    }

    fun removeArticles(key: String?): NavigationMenuModule? {
        return cacheMap.remove(key)
    }

    fun clear() {
        cacheMap.clear()
    }

    fun getAll(): Map<String, NavigationMenuModule> = Util.immutableMap<String, NavigationMenuModule>(cacheMap)
}
