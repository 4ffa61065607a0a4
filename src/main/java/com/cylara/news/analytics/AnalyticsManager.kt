/*
 * Singleton that turns app events into calls on the analytics SDK. Each public track method builds
 * a metric, either an Action subclass, an overlay or funnel metric, or a PageView whose shared
 * fields come from fillPageView, and hands it to sendAction or sendState. The instance is created
 * lazily from NbcNews.nbcNews, so it needs the application's onCreate to have run. Creating it
 * sets the SDK context and starts an advertising id lookup whose result is saved to preferences.
 * onActivityResume and onActivityPause switch lifecycle data collection on and off.
 */
package com.cylara.news.analytics

import android.app.Activity
import android.content.Context
import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.cylara.news.BuildConfig
import com.cylara.news.GoogleAdIdTask
import com.cylara.news.NbcNews
import com.cylara.news.analytics.actions.Action
import com.cylara.news.analytics.actions.LocationPermissionAction
import com.cylara.news.analytics.actions.RadarToggleAction
import com.cylara.news.analytics.actions.SearchAction
import com.cylara.news.analytics.conversions.TveFunnelAction
import com.cylara.news.analytics.conversions.TveFunnelPageView
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.analytics.overlays.OverlayState
import com.cylara.news.analytics.views.GalleryPageView
import com.cylara.news.analytics.views.HomePageView
import com.cylara.news.analytics.views.PageView
import com.cylara.news.analytics.views.WeatherPageView
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sends the app's analytics metrics to the analytics SDK: actions as tracked actions, page views
 * and overlay states as tracked states, each with the metric's context data.
 */
class AnalyticsManager private constructor(private val context: Context) {

    /**
     * Runs once, when instance is first read; the SDK gets its context here, before any track call
     * made through this object.
     */
    init {
        Config.setContext(context)
        // The advertising id is kept for the feedback reports (ReportingUtils).
        GoogleAdIdTask(context) { advertId ->
            if (!advertId.isNullOrEmpty()) SharedPreferences.getInstance().put(PREF_ADVERTISING_ID, advertId)
        }.execute()
    }

    /**
     * Starts lifecycle collection for the given activity and onActivityPause stops it, so calling
     * them from onResume and onPause brackets the time a screen is resumed.
     */
    fun onActivityResume(activity: Activity) {
        Config.collectLifecycleData(activity)
    }

    fun onActivityPause() {
        Config.pauseCollectingLifecycleData()
    }

    /**
     * A null name or module becomes an empty string, so the action is still sent.
     */
    fun trackAction(name: String?, module: String?) {
        sendAction(Action(name.orEmpty(), module.orEmpty()))
    }

    fun trackLocationPermissionAction(name: String, module: String) {
        sendAction(LocationPermissionAction(name, module))
    }

    fun trackSearchAction(name: String, module: String, keyword: String) {
        sendAction(SearchAction(name, module).apply { setSearchKeyword(keyword) })
    }

    fun trackRadarToggleAction(layerName: String?) {
        // Anonymous Action named after the layer, with the same layer stored under the radar-layer
        // key; a null layer gives an empty action name but passes null to put.
        val radarToggleAction = object : Action(layerName.orEmpty(), MODULE_RADAR_TOGGLE) {
            init {
                put(RadarToggleAction.RADAR_LAYER, layerName)
            }
        }
        sendAction(radarToggleAction)
    }

    fun trackOverlayAsAction(overlayAction: OverlayAction) {
        sendAction(overlayAction)
    }

    fun trackOverlayAsState(overlayState: OverlayState) {
        sendState(overlayState)
    }

    internal fun trackMvpdAsAction(tveFunnelAction: TveFunnelAction) {
        sendAction(tveFunnelAction)
    }

    internal fun trackMvpdAsState(tveFunnelPageView: TveFunnelPageView) {
        sendState(tveFunnelPageView)
    }

    /**
     * @param isBreakingNewsShown the breaking news bar is showing over the home page
     */
    fun trackHomePageView(isBreakingNewsShown: Boolean) {
        val pageView = HomePageView()
        fillPageView(pageView, PageView.TEMPLATE_HOME, PageView.CONTENT_TYPE_HOME, PageView.HOME_TOP_STORIES)
        if (isBreakingNewsShown) pageView.setOverlay(HomePageView.BREAKING_NEWS_BAR)
        sendState(pageView)
    }

