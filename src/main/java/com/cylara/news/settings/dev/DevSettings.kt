package com.cylara.news.settings.dev

import com.cylara.news.utils.SharedPreferences

/**
 * Developer toggles kept in the app preferences; every toggle is off until something stores it.
 * Callers read them both as properties and as calls, so each flag has both forms.
 */
object DevSettings {
    private const val PREF_DEV_STAGE_API = "pref_dev_stage_api"
    private const val PREF_DEV_SUB_DOMAIN = "pref_dev_sub_domain"
    private const val PREF_DEV_MAP_COORDINATES = "pref_dev_map_coordinates"
    // Written by NBCRemoteConfig
    private const val PREF_DEV_WEATHER_ALERTS = "pref_dev_weather_alerts"
    private const val PREF_DEV_BREAKING_NEWS = "pref_dev_breaking_news"
    private const val PREF_DEV_MARKETING_BUILD = "pref_dev_marketing_build"
    private const val PREF_DEV_SCHOOL_ALERTS = "pref_dev_school_alerts"

    /**
     * A key that was never stored reads as false.
     */
    private fun flag(key: String): Boolean = SharedPreferences.getInstance().getBoolean(key, false)

    /**
     * Requests go to the stage API (see UrlHelper.baseUrl and NbcApiInterceptor).
     */
    val isStageApiEnabled: Boolean
        get() = flag(PREF_DEV_STAGE_API)

    /**
     * The property getter already has the JVM name isStageApiEnabled, so the call form needs
     * another JVM name to compile; Kotlin callers still write isStageApiEnabled().
     */
    @JvmName("stageApiEnabled")
    fun isStageApiEnabled(): Boolean = isStageApiEnabled

    /**
     * The stage sub-domain label, one of the UrlHelper constants; null when none is chosen.
     */
    val subDomain: String?
        get() = SharedPreferences.getInstance().getString(PREF_DEV_SUB_DOMAIN)

    val isMapCoordinatesViewEnabled: Boolean
        get() = flag(PREF_DEV_MAP_COORDINATES)

    /**
     * Shows the bundled sample breaking news instead of the server's.
     */
    val isBreakingNewsEnabled: Boolean
        get() = flag(PREF_DEV_BREAKING_NEWS)

    /**
     * Marketing builds hide sponsored content.
     */
    val isMarketingBuildEnabled: Boolean
        get() = flag(PREF_DEV_MARKETING_BUILD)

    /**
     * Same JVM-name split as stageApiEnabled.
     */
    @JvmName("marketingBuildEnabled")
    fun isMarketingBuildEnabled(): Boolean = isMarketingBuildEnabled

    /**
     * Shows sample weather alert counts.
     */
    val isWeatherAlertsEnabled: Boolean
        get() = flag(PREF_DEV_WEATHER_ALERTS)

    /**
     * Same JVM-name split as stageApiEnabled.
     */
    @JvmName("weatherAlertsEnabled")
    fun isWeatherAlertsEnabled(): Boolean = isWeatherAlertsEnabled

    /**
     * Shows sample school closing counts.
     */
    val isSchoolAlertsEnabled: Boolean
        get() = flag(PREF_DEV_SCHOOL_ALERTS)

    /**
     * Same JVM-name split as stageApiEnabled.
     */
    @JvmName("schoolAlertsEnabled")
    fun isSchoolAlertsEnabled(): Boolean = isSchoolAlertsEnabled
}
