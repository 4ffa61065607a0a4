package com.cylara.news.alertsinbox

/**
 * Told on the main thread when an inbox fetch has finished.
 */
interface AlertsInboxFetchListener {
    /**
     * isSuccess is false when the fetch failed.
     */
    fun onFetchComplete(isSuccess: Boolean)
}
