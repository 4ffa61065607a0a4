package com.cylara.news.model.manifest

/**
 * Live TV settings: whether live TV is offered, the sign-in service's app key, the schedule and
 * featured-clips URLs, and the push deep link that opens live TV.
 */
class TVE {
    /**
     * Every switch is off when the manifest omits it.
     */
    var isTVLiveEnable: Boolean = false
    var isLiveTvAutoPlay: Boolean = false
    var isChromeCastEnable: Boolean = false
    /**
     * Empty when the manifest gives no deep link.
     */
    var pushDeepLink: String = ""
    var cpcAndroidAppKey: String = ""
    var cpcLogoBaseImageUrl: String = ""
    var graceNoteApi: String = ""
    var featuredClipsApi: String = ""

    /**
     * Programs whose title contains one of these (ignoring case) show no lock in the schedule.
     */
    var tvScheduleNoLockStrings: ArrayList<String> = ArrayList()
}
