/*
 * Adds no keys of its own. It only narrows which subsection strings lint accepts, by overriding
 * setSubSection, and the override still delegates to PageView's put under the subsection key.
 */
package com.cylara.news.analytics.views

import androidx.annotation.StringDef

/**
 * Analytics metric containing information related to page view of up to date weather
 */
class WeatherPageView : PageView() {

    @StringDef(SECTION_WEATHER, WEATHER_LANDING, WEATHER_FORECAST, WEATHER_INTERACTIVE_LAYERS, WEATHER_7_DAY)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class WeatherSubSectionType

    /**
     * Changes only the annotation on the parameter; the call and the key it writes stay
     * PageView's.
     */
    public override fun setSubSection(@WeatherSubSectionType subsection: String) {
        super.setSubSection(subsection)
    }

    companion object {
        /**
         * This is the same text as PageView.CONTENT_TYPE_WEATHER and TEMPLATE_WEATHER.
         */
        const val SECTION_WEATHER = "weather"

        const val WEATHER_LANDING = "weather landing"
        const val WEATHER_FORECAST = "forecast details"
        const val WEATHER_INTERACTIVE_LAYERS = "weather interactive layer page"
        const val WEATHER_7_DAY = "7 day forecast"
    }
}
