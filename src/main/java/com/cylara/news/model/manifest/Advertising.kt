package com.cylara.news.model.manifest

/**
 * Ad settings: how often interstitial pages appear among articles and gallery images, the video
 * ad site section prefix, and how many seconds the radar banner ad stays (0 keeps it).
 */
class Advertising {
    var articleInterstitial: Int = 0
    /**
     * Only the gallery interval has a nonzero default, 5, for when the manifest omits it.
     */
    var galleryInterstitial: Int = 5
    var freeWheelSSID: String = ""
    var radarBannerAdFadeOutTime: Int = 0
}
