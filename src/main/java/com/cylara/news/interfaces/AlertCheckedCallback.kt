package com.cylara.news.interfaces

/**
 * The caller applies the toggle only when the implementation returns true.
 */
interface AlertCheckedCallback {
    /**
     * Called when an alert item is tapped; returns false when the toggle must not take effect
     * (notifications are off).
     */
    fun onAlertItemClicked(): Boolean
}
