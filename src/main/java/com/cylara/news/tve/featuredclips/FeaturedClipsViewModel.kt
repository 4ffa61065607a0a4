package com.cylara.news.tve.featuredclips

import androidx.lifecycle.ViewModel

/**
 * Activity-scoped state of the featured clips list: whether it shows every clip or the four-clip
 * preview with its title and "view all" rows.
 */
class FeaturedClipsViewModel : ViewModel() {
    /**
     * False shows the four-clip preview; kept across rotation as ViewModel state.
     */
    var showAllFeatureClips = false
}
