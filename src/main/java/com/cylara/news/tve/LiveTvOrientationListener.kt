/*
 * Releases a portrait or landscape lock on the activity once the device is physically turned to
 * match it, handing orientation back to the sensor. The activity is read through a weak reference
 * on each callback, and callbacks start only after enable() is called.
 */
package com.cylara.news.tve

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

import java.lang.ref.WeakReference

class LiveTvOrientationListener(
    val activity: Activity
) : OrientationEventListener(activity) {

    private val activityRef = WeakReference(activity)

    override fun onOrientationChanged(orientation: Int) {
        activityRef.get()?.let { activity ->
            when {
                (epsilonCheck(orientation, LEFT_LANDSCAPE) ||
                        epsilonCheck(orientation, RIGHT_LANDSCAPE)) && isLandscape(activity) -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR // let the sensor pick the orientation again
                }
                // ORIENTATION_UNKNOWN is -1, which falls inside the window around 0, so it must be
                // excluded here.
                orientation != ORIENTATION_UNKNOWN && epsilonCheck(orientation, PORTRAIT) && isPortrait(activity) -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR // let the sensor pick the orientation again
                }
            }
        }

    }

    private fun isPortrait(activity: Activity) =
        activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    private fun isLandscape(activity: Activity) =
        activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    /**
     * Uses strict bounds: with EPSILON 10, 85 matches 90 but 80 does not. There is no wrap at 360,
     * so 355 does not match 0.
     */
    private fun epsilonCheck(a: Int, b: Int) =
        a > b - EPSILON && a < b + EPSILON

    companion object {
        private const val PORTRAIT: Int = 0
        private const val LEFT_LANDSCAPE: Int = 90
        private const val RIGHT_LANDSCAPE: Int = 270
        private const val EPSILON: Int = 10
    }
}
