/*
 * Classifies content by its type strings into integer type codes, fetches single pieces of pushed
 * content, fires sponsored tracking pixels and builds a styled sponsored label.
 * fetchContentFromNetwork sends an asynchronous request and passes a successful body to
 * parseContent. parseContent parses it on a background AsyncTask, then, back on the main thread,
 * stores the module in Global under a notification tag before calling the listener. getType maps
 * navigation menu entries and getTypeFromString maps article and module type strings, both onto
 * the TYPE_ constants, which the predicates and icon helpers then test. The object keeps no
 * mutable state of its own; fireDartPixel instead marks each article it fires for, so later calls
 * skip it.
 */
package com.cylara.news.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.AsyncTask
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LineBackgroundSpan
import android.text.style.MetricAffectingSpan
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.LeadMedia
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.PushResult
import com.cylara.news.other.Global
import com.cylara.news.other.NbcErrorResponseCaller
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Singleton holding only constants and functions. The private string constants are the type names
 * matched against server data; the public ones are also visible to callers.
 */
object ArticleUtils {

    //types
    private const val CUSTOM_HTML_ARTICLE = "Custom HTML Article"
    private const val FB_CONTENT = "Fb content"
    private const val VIDEO_RELEASE = "Video Release"
    private const val GALLERY = "Gallery"
    private const val SETTINGS_WEB_CONTENT = "Settings web content"
    private const val DIALOG = "dialog"
    private const val LIVE_VIDEO = "Live Video"
    private const val FEATURE = "Feature"
    private const val NEWS_LIVE_EMBED = "NBC News Live Embed"

    //types from web service
    private const val SECTION = "section"
    private const val LINK = "link"
    private const val BIO = "bio"
    const val SETTINGS = "settings"
    private const val ARTICLE = "Article"
    private const val BLOG_POST = "Blog Post"
    private const val HOME = "home"
    private const val FEATURE_PAGE_HEADER = "FeaturePageHeader"
    private const val AD_VIEW = "Ad View"
    //subsections
    const val WEATHER_FORECAST = "weather-forcast"
    private const val WEATHER_ALERTS = "weather-alerts"
    private const val WEATHER_SCHOOL_CLOSINGS = "weather-school-closings"
    private const val INVESTIGATION_HOME = "investigation-home"
    private const val INVESTIGATIVE_SERIES = "Investigative Series"
    private const val SUBSECTION = "subsection"
    private const val CITY_MODULE = "City Module"
    private const val OLYMPIC_COUNT = "Olympic Count"
    const val MAP_GALLERY = "Map Gallery"

    private const val INTERACTIVE_RADAR = "interactive-radar"
    private const val LINK_ARTICLE = "Link-Article"
    private const val ARTICLE_IFRAME_IN_LEAD = "Article - IFRAME in Lead"
    const val TABOOLA_ORGANIC = "taboola organic article"

    private const val FEATURE_PAGE_2_0 = "FeaturePage2.0"
    private const val CONTACT_US = "contact-us"
    private const val SUBMIT_MEDIA = "submit-media"
    const val NEWS_ALERTS = "alert-inbox"
    const val LIVE_TV = "livetv"
    const val NEWS = "news"
    private const val LOCATION_TVE_LIVE_TV = "://tve?type=live"

