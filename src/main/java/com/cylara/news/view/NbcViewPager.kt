/*
 * Wraps ViewPager so that swiping between pages can be switched off through isPagingEnabled.
 */
package com.cylara.news.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NbcViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    var isPagingEnabled = true


    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Because of short-circuiting, while paging is off the event never reaches ViewPager,
        // which then cannot scroll.
        return isPagingEnabled && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        var isIntercepted = false
        try {
            isIntercepted = super.onInterceptTouchEvent(event)
        } catch (ex: Exception) {
            // Ignored; the event is then treated as not intercepted.
        }
        // The parent still sees every event, but the result only counts while paging is on.
        return isPagingEnabled && isIntercepted
    }
}
