/*
 * Holds the start-up configuration as Gson fills it from the server's JSON: top-level settings
 * plus one nested object per area. Each nested object except onboarding starts as a fresh instance
 * with its own defaults, so a section or field missing from the JSON keeps the value shown here.
 */
package com.cylara.news.model.manifest

/**
 * The app configuration the server sends at start: every content URL, the weather, live TV,
 * advertising and alert settings, and the market's details.
 */
class Manifest {
    var domain: String = ""
    var marketSiteKey: String = ""
    var comScoreAppName: String = ""
    var ugcPartitionId: String = ""
    var videoAutoPlay: String? = null
    var maxStoredLocations: Int = 25
    /**
     * In seconds; the default of 360 is six minutes.
     */
    var navigationRefreshTimeInSeconds: Int = 360
    var wsiMarketDefaultLayer: String = ""
    var pushNotificationUrlKey: String = ""
    var pushNotificationFlagKey: String = ""

    var enjoyPopupFirstTimeCount: Int = 0
    var enjoyPopupAnsNoneCount: Int = 0
    var enjoyPopupAnsRateCount: Int = 0
    var enjoyPopupAnsFeedbackCount: Int = 0
    var enjoyPopupFeedbackEmailId: String = ""
    var isEnjoyPopupShowDismiss: Boolean = false

    var appUrls: AppUrls = AppUrls()
    var appBaseUrls: AppBaseUrls = AppBaseUrls()
    var weather: Weather = Weather()
    var tve: TVE = TVE()
    var updateScreen: UpdateScreen = UpdateScreen()
    var webLinks: WebLinks = WebLinks()
    var advertising: Advertising = Advertising()
    var alertsInbox: AlertsInbox = AlertsInbox()
    var omniture: AnalyticsSettings = AnalyticsSettings()
    var contact: Contact = Contact()
    var livePromotion: LivePromotion = LivePromotion()
    var specialEvents: SpecialEvents = SpecialEvents()
    /**
     * The only nullable section: it is null when the JSON has no onboarding block, so check it
     * before reading its pages.
     */
    var onboarding: Onboarding? = null
    var tests: ArrayList<AbTest> = ArrayList()
}