    fun trackWeatherPageView(subSection: String) {
        val pageView = WeatherPageView()
        fillPageView(pageView, PageView.TEMPLATE_WEATHER, PageView.CONTENT_TYPE_WEATHER, WeatherPageView.SECTION_WEATHER)
        pageView.setSubSection(subSection)
        sendState(pageView)
    }

    fun trackTvePageView() {
        // The TVE content type also serves as the section name; the traffic, investigations and
        // alert inbox views below reuse their content type the same way.
        sendState(createPageView(PageView.TEMPLATE_TVE_LANDING_PAGE, PageView.CONTENT_TYPE_TVE, PageView.CONTENT_TYPE_TVE))
    }

    fun trackTrafficPageView(url: String) {
        val pageView = createPageView(PageView.TEMPLATE_TRAFFIC_LANDING_PAGE, PageView.CONTENT_TYPE_TRAFFIC, PageView.CONTENT_TYPE_TRAFFIC)
        pageView.setUrl(url)
        sendState(pageView)
    }

    fun trackSubSectionPageView(itemModule: ItemModule) {
        val path = itemModule.section.path
        // Section is the first path segment and subsection the last, e.g. "/news/local/" gives
        // "news" and "local"; a one-segment path such as "/news/" gives "news" for both.
        val pageView = createPageView(PageView.TEMPLATE_SUB_SECTION_LANDING_PAGE, PageView.CONTENT_TYPE_SUB_SECTION, getSectionName(path))
        pageView.setSubSection(AnalyticsUtils.getSubSectionName(path))
        sendState(pageView)
    }

    fun trackFeatureLandingPageView(itemModule: ItemModule) {
        val pageView = createPageView(PageView.TEMPLATE_FEATURE_LANDING_PAGE, PageView.CONTENT_TYPE_FEATURE, getSectionName(itemModule.section.path))
        pageView.setFeatureFranSeries(itemModule.title)
        sendState(pageView)
    }

    fun trackInvestigationsLandingPageView() {
        sendState(createPageView(PageView.TEMPLATE_SECTION_LANDING_PAGE, PageView.CONTENT_TYPE_INVESTIGATIONS, PageView.CONTENT_TYPE_INVESTIGATIONS))
    }

    fun trackInvestigationSeriesPageView(seriesTitle: String?) {
        val pageView = createPageView(PageView.TEMPLATE_SUB_SECTION_LANDING_PAGE, PageView.CONTENT_TYPE_INVESTIGATIONS, PageView.CONTENT_TYPE_INVESTIGATIONS)
        // A null series title is sent as an empty subsection.
        pageView.setSubSection(seriesTitle.orEmpty())
        sendState(pageView)
    }

    fun trackContactUsPageView() {
        sendState(createPageView(PageView.TEMPLATE_SECTION_LANDING_PAGE, PageView.CONTENT_TYPE_SECTION, SECTION_CONTACT_US))
    }

    fun trackAboutUsPageView() {
        sendState(createPageView(PageView.TEMPLATE_SECTION_LANDING_PAGE, PageView.CONTENT_TYPE_SECTION, SECTION_ABOUT_US))
    }

    fun trackAlertInboxPageView() {
        sendState(createPageView(PageView.TEMPLATE_ALERT_INBOX, PageView.CONTENT_TYPE_ALERT_INBOX, PageView.CONTENT_TYPE_ALERT_INBOX))
    }

    /**
     * The gallery's first slide, sent as a page view.
     */
    fun trackGalleryPageView(module: ItemModule?, article: Article?, slide: Int, isEmbedded: Boolean) {
        sendState(createGalleryPageView(module, article, slide, isEmbedded))
    }

    /**
     * A later gallery slide, sent as an action with the slide's page data.
     */
    fun trackGalleryViewAsAction(module: ItemModule?, article: Article?, slide: Int, isEmbedded: Boolean) {
        val galleryPageView = createGalleryPageView(module, article, slide, isEmbedded)
        // Carries the same context data as the first slide's page view but under the fixed
        // engagement action name, so each later slide is counted as engagement instead of as a new
        // page view.
        Analytics.trackAction(GalleryPageView.FULL_PHOTO_PLAYER_USER_ENGAGED, HashMap(galleryPageView.contextData))
    }

