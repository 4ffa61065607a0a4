/*
 * Wraps WebView so that link navigation is routed through UrlFilter, and touch ownership is shared
 * with scrolling parents. A gesture claims the touch stream on every event, and a single-finger
 * gesture gives it back when the content hits a scroll edge.
 */
package com.cylara.news.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cylara.news.deeplink.UrlFilter

class NbcWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : WebView(context, attrs, defStyleAttr, defStyleRes) {

    private var isMultiTouch = false
    private var isBrowserActivity = true

    init {
        webViewClient = NbcWebViewClient()
        isFocusableInTouchMode = true
        isFocusable = true
        // Third-party cookies are accepted for this WebView instance only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    }

    /**
     * Runs when scrolling reaches an edge. With one finger, the parent may take the gesture again,
     * for example to swipe a pager. A pinch keeps the gesture inside the WebView.
     */
    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        if (!isMultiTouch) {
            requestDisallowInterceptTouchEvent(false)
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }


    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Stop parent from intercepting the event; track whether a second pointer is down.
        requestDisallowInterceptTouchEvent(true)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> isMultiTouch = false
            MotionEvent.ACTION_POINTER_DOWN -> isMultiTouch = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isMultiTouch = false
        }
        // While a second pointer is down the event counts as consumed, even if WebView itself
        // declined it.
        return super.onTouchEvent(ev) || isMultiTouch
    }

    /**
     * The value is passed to UrlFilter on every link navigation.
     */
    fun isBrowserActivity(isBrowserActivity: Boolean) {
        this.isBrowserActivity = isBrowserActivity
    }

    inner class NbcWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            if (url != null) {
                // When the filter gives no answer, true is returned, so the WebView does not load
                // the URL itself.
                return UrlFilter.filter(view.context, url, isBrowserActivity,null)
                   ?: true
            }
            return super.shouldOverrideUrlLoading(view, url as String?)
        }

    }

}
