/*
 * Base page-view metric for article, gallery, home and weather views. Each setter writes one
 * string under a fixed "nbcuots." key through put from AnalyticsMetric. The companion pairs those
 * private keys with the public values callers pass in. The StringDef annotations, declared with
 * runtime retention, tie setters to sets of allowed values that lint checks; any string still
 * compiles. Setters can be called in any order, and calling one again puts under the same key
 * again.
 */
package com.cylara.news.analytics.views

import androidx.annotation.StringDef
import com.cylara.news.analytics.AnalyticsMetric
import com.cylara.news.analytics.Viewable

/**
 * Analytics metric containing information related to page view of any kind
 */
open class PageView : AnalyticsMetric(), Viewable {
    /**
     * The keys are private, so values can be written only through the setters below; the public
     * constants are the values those setters expect.
     */
    companion object {
        private const val SERVER = "nbcuots.server"
        private const val DIVISION = "nbcuots.division"
        private const val BUSINESS_UNIT = "nbcuots.businessunit"
        private const val RSID = "nbcuots.rsid"
        private const val CALL_SIGN = "nbcuots.callsign"
        private const val HOME_SCREEN = "nbcuots.homescreen"
        private const val DATE = "nbcuots.date"
        private const val MINUTE = "nbcuots.minute"
        private const val HOUR = "nbcuots.hour"
        private const val DAY = "nbcuots.day"
        private const val VISITOR_TYPE = "nbcuots.visitortype"
        private const val TIMES_VISITED = "nbcuots.timesvisited"
        private const val SINCE_LAST_VISIT = "nbcuots.sincelastvisit"
        private const val PUSH_STATUS = "nbcuots.pushstatus"
        private const val LOCATION_STATUS = "nbcuots.locationstatus"
        private const val APP_VERSION = "nbcuots.appversion"
        /**
         * This is the same key string as Overlay's APP_ID, so page views and overlays report the
         * app id under one name.
         */
        private const val APP_ID = "nbcuots.appId"
        private const val MOBILE_ID = "nbcuots.mobileid"
        private const val MOBILE_USER_AGENT = "nbcuots.mobileuseragent"
        /**
         * OverlayState stores orientation under the bare key "orientation", not this one, although
         * both use the values "landscape" and "portrait".
         */
        private const val ORIENTATION = "nbcuots.orientation"
        private const val VISITOR_ID = "nbcuots.scvisitorid"
        private const val TEMPLATE = "nbcuots.template"
        private const val SECTION = "nbcuots.section"
        private const val SUB_SECTION = "nbcuots.subsection"
        private const val URL = "nbcuots.url"
        private const val CONTENT_TYPE = "nbcuots.contenttype"
        private const val CLICKABILITY_AUTHOR = "nbcuots.clickabilityauthor"
        /**
         * ArticlePageView also declares this key string privately; setFeatureFranSeries here is
         * what writes it.
         */
        private const val FEATURE_FRAN_SERIES = "nbcuots.featurefranseries"

        const val CONTENT_TYPE_TVE = "TVE"
        const val CONTENT_TYPE_TRAFFIC = "traffic"
        const val CONTENT_TYPE_WEATHER = "weather"
        const val CONTENT_TYPE_OVERLAY = "overlay"
        /**
         * TEMPLATE_HOME reuses this value, so content type and template share the string "home".
         */
        const val CONTENT_TYPE_HOME = "home"
        const val CONTENT_TYPE_VIDEO_HUB = "video hub"
        /**
         * This has the same text as TEMPLATE_ALERT_INBOX; the two are written under different
         * keys, CONTENT_TYPE and TEMPLATE.
         */
        const val CONTENT_TYPE_ALERT_INBOX = "alert inbox"
        const val CONTENT_TYPE_INVESTIGATIONS = "investigations"
        const val CONTENT_TYPE_FEATURE = "feature"
        const val CONTENT_TYPE_BLOG_LANDING = "blog landing"
        const val CONTENT_TYPE_SECTION = "section"
        const val CONTENT_TYPE_SUB_SECTION = "subsection"
        const val CONTENT_TYPE_SLIDE_SHOW = "slideshow"
        const val CONTENT_TYPE_SLIDE_SHOW_ARTICLE = "slideshow-article"
        const val CONTENT_TYPE_ARTICLE = "article"
        const val CONTENT_TYPE_ARTICLE_VIDEO_EMBED = "article video embed"

        const val TEMPLATE_HOME = CONTENT_TYPE_HOME
        const val TEMPLATE_WEATHER = CONTENT_TYPE_WEATHER
        const val TEMPLATE_GALLERY_LANDING_PAGE = "gallery landing page"
        const val TEMPLATE_SECTION_LANDING_PAGE = "section landing page"
        const val TEMPLATE_SUB_SECTION_LANDING_PAGE = "subsection landing page"
        const val TEMPLATE_TRAFFIC_LANDING_PAGE = "traffic landing"
        const val TEMPLATE_BLOG_LANDING_PAGE = "blog landing page"
        const val TEMPLATE_DETAIL_CONTENT_PAGE = "detail content page"
        const val TEMPLATE_ALERT_INBOX = "alert inbox"
        const val TEMPLATE_TVE_LANDING_PAGE = "TVE landing page"
        /**
         * Concatenated at compile time: "feature" + " landing page" gives "feature landing page".
         */
        const val TEMPLATE_FEATURE_LANDING_PAGE = CONTENT_TYPE_FEATURE + " landing page"

        const val VISITOR_TYPE_NEW = "new"
        /**
         * Despite the constant's name, the text stored is "repeat".
         */
        const val VISITOR_TYPE_OLD = "repeat"

        /**
         * These are the buckets setSinceLastVisit accepts through LastVisited; the caller picks
         * the bucket, and nothing here computes elapsed time.
         */
        const val FIRST_VISIT = "First Visit"
        const val LESS_THAN_1_DAY = "Less than 1 day"
        const val LESS_THAN_7_DAYS = "Less than 7 days"
        const val MORE_THAN_7_DAYS = "More than 7 days"
        const val MORE_THAN_30_DAYS = "More than 30 days"

        /**
         * Push and location statuses share the strings "opted-in" and "opted-out"; only the
         * separate keys PUSH_STATUS and LOCATION_STATUS keep them apart.
         */
        const val PUSH_STATUS_OPTED_OUT = "opted-out"
        const val PUSH_STATUS_OPTED_IN = "opted-in"
        const val LOCATION_STATUS_OPTED_OUT = "opted-out"
        const val LOCATION_STATUS_OPTED_IN = "opted-in"

        const val MOBILE_USER_AGENT_ANDROID = "Android"

        const val MOBILE_ID_PHONE = "Android Phone"
        const val MOBILE_ID_TABLET = "Android Tablet"

        const val ORIENTATION_LANDSCAPE = "landscape"
        const val ORIENTATION_PORTRAIT = "portrait"

        const val HOME_TOP_STORIES = "top stories"
        /**
         * This has the same value as CONTENT_TYPE_WEATHER, the constant the HomeScreen annotation
         * lists, so lint accepts either one.
         */
        const val HOME_WEATHER = "weather"
    }

