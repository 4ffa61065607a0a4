/*
 * Click-event metric whose constructor stores a name and module under fixed context-data keys,
 * with the name also serving as the action.
 */
package com.cylara.news.analytics.actions

import com.cylara.news.analytics.Actionable
import com.cylara.news.analytics.AnalyticsMetric

/**
 * Generic click event tracking.
 */
open class Action(name: String, module: String) : AnalyticsMetric(), Actionable {

    /**
     * Reads the name that the init block always stores, so the cast to String holds.
     */
    override val action: String get() = get(NAME) as String

    companion object {
        private const val NAME = "nbcuots.actionname"
        private const val MODULE = "nbcuots.actionmodule"
        private const val APP_ID = "nbcuots.appId"
    }

    /**
     * Runs after the AnalyticsMetric constructor has created the map, so put has somewhere to
     * write.
     */
    init {
        setName(name)
        setModule(module)
}

    private fun setName(name: String) {
        put(NAME, name)
    }

    private fun setModule(module: String) {
        put(MODULE, module)
    }

    /**
     * A second call overwrites the previous app id under the same key.
     */
    fun setAppId(appId: String) {
        put(APP_ID, appId)
    }

}
