package com.cylara.news.analytics

/**
 * A metric sent as an action; [action] is the action name.
 */
interface Actionable {
    /**
     * The name passed to the analytics SDK's trackAction.
     */
    val action: String
}
