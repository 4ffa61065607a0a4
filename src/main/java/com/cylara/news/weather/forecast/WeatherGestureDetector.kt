package com.cylara.news.weather.forecast

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * A GestureDetector that also tells its listener when a gesture ends. GestureDetector reports no
 * up or cancel event after a scroll, so the owner of the touch passes those to onCustomMouseEvent.
 */
class WeatherGestureDetector(context: Context, private val listener: GestureListener) :
    GestureDetector(context, listener) {

    /**
     * Routes UP to GestureListener.onUp and CANCEL to GestureListener.onCancel; any other action
     * is not handled and gives false.
     */
    fun onCustomMouseEvent(event: MotionEvent): Boolean {
        // actionMasked drops the pointer index, so an ACTION_POINTER_UP from a second finger falls
        // to else; only the last finger lifting counts as UP.
        return when (event.actionMasked) {
            MotionEvent.ACTION_UP -> listener.onUp(event)
            MotionEvent.ACTION_CANCEL -> listener.onCancel(event)
            else -> false
        }
    }

    /**
     * The usual gesture callbacks, plus the end of a gesture. Both end callbacks consume nothing
     * unless overridden.
     */
    open class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * False leaves the event unconsumed, so the caller handles it as if there were no
         * listener.
         */
        open fun onUp(e: MotionEvent): Boolean {
            return false
        }

        open fun onCancel(e: MotionEvent): Boolean {
            return false
        }
    }
}
