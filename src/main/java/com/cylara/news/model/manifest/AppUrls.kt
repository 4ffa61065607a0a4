package com.cylara.news.model.manifest

/**
 * Fixed content URLs. Some hold "%@" placeholders that UrlHelper.addParams fills, such as the
 * latitude, longitude, language and key of weatherGeocodeUrl.
 */
class AppUrls {
    /**
     * Every URL defaults to an empty string, so a missing entry gives an empty URL rather than
     * null.
     */
    var navigation: String = ""
    var breaking: String = ""
    var liveContext: String = ""
    var trending: String = ""
    var weatherAlerts: String = ""
    var weatherForecastVideo: String = ""
    var weatherMaps: String = ""
    var weatherGeocodeUrl: String = ""
    var ugcTemplets: String = ""
    var submitMedia: String = ""
    var settingsTermsOfService: String = ""
    var iteamBranding: String = ""
}
