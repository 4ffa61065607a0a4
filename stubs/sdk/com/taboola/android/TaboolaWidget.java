/* Stand-in for the Taboola Android SDK (recommendation widgets and ads; not served by any registry):
 * the widget view, a plain empty FrameLayout that can be made in code or inflated from a layout. It
 * holds the event listener the app sets; the stand-in fetches no content (no network), so the widget
 * never resizes and has no items to click, and the listener is never called. */
package com.taboola.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.taboola.android.listeners.TaboolaEventListener;

public class TaboolaWidget extends FrameLayout {
    private TaboolaEventListener taboolaEventListener;

    public TaboolaWidget(Context context) {
        super(context);
    }

    public TaboolaWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTaboolaEventListener(TaboolaEventListener listener) {
        this.taboolaEventListener = listener;
    }
}
