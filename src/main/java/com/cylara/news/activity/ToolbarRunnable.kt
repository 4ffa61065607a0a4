package com.cylara.news.activity

import com.cylara.news.view.NbcToolBar

/**
 * Posted to the toolbar by NbcActivity.setContentView: once the toolbar is laid out, its height is
 * cached and the content is moved below it.
 */
internal class ToolbarRunnable(private val toolbar: NbcToolBar, private val activity: NbcActivity) : Runnable {

    override fun run() {
        // The height is cached whatever the visibility. Only the margin depends on whether the
        // toolbar shows.
        activity.toolBarHeight = toolbar.height
        // A hidden toolbar takes no room, so the content keeps no margin for it.
        activity.updateContentMargin(if (toolbar.visibility == android.view.View.VISIBLE) toolbar.height else 0)
    }
}
