/*
 * Records which overlay was opened, as an analytics action. The overlay name is stored under the
 * inherited overlay key, either as given or, for parametrized overlays, as the result of
 * AnalyticsUtils.format on a template and a value. The two constructors are told apart by which
 * StringDef set their first argument comes from: plain names are checked against OverlayActionDef
 * and templates against ParametrizedOverlayActionDef. Because it is an Overlay, an instance can
 * also take an app id through setAppId.
 */
package com.cylara.news.analytics.overlays

import androidx.annotation.StringDef
import com.cylara.news.analytics.Actionable

/**
 * Utility class for tracking overlay actions.
 * All overlay actions are separated into this class in order to make them tidy
 */
class OverlayAction : Overlay, Actionable {

    /**
     * Construct an action of a new overlay
     *
     * @param overlay Overlay which was just opened
     */
    constructor(@OverlayActionDef overlay: String) : super() {
        // This goes through the protected setter of Overlay.overlay, which puts the string
        // unchanged under the overlay key.
        this.overlay = overlay
    }

    /**
     * Construct an action of a new parametrized overlay
     *
     * @param overlay Overlay which was just opened
     */
    constructor(@ParametrizedOverlayActionDef overlay: String, value: String) : super() {
        // This stores the result of AnalyticsUtils.format(overlay, value), not the raw string; for
        // WEATHER_MAPS, both the template "Weather Maps: [map name]" and the caller's value are
        // handed to format.
        setOverlay(overlay, value)
    }

    /**
     * The check is lint-only: a string outside this list draws a warning when passed to the
     * one-argument constructor, but it still compiles and is stored.
     */
    @StringDef(LIVE_TV,
            GENERAL_SETTINGS,
            ON_BOARDING_WEATHER_LOCATION_SETTING,
            ON_BOARDING_PERSONALIZE_ALERTS_SETTING,
            ON_BOARDING_GET_STARTED,
            ON_BOARDING_SET_UP_ALERTS,
            NO_INTERNET_ERROR,
            DATA_ERROR_HOMEPAGE,
            DATA_ERROR,
            NO_INTERNET_DATA_ERROR,
            START_SCREEN_PROMPT_WEATHER,
            UGC_SUBMIT_FORM,
            UGC_SUBMIT_SUCCESS,
            UGC_SUBMIT_ERROR,
            UGC_UPLOAD_FAILED,
            WEATHER_SETTINGS_LOCATION,
            BOTTOM_NAVIGATION_BAR,
            WEATHER_SETTINGS_PREFERENCES,
            INTERACTIVE_RADAR_LAYERS,
            ALERT_SEGMENTATION,
            WATCH_LIVE_TV_NOW,
            TRENDING_OVERLAY,
            MODULE_BREAKING_NEWS_BAR)
    private annotation class OverlayActionDef

    /**
     * WEATHER_MAPS is the only template lint accepts for the two-argument constructor.
     */
    @StringDef(WEATHER_MAPS)
    private annotation class ParametrizedOverlayActionDef

    /**
     * Every instance reports the same action; instances differ only in what the constructors put
     * under the overlay key.
     */
    override val action: String
        get() = ""

    companion object {

        const val LIVE_TV = "Live TV Overlay"

        const val TRENDING_OVERLAY = "trending overlay"

        const val GENERAL_SETTINGS = "General Settings"
        const val ON_BOARDING_GET_STARTED = "Get Started"
        const val ON_BOARDING_SET_UP_ALERTS = "Onboarding Set Up Alerts"
        const val ON_BOARDING_PERSONALIZE_ALERTS_SETTING = "Onboarding Personalize Alerts Setting"
        const val ON_BOARDING_WEATHER_LOCATION_SETTING = "Onboarding Weather Location Setting"
        const val NO_INTERNET_ERROR = "no internet error"
        const val DATA_ERROR = "data error"
        const val DATA_ERROR_HOMEPAGE = "data error homepage"
        const val NO_INTERNET_DATA_ERROR = "data error - no internet"
        const val START_SCREEN_PROMPT_WEATHER = "Start Screen Prompt - Weather"
        const val WEATHER_MAPS = "Weather Maps: [map name]"
        const val WEATHER_SETTINGS_LOCATION = "Weather Settings: Locations"
        const val BOTTOM_NAVIGATION_BAR = "Bottom Navigation Bar"
        const val WEATHER_SETTINGS_PREFERENCES = "Weather Settings: Preferences"
        const val UGC_SUBMIT_FORM = "UGC: Submit Form"
        const val UGC_SUBMIT_SUCCESS = "UGC: Submit Success"
        const val UGC_SUBMIT_ERROR = "UGC: Submit Error"
        const val UGC_UPLOAD_FAILED = "UGC: Upload Failed"
        const val ALERT_SEGMENTATION = "alerts segmentation"
        const val INTERACTIVE_RADAR_LAYERS = "Interactive Radar Layers"
        /**
         * This has the same text as HomePageView.BREAKING_NEWS_BAR, so the two cannot be told
         * apart by value alone.
         */
        const val MODULE_BREAKING_NEWS_BAR = "breaking news bar"
        const val WATCH_LIVE_TV_NOW = "Watch Live TV Now"
    }
}