    /**
     * Possible home screens selected by the user.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(CONTENT_TYPE_WEATHER, HOME_TOP_STORIES)
    annotation class HomeScreen

    /**
     * Possible push notification statuses.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(PUSH_STATUS_OPTED_IN, PUSH_STATUS_OPTED_OUT)
    annotation class PushStatus

    /**
     * Possible location permission statuses.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(LOCATION_STATUS_OPTED_IN, LOCATION_STATUS_OPTED_OUT)
    annotation class LocationStatus

    /**
     * Possible visitor types: repeat or new.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(VISITOR_TYPE_OLD, VISITOR_TYPE_NEW)
    annotation class VisitorType

    /**
     * All possible cases for last visit.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(FIRST_VISIT, LESS_THAN_1_DAY, LESS_THAN_7_DAYS, MORE_THAN_7_DAYS, MORE_THAN_30_DAYS)
    annotation class LastVisited

    /**
     * Mobile client IDs for phones and tablets.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(MOBILE_ID_PHONE, MOBILE_ID_TABLET)
    annotation class MobileId

    /**
     * Mobile agent type.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(MOBILE_USER_AGENT_ANDROID)
    annotation class MobileUserAgent

    /**
     * Possible screen orientations.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT)
    annotation class Orientation

    /**
     * Possible page templates.
     */
    @StringDef(TEMPLATE_HOME, TEMPLATE_SECTION_LANDING_PAGE, TEMPLATE_DETAIL_CONTENT_PAGE, TEMPLATE_WEATHER, TEMPLATE_FEATURE_LANDING_PAGE, TEMPLATE_BLOG_LANDING_PAGE, TEMPLATE_TRAFFIC_LANDING_PAGE, TEMPLATE_TVE_LANDING_PAGE)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Template

