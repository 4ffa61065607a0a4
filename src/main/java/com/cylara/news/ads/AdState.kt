package com.cylara.news.ads

/**
 * Where a screen's banner ad request stands.
 */
enum class AdState {
    /** No ad requested, or the last one was removed. */
    NONE,
    /**
     * A request has been made, with no result yet.
     */
    LOADING,
    SUCCESS,
    /**
     * The request ended without an ad.
     */
    FAILED
}
