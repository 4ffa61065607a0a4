package com.cylara.news.model.manifest

/**
 * Weather settings: the forecast service URLs (with "%@" placeholders for latitude, longitude,
 * language and keys), the weather-alert service, the radar map and the market's default place.
 */
class Weather {
    var dailyForecastUrl: String = ""
    var hourlyForecastUrl: String = ""
    var cityUrl: String = ""
    var twcLocationSearch: String = ""
    var twcClientID: String = ""
    var twcApiKey: String = ""

    var twcRegisterUrl: String = ""
    var twcUnRegisterUrl: String = ""
    var twcAndroidSiteCode: String = ""
    var twcEnableType5OverType8Alerts: Boolean = false
    /**
     * Like the other numeric settings here, 0 when the manifest omits it.
     */
    var twcType3MaxRange: Int = 0
    var twcType5MaxRange: Int = 0
    var twcType5MinDbz: Int = 0
    var twcType7Bitmask: Int = 0
    var twcType8Frequency: Int = 0
    var twcType8MaxStartTime: Int = 0

    var wsiSdkKey: String = ""
    var defaultMapType: String? = null
    var smartRadars: ArrayList<SmartRadar> = ArrayList()
    var smartRadarNameOverride: String = ""

    /**
     * Both default to 0.0 when omitted, which is a real point on the map, not an unset marker.
     */
    var defaultLatitude: Double = 0.0
    var defaultLongitude: Double = 0.0
    var marketDefaultPostalCode: String = ""
    var defaultDma: Int = 0

    /**
     * "on" turns the ongoing weather notification on by default.
     */
    var androidOngoingNotif: String? = null

    /**
     * Minutes between ongoing-notification updates; null leaves the app default.
     */
    var androidOngoingNotifTime: Int? = null

    /**
     * Minutes between location updates; null leaves the app default.
     */
    var locationUpdateInterval: Int? = null

    var databaseSnapshotCounter: Int = 0
}
