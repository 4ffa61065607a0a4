/*
 * Action that also carries an internal search keyword under its own context-data key.
 */
package com.cylara.news.analytics.actions

class SearchAction(name: String, module: String) : Action(name, module) {

    companion object {
        private const val INTERNAL_SEARCH = "nbcuots.intsearch"
    }

    fun setSearchKeyword(keyword: String) {
        put(INTERNAL_SEARCH, keyword)
    }
}