    private fun createGalleryPageView(module: ItemModule?, article: Article?, slide: Int, isEmbedded: Boolean): GalleryPageView {
        val pageView = GalleryPageView()
        // The isEmbedded flag picks the article slideshow type over the plain one, and that value
        // is sent both as content type and as gallery type.
        val contentType = if (isEmbedded) PageView.CONTENT_TYPE_SLIDE_SHOW_ARTICLE else PageView.CONTENT_TYPE_SLIDE_SHOW
        // A null module or path gives an empty section and, through the let below, no subsection;
        // a null article leaves content id, title and gallery name unset.
        fillPageView(pageView, PageView.TEMPLATE_GALLERY_LANDING_PAGE, contentType, getSectionName(module?.section?.path))
        module?.section?.path?.let { pageView.setSubSection(AnalyticsUtils.getSubSectionName(it)) }
        article?.let {
            pageView.setContentId(it.contentID)
            pageView.setContentTitle(it.title)
            pageView.setGalleryName(it.title)
        }
        pageView.setGallerySlide(slide.toString())
        pageView.setGalleryType(contentType)
        return pageView
    }

    private fun createPageView(template: String, contentType: String, section: String): PageView {
        val pageView = PageView()
        fillPageView(pageView, template, contentType, section)
        return pageView
    }

    /**
     * The values every page view carries: page kind, station, app and device, and the time.
     */
    private fun fillPageView(pageView: PageView, template: String, contentType: String, section: String) {
        pageView.setTemplate(template)
        pageView.setContentType(contentType)
        pageView.setSection(section)
        // Without a loaded manifest the server, business unit and call sign stay unset, and the
        // page view is still filled and returned.
        ManifestUtils.getInstance().manifest?.let { manifest ->
            pageView.setServer(manifest.domain)
            pageView.setBusinessUnit(manifest.omniture.stationBusinessUnit)
            pageView.setCallSign(manifest.omniture.stationCallSign)
        }
        pageView.setAppVersion(BuildConfig.VERSION_NAME)
        pageView.setAppId(context.packageName)
        pageView.setMobileUserAgent(PageView.MOBILE_USER_AGENT_ANDROID)
        pageView.setMobileId(if (DeviceInfo.isDeviceAPhone(context)) PageView.MOBILE_ID_PHONE else PageView.MOBILE_ID_TABLET)
        pageView.setOrientation(
            if (DeviceInfo.isDeviceInLandscapeOrientation(context)) PageView.ORIENTATION_LANDSCAPE
            else PageView.ORIENTATION_PORTRAIT
        )
        // One Date feeds all four fields so they describe the same instant, e.g. 14:37 on a
        // Wednesday gives hour "14:00", minute "14:37" and day "3", since pattern u numbers Monday
        // as 1 through Sunday as 7; Locale.US keeps the digits and layout the same in every device
        // language.
        val now = Date()
        pageView.setDate(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(now))
        pageView.setHour(SimpleDateFormat("HH:00", Locale.US).format(now))
        pageView.setMinute(SimpleDateFormat("HH:mm", Locale.US).format(now))
        pageView.setDay(SimpleDateFormat("u", Locale.US).format(now))
    }

    /**
     * The first segment of a section path, e.g. "/news/local/" gives "news".
     */
    private fun getSectionName(path: String?): String =
        path.orEmpty().split('/').firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * The type bounds let only metrics with an action name reach trackAction; HashMap(...) passes
     * the SDK a new map built from the context data.
     */
    private fun <T> sendAction(metric: T) where T : AnalyticsMetric, T : Actionable {
        Analytics.trackAction(metric.action, HashMap(metric.contextData))
    }

    /**
     * Same as sendAction, but for metrics with a page name, sent through trackState.
     */
    private fun <T> sendState(metric: T) where T : AnalyticsMetric, T : Viewable {
        Analytics.trackState(metric.pageName, HashMap(metric.contextData))
    }

    companion object {
        /**
         * Preference key the advertising id is stored under.
         */
        private const val PREF_ADVERTISING_ID = "AAID"
        private const val MODULE_RADAR_TOGGLE = "radar toggle"
        private const val SECTION_CONTACT_US = "contact us"
        private const val SECTION_ABOUT_US = "about us"

        /**
         * Built on first read from the application object; lazy's default synchronized mode makes
         * concurrent first reads share one instance.
         */
        val instance: AnalyticsManager by lazy { AnalyticsManager(NbcNews.nbcNews) }

        /**
         * Renamed for Java because the instance property getter already compiles to getInstance().
         */
        @JvmName("sharedInstance")
        fun getInstance(): AnalyticsManager = instance
    }
}
