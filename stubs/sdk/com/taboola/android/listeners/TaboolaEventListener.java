/* Stand-in for the Taboola Android SDK (recommendation widgets and ads; not served by any registry):
 * the listener for a TaboolaWidget's size changes and item clicks (a click handler returns false to
 * open the item itself). The stand-in widget has no content, so it never calls it. */
package com.taboola.android.listeners;

import com.taboola.android.TaboolaWidget;

public interface TaboolaEventListener {
    void taboolaViewResizeHandler(TaboolaWidget taboolaWidget, int height);

    boolean taboolaViewItemClickHandler(String url, boolean isOrganic);
}
