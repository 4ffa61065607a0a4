package com.cylara.news.analytics

/**
 * A metric sent as a page view (state); [pageName] is the state name.
 */
interface Viewable {
    /**
     * The name passed to the analytics SDK's trackState.
     */
    val pageName: String
}