    /**
     * Integer codes produced by getType and getTypeFromString and tested by the predicates and
     * icon helpers below. The values are not contiguous (there is no 6, and submit media is 99),
     * so compare against the constants rather than treating them as indexes or ranges.
     */
    const val TYPE_UNKNOWN = -1
    const val TYPE_HOME = 1
    const val TYPE_SECTION = 2
    const val TYPE_SUB_SECTION = 3
    const val TYPE_LINK = 4
    const val TYPE_LIVE_TV = 5
    const val TYPE_CONTACT_US = 7
    const val TYPE_CITY_MODULE = 8
    const val TYPE_ARTICLE = 9
    const val TYPE_VIDEO_RELEASE = 10
    const val TYPE_GALLERY = 11
    const val TYPE_LIVE_STREAM = 12
    const val TYPE_FEATURE = 13
    const val TYPE_GALLERY_ARTICLE = 14
    const val TYPE_FB_CONTENT = 15
    const val TYPE_SETTINGS_WEB_CONTENT = 16
    const val TYPE_BLOG_POST = 17
    const val TYPE_DIALOG = 18
    const val TYPE_NBC_LIVE_EMBED = 19
    const val TYPE_ARTICLE_IFRAME_IN_LEAD = 20 //has iframe content in lead media
    const val TYPE_LINK_ARTICLE = 21
    const val TYPE_INVESTIGATION_HOME = 22
    const val TYPE_INVESTIGATION_SERIES = 23
    const val TYPE_WEATHER_FORECAST = 24
    const val TYPE_WEATHER_ALERTS = 25
    const val TYPE_WEATHER_SCHOOL_CLOSINGS = 26
    const val TYPE_TABOOLA_ORGANIC = 27
    const val TYPE_CUSTOM_MAP_GALLERY = 28
    const val TYPE_CUSTOM_HTML_ARTICLE = 29
    const val TYPE_FEATURE_PAGE_HEADER = 30
    const val TYPE_CUSTOM_DISPLAY_AD = 31

    const val TYPE_INTERACTIVE_RADAR = 32

    const val TYPE_FEATURE_PAGE_2_0 = 33
    const val TYPE_OLYMPIC_COUNT = 34

    const val TYPE_TRAFFIC = 35
    const val TYPE_ALERT_INBOX = 36
    const val TYPE_SETTINGS = 37
    const val TYPE_SUBMIT_MEDIA = 99

    /**
     * Finds the first src= or SRC= attribute, with optional spaces around the equals sign. Group 1
     * captures an optional opening quote and group 2 the value up to the next space, backslash or
     * quote. For example src="a.gif" width=1 gives group 2 = a.gif. Mixed case such as Src does
     * not match.
     */
    const val DART_PIXEL_REGEX = "(?:src|SRC)\\s*=\\s*([\\\"'])?([^ \\\\\"']*)"
    /**
     * Tag for the pixel failure log line in fireDartPixel.
     */
    private val LOG_TAG = ArticleUtils::class.java.simpleName


    /**
     * Callback contract for fetchContentFromNetwork. The Response overload receives non-2xx
     * replies. The Throwable overload receives transport errors, or null when the body parsed but
     * no usable result could be built.
     */
    interface ArticleUtilsListener{
        fun onSuccess(pushResult: PushResult)
        fun onFailure(response: Response<*>)
        fun onFailure(response: Throwable?)
    }

