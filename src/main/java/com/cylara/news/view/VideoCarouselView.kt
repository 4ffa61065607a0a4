package com.cylara.news.view

import android.content.Context
import android.util.AttributeSet

/**
 * The horizontal list of recommended videos under an article's video; it has no pull-to-refresh
 * unless asked for.
 */
class VideoCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NbcRecyclerView(context, attrs) {

    /**
     * Turned off at creation; a caller can turn pull-to-refresh back on.
     */
    init {
        setSwipeToRefresh(false)
    }
}
