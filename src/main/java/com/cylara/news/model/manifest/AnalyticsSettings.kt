package com.cylara.news.model.manifest

/**
 * Analytics settings: the station's business unit and call sign, and whether taps on home
 * modules are tracked.
 */
class AnalyticsSettings {
    var stationBusinessUnit: String = ""
    /**
     * Nullable, unlike the business unit, so an absent call sign stays null.
     */
    var stationCallSign: String? = null
    var isHomeModuleTrackEnabled: Boolean = false
}