    /**
     * Content type for all supported content types or states of application
     */
    @StringDef(CONTENT_TYPE_ALERT_INBOX, CONTENT_TYPE_BLOG_LANDING, CONTENT_TYPE_HOME, CONTENT_TYPE_INVESTIGATIONS, CONTENT_TYPE_OVERLAY, CONTENT_TYPE_SECTION, CONTENT_TYPE_SLIDE_SHOW, CONTENT_TYPE_SUB_SECTION, CONTENT_TYPE_TVE, CONTENT_TYPE_TVE, CONTENT_TYPE_TRAFFIC, CONTENT_TYPE_VIDEO_HUB, CONTENT_TYPE_WEATHER, CONTENT_TYPE_ARTICLE, CONTENT_TYPE_FEATURE, CONTENT_TYPE_ARTICLE_VIDEO_EMBED)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ContentType

    /**
     * This parameter is nullable, like division, business unit, rsid, call sign and visitor id;
     * null is passed to put as is.
     */
    fun setServer(server: String?) {
        put(SERVER, server)
    }

    fun setDivision(division: String?) {
        put(DIVISION, division)
    }

    fun setBusinessUnit(businessUnit: String?) {
        put(BUSINESS_UNIT, businessUnit)
    }

    fun setRsid(rsid: String?) {
        put(RSID, rsid)
    }

    fun setCallSign(callSign: String?) {
        put(CALL_SIGN, callSign)
    }

    /**
     * Lint limits homeScreen to "weather" or "top stories".
     */
    fun setHomeScreen(@HomeScreen homeScreen: String) {
        put(HOME_SCREEN, homeScreen)
    }

    /**
     * Date, minute, hour and day arrive as preformatted strings; no parsing or range check happens
     * here.
     */
    fun setDate(date: String) {
        put(DATE, date)
    }

    fun setMinute(minute: String) {
        put(MINUTE, minute)
    }

    fun setHour(hour: String) {
        put(HOUR, hour)
    }

    /**
     * Numeral string representing number of the day.
     *
     * @param day day in numeral value
     */
    fun setDay(day: String) {
        put(DAY, day)
    }

    fun setVisitorType(@VisitorType visitorType: String) {
        put(VISITOR_TYPE, visitorType)
    }

    /**
     * The count arrives already converted to a string; nothing here parses or validates it.
     */
    fun setTimesVisited(timesVisited: String) {
        put(TIMES_VISITED, timesVisited)
    }

    fun setSinceLastVisit(@LastVisited sinceLastVisit: String) {
        put(SINCE_LAST_VISIT, sinceLastVisit)
    }

    fun setPushStatus(@PushStatus status: String) {
        put(PUSH_STATUS, status)
    }

    fun setLocationStatus(@LocationStatus status: String) {
        put(LOCATION_STATUS, status)
    }

    fun setAppVersion(appVersion: String) {
        put(APP_VERSION, appVersion)
    }

    fun setAppId(appId: String) {
       put(APP_ID, appId)
    }

    fun setMobileId(@MobileId mobileId: String) {
        put(MOBILE_ID, mobileId)
    }

    fun setMobileUserAgent(@MobileUserAgent userAgent: String) {
        put(MOBILE_USER_AGENT, userAgent)
    }

    fun setOrientation(@Orientation orientation: String) {
        put(ORIENTATION, orientation)
    }

    fun setVisitorId(visitorId: String?) {
        put(VISITOR_ID, visitorId)
    }

    /**
     * Only constants listed in Template pass lint, and TEMPLATE_GALLERY_LANDING_PAGE,
     * TEMPLATE_SUB_SECTION_LANDING_PAGE and TEMPLATE_ALERT_INBOX are not in that list; any other
     * string is still stored when passed.
     */
    fun setTemplate(@Template template: String) {
        put(TEMPLATE, template)
    }

    fun setSection(section: String) {
        put(SECTION, section)
    }

    /**
     * This method is open so WeatherPageView can narrow the accepted values with its own
     * annotation; that override still ends in this put.
     */
    open fun setSubSection(subsection: String) {
        put(SUB_SECTION, subsection)
    }

    fun setUrl(url: String) {
        put(URL, url)
    }

    /**
     * Accepted values are those in ContentType, checked only by lint; a string outside the list is
     * still stored.
     */
    fun setContentType(@ContentType contentType: String) {
        put(CONTENT_TYPE, contentType)
    }

    fun setClickabilityAuthor(clickabilityAuthor: String) {
        put(CLICKABILITY_AUTHOR, clickabilityAuthor)
    }

    fun setFeatureFranSeries(featureFranSeries: String) {
        put(FEATURE_FRAN_SERIES, featureFranSeries)
    }

    /**
     * This value does not change with anything put above; the page fields exist only as the stored
     * key-value entries.
     */
    override val pageName: String
        get() = ""
}
