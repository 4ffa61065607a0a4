/*
 * Holds optional debug switches as nullable Booleans inside a nullable Debug group, each null
 * until assigned.
 */
package com.cylara.news.model

class FeatureFlags {
    var debug: Debug? = null;

    class Debug {
        var enableMarketingBuild: Boolean? = null;

        var enableBreakingNews: Boolean? = null;

        var enabledWeatherAlerts: Boolean? = null;

        var enableSchoolAlerts: Boolean? = null;
    }
}
