package com.cylara.news.home

/**
 * What views inside the home screen may ask of it.
 */
interface HomeActivityCallback {

    /**
     * Locks the navigation drawer closed (true), e.g. while a video plays full screen, or unlocks
     * it again (false).
     */
    fun disableDrawer(disable: Boolean)
}