    /**
     * Loads the content with the given id and reports the parsed result to the listener.
     */
    @JvmStatic
    fun fetchContentFromNetwork(contentId: String?, listener: ArticleUtilsListener) {
        // The content URL comes from the manifest for this id, and everything from the first '?'
        // onward is dropped. For example "a/content?x=1" becomes "a/content", while a URL without
        // '?' is kept whole.
        val manifest = ManifestUtils.getInstance().manifest
        val requestUrl = manifest.appBaseUrls.getContent(contentId).split("?")[0]
        val nbcApiService = ApiClient.nbcApiService

        // contentId must be non-null, because the !! throws before the request is queued.
        // Callbacks arrive asynchronously. Non-2xx responses and transport failures are logged
        // with the request URL and forwarded to the matching onFailure overload.
        nbcApiService.getJsonResponse(requestUrl, contentId!!).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    parseContent(response.body(), listener)
                } else {
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                    listener.onFailure(response)
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                listener.onFailure(t)
            }
        })
    }

    /**
     * Builds a PushResult off the main thread. The shared result object is filled in
     * doInBackground and read only in onPostExecute, which runs on the main thread after the
     * background work finishes. The listener is therefore always called from the main thread.
     */
    private fun parseContent(jsonObject: JsonObject?, listener: ArticleUtilsListener) {

        val result = PushResult()

        object : AsyncTask<Void?, Void?, Boolean>() {
            override fun doInBackground(vararg params: Void?): Boolean {
                // A non-null article means the body describes a single article. Otherwise the same
                // body is parsed again as a feature page made of modules.
                val article = ParserUtil.serializeArticleContent(jsonObject)
                var navigationMenuModule: NavigationMenuModule?

                // check whether data is referred for an article
                // if not case may be it has returned feature data
                if (article != null) {
                    // article data has resolved
                    navigationMenuModule = NavigationMenuModule()
                    // Wraps the single article in a one-item, untitled ItemModule inside a fresh
                    // NavigationMenuModule. This gives both result types the same module
                    // structure, and result.article points at the same object.
                    val itemModule = ItemModule()

                    // add modules
                    itemModule.title = ""
                    itemModule.items = ArrayList()
                    itemModule.items.add(article)
                    navigationMenuModule.modules = ArrayList()
                    navigationMenuModule.modules.add(itemModule)
                    result.resultType = PushResult.Type.ARTICLE
                    result.article = article
                } else {

                    navigationMenuModule = ParserUtil.serializeArticles(jsonObject)
                    result.resultType = PushResult.Type.FEATURE
                    // In the feature branch the first module must be an ItemModule with at least
                    // one article. A response with no modules or a differently typed first module
                    // returns false, so onFailure is called.
                    val firstModule = navigationMenuModule?.modules?.firstOrNull() as? ItemModule ?: return false
                    result.article = firstModule.getArticle(0)
                }
                // Set in both branches. In the article branch this is the one-item wrapper built
                // above; in the feature branch it is the parsed module.
                result.navigationMenuModule = navigationMenuModule
                // True once the result is filled; a feature response without a leading ItemModule
                // returns false above and reaches the onFailure(null) branch in onPostExecute.
                return true
            }

            override fun onPostExecute(aBoolean: Boolean) {
                super.onPostExecute(aBoolean)
                if (aBoolean) {

                    // The module is stored in Global under the tag read from the push-notification
                    // string resource before onSuccess runs.
                    val notificationTag = NbcNews.getNbcNews().getString(R.string.push_notification_content)

                    Global.getInstance().putArticles(notificationTag, result.navigationMenuModule)
                    listener.onSuccess(result)
                }else{
                    // Only the parse failure path reaches here, and it passes a null Throwable,
                    // which is why that overload accepts null.
                    listener.onFailure(null)
                }

            }
        }.execute()
    }

    /**
     * Gives type of navigation menu
     *
     * @param navigationMenu - NavigationMenu
     * @return navigationMenuModule type
     */
    @JvmStatic
    fun getType(navigationMenu: NavigationMenu): Int {
        // Matches typeName exactly and case-sensitively, unlike getTypeFromString. Any name not
        // listed, including null, falls through to TYPE_UNKNOWN.
        when (navigationMenu.typeName) {
            INVESTIGATIVE_SERIES -> return TYPE_INVESTIGATION_SERIES
            HOME -> return TYPE_HOME
            SUBSECTION -> return TYPE_SUB_SECTION
            WEATHER_FORECAST -> return TYPE_WEATHER_FORECAST
            WEATHER_SCHOOL_CLOSINGS -> return TYPE_WEATHER_SCHOOL_CLOSINGS
            WEATHER_ALERTS -> return TYPE_WEATHER_ALERTS
            SECTION -> return TYPE_SECTION
            CONTACT_US -> return TYPE_CONTACT_US
            SUBMIT_MEDIA -> return TYPE_SUBMIT_MEDIA
            // Link entries are refined in order: a location containing the live-TV suffix
            // (ignoring case) wins, then a title equal to the traffic section title string, else a
            // plain link. For example, a location ending in "://TVE?type=live" gives TYPE_LIVE_TV
            // whatever the title.
            LINK -> return if (navigationMenu.location != null && navigationMenu.location.contains(LOCATION_TVE_LIVE_TV, true)) {
                TYPE_LIVE_TV
            } else if (navigationMenu.title.equals(NbcNews.getNbcNews().getString(R.string.section_traffic_title), true)) {
                TYPE_TRAFFIC
            } else {
                TYPE_LINK
            }

            FEATURE_PAGE_2_0 -> return TYPE_FEATURE_PAGE_2_0
            INVESTIGATION_HOME -> return TYPE_INVESTIGATION_HOME
        }

        return TYPE_UNKNOWN
    }


    /**
     * Maps a type string from the JSON response to its type constant
     * @param type - article type in string
     * @return type constant for the article type
     */
    @JvmStatic
    fun getTypeFromString(type: String?): Int {
        // Passes no lead media, so Article and Link-Article types always resolve to TYPE_ARTICLE
        // here.
        return getTypeFromString(type,null)
    }

    @JvmStatic
    fun getTypeFromString(type: String?,leadMedia:LeadMedia?): Int {

        // Every check ignores case and the first match wins. A null type matches nothing and
        // yields TYPE_UNKNOWN.
        return when {
            type.equals(GALLERY, true) -> TYPE_GALLERY
            type.equals(VIDEO_RELEASE, true) -> TYPE_VIDEO_RELEASE
            type.equals(NEWS_LIVE_EMBED, true) -> TYPE_NBC_LIVE_EMBED
            // Article and Link-Article are reclassified by the lead media's type name, checked in
            // this order. A null leadMedia or typeName leaves TYPE_ARTICLE. For example, type
            // "article" with lead media "live video" gives TYPE_LIVE_STREAM.
            type.equals(ARTICLE, true) || type.equals(LINK_ARTICLE, true) -> {
                //has special condition for ARTICLE_IFRAME_IN_LEAD
                when {
                    leadMedia?.typeName.equals(VIDEO_RELEASE, true) -> return TYPE_VIDEO_RELEASE
                    leadMedia?.typeName.equals(LIVE_VIDEO, true) -> return TYPE_LIVE_STREAM
                    leadMedia?.typeName.equals(GALLERY, true) -> return TYPE_GALLERY_ARTICLE
                    leadMedia?.typeName.equals(NEWS_LIVE_EMBED, true) -> return TYPE_NBC_LIVE_EMBED
                    leadMedia?.typeName.equals(ARTICLE_IFRAME_IN_LEAD, true) -> return TYPE_ARTICLE_IFRAME_IN_LEAD
                    else -> return TYPE_ARTICLE
                }
            }
            type.equals(FEATURE_PAGE_HEADER, true) -> TYPE_FEATURE_PAGE_HEADER
            type.equals(TABOOLA_ORGANIC, true) -> TYPE_TABOOLA_ORGANIC
            type.equals(MAP_GALLERY, true) -> TYPE_CUSTOM_MAP_GALLERY
            type.equals(AD_VIEW, true) -> TYPE_CUSTOM_DISPLAY_AD
            type.equals(CUSTOM_HTML_ARTICLE, true) -> TYPE_CUSTOM_HTML_ARTICLE
            type.equals(INTERACTIVE_RADAR, true) -> TYPE_INTERACTIVE_RADAR
            type.equals(OLYMPIC_COUNT, true) -> TYPE_OLYMPIC_COUNT
            type.equals(CONTACT_US, true) -> TYPE_CONTACT_US
            type.equals(FEATURE, true) -> TYPE_FEATURE
            type.equals(FEATURE_PAGE_2_0, true) -> TYPE_FEATURE_PAGE_2_0
            type.equals(CITY_MODULE, true) -> TYPE_CITY_MODULE
            type.equals(FB_CONTENT, true) -> TYPE_FB_CONTENT
            type.equals(SETTINGS_WEB_CONTENT, true) -> TYPE_SETTINGS_WEB_CONTENT
            type.equals(BLOG_POST, true) -> TYPE_BLOG_POST
            type.equals(DIALOG, true) -> TYPE_DIALOG
            type.equals(SUBMIT_MEDIA, true) -> TYPE_SUBMIT_MEDIA
            type.equals(HOME, true) -> TYPE_HOME
            type.equals(INVESTIGATION_HOME, true) -> TYPE_INVESTIGATION_HOME
            type.equals(WEATHER_FORECAST, true) -> TYPE_WEATHER_FORECAST
            type.equals(WEATHER_ALERTS, true) -> TYPE_WEATHER_ALERTS
            type.equals(WEATHER_SCHOOL_CLOSINGS, true) -> TYPE_WEATHER_SCHOOL_CLOSINGS
            type.equals(SECTION, true) -> TYPE_SECTION
            type.equals(INVESTIGATIVE_SERIES, true) -> TYPE_INVESTIGATION_SERIES
            type.equals(SUBSECTION, true) -> TYPE_SUB_SECTION
            // Bio entries share TYPE_LINK with plain links. Unlike getType, no live-TV or traffic
            // distinction is made for links here.
            type.equals(LINK, true) || type.equals(BIO, true) -> TYPE_LINK
            else -> TYPE_UNKNOWN
        }

    }


    /**
     * True for the four codes tied to playable or embedded lead video. Plain galleries are
     * excluded, which is the only difference from isTypeMedia.
     */
    fun isVideoArticle(article: Article): Boolean {
        val type = article.type
        return type == TYPE_LIVE_STREAM
                || type == TYPE_VIDEO_RELEASE
                || type == TYPE_NBC_LIVE_EMBED
                || type == TYPE_ARTICLE_IFRAME_IN_LEAD
    }

    /**
     * A video release that has no lead media at all.
     */
    fun isVideoHubArticle(article: Article) = article.type == TYPE_VIDEO_RELEASE && article.leadMedia == null

    /**
     * True only when lead media exists and its live app embed string is non-empty; null lead media
     * gives false.
     */
    fun hasIFrameContent(article: Article): Boolean {
        return !(article.leadMedia?.liveAppVideoEmbed.isNullOrEmpty())
    }

    /**
     * This method returns 0 iff Article type has no Media.
     *
     * @param article Article
     * @param isLeadArticle whether the icon is shown on the lead article
     * @return icon for specific type
     */
    fun getTypeIndicatorIcon(article: Article, isLeadArticle: Boolean): Int {
        // Video-like codes get a play badge on the lead item and a video icon elsewhere, and plain
        // galleries get gallery or photos icons. Every other code, including TYPE_GALLERY_ARTICLE,
        // yields 0, meaning no icon.
        when (article.type) {
            TYPE_VIDEO_RELEASE, TYPE_LIVE_STREAM, TYPE_ARTICLE_IFRAME_IN_LEAD, TYPE_NBC_LIVE_EMBED -> {
                return when (isLeadArticle) {
                    true -> R.drawable.play_icon_with_bg
                    false -> R.drawable.video_icon
                }
            }
            TYPE_GALLERY -> {
                return when (isLeadArticle) {
                    true -> R.drawable.gallery_icon
                    false -> R.drawable.photos_icon
                }
            }
            else -> return 0
        }
    }

    /**
     * This method handles image when no indicator applies, as we have 1 case for it which is Gallery article
     */
    fun getTypeIndicatorIcon(article: Article): Int {
        // Always asks for the lead-article variant, then maps TYPE_GALLERY_ARTICLE, which the
        // two-argument version leaves at 0, to the gallery icon.
        var typeIcon = getTypeIndicatorIcon(article, true)
        if (typeIcon == 0) {
            if (article.type == TYPE_GALLERY_ARTICLE) typeIcon = R.drawable.gallery_icon
        }
        return typeIcon
    }

    /**
     * Requests the src url found in the dart pixel of a sponsored article, once per article.
     * @param article - article holding the dart pixel markup.
     */
    fun fireDartPixel(article: Article?) {
        // Null or non-sponsored articles are ignored, as are articles already fired and those with
        // no pixel markup.
        if (article != null && article.sponsored) {
            if (article.isDartPixelFire) return //skip duplicate fire
            if (article.dartPixel.isNullOrEmpty()) return
            // The pattern is compiled on every call and only its first match is used. Markup with
            // no src attribute leaves isDartPixelFire false, so a later call parses it again.
            val matcher = Pattern.compile(DART_PIXEL_REGEX).matcher(article.dartPixel)
            if (matcher.find()) {
                val src: String = matcher.group(2)
                val nbcApiService = ApiClient.nbcApiService
                // The response body is never read; unsuccessful responses and failures are only
                // logged.
                nbcApiService.getDartPixel(src).enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (!response.isSuccessful) {
                            NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                        Log.e(LOG_TAG, "Dart Pixel request failed - " + t.message)
                    }
                })
                // Set as soon as the request is queued, not when it succeeds, so a failed request
                // is not retried for this article.
                article.isDartPixelFire = true
            }
        }
    }

    /**
     * Generate Sponsored text with proper format
     * - upper case
     * - white font
     * - fixed bg colour
     * - fixed padding (left-right: 2, top-bottom: 0)
     * @return SpannableString Sponsored spannable string
     */
    fun getSponsoredIndicatorText(context: Context): SpannableString {
        //using padding left and right
        val sponsoredText: CharSequence = "  " + context.getString(R.string.sponsored).uppercase(Locale.getDefault()) + "  "
        // The two spaces on each side act as horizontal padding inside the drawn background.
        // Uppercasing uses the device's default locale.
        val spannable = SpannableString(sponsoredText)
        val result = SpannableStringBuilder()
        // The size span takes an absolute pixel size from the dimension resource and covers the
        // whole label, padding included.
        spannable.setSpan(AbsoluteSizeSpan(context.resources.getDimensionPixelSize(R.dimen.sponsored_text_size)), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // TextPaint.ascent() is negative, so adding a fifth of it to baselineShift raises the
        // text. It is applied in both measure and draw so that layout and rendering agree. For
        // example, an ascent of -20 px shifts the baseline by -4.
        spannable.setSpan(object : MetricAffectingSpan() {
            override fun updateMeasureState(p: TextPaint) {
                p.baselineShift += (p.ascent() * 0.2).toInt()
            }

            override fun updateDrawState(tp: TextPaint) {
                tp.baselineShift += (tp.ascent() * 0.2).toInt()
            }
        }, 0, spannable.length, 0)
        //add background color by height
        spannable.setSpan(object : LineBackgroundSpan {
            // Fills a rectangle behind the label in the sponsored background color, which is
            // resolved from the resource on every draw. The edges come from pixel values returned
            // by DeviceInfo.getValuesInPixel, and the bottom edge sits 4 of those units above the
            // line's bottom.
            override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence?, start: Int, end: Int, lnum: Int) {
                p.color = ContextCompat.getColor(context, R.color.sponsored_text_background)
                val rect = Rect(start, DeviceInfo.getValuesInPixel(6), DeviceInfo.getValuesInPixel(74), bottom - DeviceInfo.getValuesInPixel(4))
                c.drawRect(rect, p)
            }
        }, 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The builder holds only this one span-carrying string. Its contents are then wrapped in a
        // new SpannableString, which keeps the spans set above.
        result.append(spannable)
        return SpannableString(result)
    }

    /**
     * Same set as isVideoArticle plus TYPE_GALLERY, but it takes a raw type code instead of an
     * Article.
     */
    fun isTypeMedia(type: Int): Boolean {
        return when(type){
            TYPE_LIVE_STREAM,
            TYPE_VIDEO_RELEASE,
            TYPE_GALLERY,
            TYPE_NBC_LIVE_EMBED,
            TYPE_ARTICLE_IFRAME_IN_LEAD-> true
            else ->false
        }
    }


}
