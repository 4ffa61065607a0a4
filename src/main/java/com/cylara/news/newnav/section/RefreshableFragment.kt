/*
 * Base fragment that refreshes its content when it comes back after being away longer than a
 * timeout. stopTime records, in epoch milliseconds, when the fragment was hidden or its state
 * saved. Zero means nothing is pending. On resume, or when it becomes visible again, an expired
 * stop time triggers refresh(), notifies the hosting Context if it is a Refreshable.Listener, and
 * clears stopTime.
 */
package com.cylara.news.newnav.section

import android.content.Context
import android.os.Bundle
import com.cylara.news.newnav.TrackableFragment
import com.cylara.news.utils.ManifestUtils
import java.util.concurrent.TimeUnit

abstract class RefreshableFragment : TrackableFragment(), Refreshable {

    private var listener: Refreshable.Listener? = null
    private var stopTime = 0L

    companion object {
        private const val SAVED_STATE_STOP_TIME = "STOP_TIME"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Refreshable.Listener) {
            listener = context
        }
    }

    override fun isRefreshableWhenInvisible(): Boolean {
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An earlier recorded stop time is kept. The current time is stamped only when none is
        // recorded.
        if (0L == stopTime) {
            stopTime = now()
        }
        outState.putLong(SAVED_STATE_STOP_TIME, stopTime)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // With no saved bundle, stopTime resets to 0, so no refresh happens. A bundle without the
        // key keeps the current value.
        stopTime = savedInstanceState?.getLong(SAVED_STATE_STOP_TIME, stopTime) ?: 0L
    }

    override fun onResume() {
        super.onResume()
        refreshIfExpired()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hints that arrive before the fragment is added are ignored.
        if (isAdded) {
            if (isVisibleToUser) {
                refreshIfExpired()
            } else {
                stopTime = now()
            }
        }
    }

    // Falls back to 360 seconds when no manifest is loaded
    private val refreshTimeoutInSeconds:Int
        get() = ManifestUtils.getInstance().manifest?.navigationRefreshTimeInSeconds ?: 360

    fun now(): Long {
        return System.currentTimeMillis()
    }

    override fun isExpired(): Boolean {
        val diff = now() - stopTime
        val seconds = TimeUnit.MILLISECONDS.toSeconds(diff)
        // Seconds are truncated and the comparison is strict. With the 360-second default, a gap
        // of 360.9 s becomes 360 and is not expired, while 400 s is.
        return seconds > refreshTimeoutInSeconds
    }

    private fun refreshIfExpired() {
        // With no recorded stop, the refresh is skipped, even though isExpired would see a huge
        // gap from 0.
        if (stopTime == 0L) {
            return
        }
        if (userVisibleHint || isRefreshableWhenInvisible()) {
            if (isExpired()) {
                refresh()
                listener?.onRefresh()
                // Clears the stop so the next resume does not refresh again until a new stop is
                // recorded.
                stopTime = 0L
            }
        }
    }
}
