/*
 * Keeps one metric's analytics context data in a private map that subclasses fill through
 * protected put, get, remove and putAll.
 */
package com.cylara.news.analytics

/**
 * Handles base level functionality to common to all [AnalyticsMetric] object.
 */
abstract class AnalyticsMetric  {

    private val map = HashMap<String, Any?>()

    /**
     * Returns the live map typed read-only, so values put afterwards still show through.
     */
    val contextData: Map<String, Any?> get() = map

    protected fun put(key: String, value: String?): Any? {
        return map.put(key, value)
    }

    protected operator fun get(key: String): Any? {
        return map[key]
    }

    protected fun remove(key: String): Any? {
        return map.remove(key)
    }

    protected fun putAll(m: Map<String, Any>) {
        map.putAll(m)
    }
}
