package com.cylara.news.newnav.section

/**
 * Content that goes stale: it is refreshed when the screen shows again after being hidden for
 * longer than the manifest's refresh time.
 */
interface Refreshable {

    /** Reloads the content. */
    fun refresh()

    /** True once the content is older than the refresh time. */
    fun isExpired(): Boolean

    /** True if the content may refresh while it is not visible to the user. */
    fun isRefreshableWhenInvisible(): Boolean

    /**
     * Told about each refresh, e.g. so the host screen refreshes its own parts too.
     */
    interface Listener {
        /**
         * Called after a refresh; HomeActivity refreshes its breaking-news bar from it.
         */
        fun onRefresh()
    }
}
