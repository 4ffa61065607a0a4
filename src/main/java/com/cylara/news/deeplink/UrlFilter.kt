/*
 * Routes an incoming link or push payload to the screen that should show it, or reports that the
 * caller must handle it. filter first maps a few bare keywords onto the app's own scheme through
 * specialPushCasesFilter and the manifest, then branches on the scheme: file links are rebased
 * onto the base URL, tel links open the dialer, app-scheme links dispatch on their authority, and
 * http(s) links on the manifest's domain resolve to a content id or a navigation section. Content
 * lookups and section probes run asynchronously through ArticleUtils or ApiClient. Their callbacks
 * start the target activity, report failures to the hosting activity, and finish a splash screen.
 * Whatever is not handled falls back to the in-app browser unless the caller is already the
 * browser.
 */
package com.cylara.news.deeplink

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.webkit.URLUtil
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.BrowserActivity
import com.cylara.news.activity.NbcActivity
import com.cylara.news.activity.SplashActivity
import com.cylara.news.activity.SubmitMediaActivity
import com.cylara.news.activity.VideoDetailActivity
import com.cylara.news.api.ApiClient
import com.cylara.news.enums.PushFailureType
import com.cylara.news.gallery.GalleryDetailActivity
import com.cylara.news.model.Article
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.PushResult
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.newnav.section.SectionActivity
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.other.Global
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.UrlHelper
import com.cylara.news.settings.AppSettings
import com.cylara.news.settings.SettingsActivity
import com.cylara.news.utils.AdUtils
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.Toast
import java.net.URISyntaxException
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Stateless router; every decision reads ManifestUtils and NavigationManager singletons at call
 * time, so results change as the manifest or menus load.
 */
object UrlFilter {
    /**
     * These strings are compared against the authority of app-scheme links in filter, and some
     * also build the rewritten keyword links.
     */
    const val FEATURE = "feature"
    private const val SECTION = "section"
    const val ARTICLE = "article"
    const val EMBED = "embed"
    private const val GALLERY = "gallery"
    const val TVE = "tve"
    private const val LIVE = "live"
    private const val PROMOTION = "promotion"
    const val UGC = "ugc"
    const val SETTINGS = "settings"
    private const val FILE = "file"
    private const val VIDEO_PLAYER = "videoplayer"
    const val WEATHER: String = "weather"
    const val INTENT: String = "intent"

    /**
     * Filters the URL to determine what hierarchy is needed to open the link.
     */
    @JvmOverloads
    fun filter(
        context: Context,
        url: String?,
        isBrowserActivity: Boolean,
        pushId: String?,
        subSection: String? = null,
        articleContent: Article? = null
    ): Boolean? {
        // value is the working copy that keyword rewrites and file rebasing replace, while url
        // stays the original and is what the dialer, intent parsing and every browser fallback
        // receive.
        var value = url
        //something is not right, so just return false
        if (value.isNullOrEmpty()) {
            return false
        }

        // A payload such as " weather " is trimmed and matched here, then rewritten below to
        // "<market_scheme>://weather" so it reaches the WEATHER authority branch. With a null
        // manifest nothing is matched and the value passes through unchanged.
        val urlFilterResult = specialPushCasesFilter(
            value,
            ManifestUtils.getInstance().manifest
        )
        when (urlFilterResult.resultType) {
            UrlFilterResult.Type.WEATHER_HOME -> {
                value = context.getString(R.string.market_scheme) + "://" + WEATHER
            }

            UrlFilterResult.Type.INAPP_SETTINGS -> {
                value = context.getString(R.string.market_scheme) + "://" + SETTINGS
            }

            UrlFilterResult.Type.INAPP_UGC -> {
                value = context.getString(R.string.market_scheme) + "://" + UGC
            }

            UrlFilterResult.Type.TVE_LIVE -> {
                value =
                    context.getString(R.string.market_scheme) + "://" + TVE + "/?type=" + LIVE
            }

            else -> {}
        }
        // scheme and path are vars because a file link replaces them with those of the rebased
        // URL.
        var uri = Uri.parse(value)
        var scheme = uri.scheme
        var path = uri.path

        //not handling for empty scheme
        if (scheme == null) {
            // A schemeless value such as an unmatched bare keyword is reported as handled although
            // nothing is launched.
            return true
        }

        //handle file
        if (isFile(scheme)) {
            // Only the path is kept: the file link's authority and query are dropped. The rebased
            // URL then continues through the later checks under the base URL's own scheme,
            // typically reaching the domain handling.
            value = context.getString(R.string.base_url) + path
            uri = Uri.parse(value)
            scheme = uri.scheme
            path = uri.path
        }

        //handling for phone schema
        if (isTelephoneSchema(scheme)) {
            // ACTION_DIAL only opens the dialer with the number filled in; no call is placed. The
            // result is true whether or not the device can dial.
            if (DeviceInfo.canMakeCalls()) {
                val callIntent = Intent()
                callIntent.action = Intent.ACTION_DIAL
                callIntent.data = Uri.parse(url)
                context.startActivity(callIntent)
            } else {
                Toast.makeToast(context, "Device does not support phone calls")
            }
            return true
        }
        //handle markets schema
        if (isMarketSchema(context, scheme)) {
            // The authority selects the branch, for example "<market_scheme>://section?path=x"
            // gives "section". A null or unmatched authority skips the whole block, and because
            // the scheme is not http(s) the link ends at the browser fallback.
            val authority = getAuthorityForMarketSchema(value)
            if (authority != null) {
                when (authority) {
                    INTENT -> {
                        try {
                            // The original url, not value, is parsed as an intent URI; a parse
                            // failure is swallowed and leads to false.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            if (intent != null) {
                                // Forcing BROWSABLE and clearing component and selector means only
                                // activities that accept browsable links can match, and the link
                                // cannot target a specific component.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                // Clearing the read, write, persistable and prefix grant bits
                                // keeps the launched activity from receiving URI permissions
                                // through this intent.
                                intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                                // The intent is started only when some activity resolves it;
                                // otherwise false tells the caller nothing was opened.
                                if (context.packageManager.resolveActivity(
                                        intent,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    ) != null
                                ) {
                                    context.startActivity(intent)
                                    return true
                                }
                            }
                        } catch (e: URISyntaxException) {
                        }
                        return false
                    }
                    FEATURE -> {
                        val id = uri.getQueryParameter("id")
                        // This local value shadows the outer one; a link without a path parameter
                        // is rejected with false.
                        val value: String = uri.getQueryParameter("path") ?: return false
                        val menu = NavigationMenu()
                        menu.title = ""
                        // Without an id the path is opened as a plain section under the section
                        // base URL. With an id both path and id go onto the feature base URL,
                        // which must then be set in the manifest because of the non-null
                        // assertion.
                        if (id == null) {
                            menu.typeName = "section"
                            menu.location =
                                UrlHelper.addParams(
                                    ManifestUtils.getInstance().manifest.appBaseUrls.section,
                                    value
                                )
                        } else {
                            menu.typeName = "feature"
                            menu.location =
                                UrlHelper.addParams(
                                    ManifestUtils.getInstance().manifest.appBaseUrls.feature!!,
                                    value,
                                    id
                                )
                        }

                        context.startActivity(SectionActivity.getIntent(context, menu))
                        return true
                    }

                    // Both appschema and fallback come from the link's query; a missing appschema
                    // returns false before anything starts.
                    PROMOTION -> {
                        val appSchema = uri.getQueryParameter("appschema")
                        val fallback = uri.getQueryParameter("fallback")

                        val appSchemaUri = Uri.parse(appSchema ?: return false)
                        val appSchemaIntent    = Intent(Intent.ACTION_VIEW, appSchemaUri)
                        appSchemaIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Test if an installed app can handle the Intent
                        val matches = context.packageManager.queryIntentActivities(
                            appSchemaIntent,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )
                        // Open it there, otherwise open the fallback
                        if (matches.isNotEmpty()) {
                            // At least one installed activity matched the appschema intent, so it
                            // is sent there.
                            context.startActivity(appSchemaIntent)
                        } else {
                            // With no handler the fallback is required; if it is missing the
                            // result is false, not the browser.
                            val fallbackUri = Uri.parse(fallback ?: return false)
                            val fallbackIntent = Intent(Intent.ACTION_VIEW, fallbackUri)
                            fallbackIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                            context.startActivity(fallbackIntent)
                        }
                        return true
                    }

                    // The content is fetched asynchronously, so null is returned at once and the
                    // callbacks decide what opens.
                    ARTICLE -> {
                        val contentId = uri.getQueryParameter("id")
                        ArticleUtils.fetchContentFromNetwork(contentId, object : ArticleUtils.ArticleUtilsListener {
                            // A gallery-type result opens the gallery screen with the push section
                            // key, and anything else goes through launchArticle for the live-TV
                            // check.
                            override fun onSuccess(pushResult: PushResult) {
                                if (pushResult.article.type == ArticleUtils.TYPE_GALLERY) {
                                    val galleryIntent = Intent(context, GalleryDetailActivity::class.java)
                                    galleryIntent.putExtra(GalleryDetailActivity.EXTRA_ARTICLE_ID, pushResult.article.contentID)
                                    galleryIntent.putExtra(GalleryDetailActivity.EXTRA_SECTION_KEY, context.getString(R.string.push_notification_content))
                                    context.startActivity(galleryIntent)
                                } else {
                                    launchArticle(context, pushResult, pushId)
                                }
                                // Finishing the splash screen after launching keeps Back from
                                // returning to it.
                                if (context is SplashActivity) {
                                    context.finish()
                                }
                            }

                            // Both failure callbacks cast context to the app's base activity, so
                            // this path needs an activity of that type as context.
                            override fun onFailure(throwable: Throwable?) {
                                NbcErrorResponseCaller.logError(contentId, throwable)
                                (context as NbcActivity).onFailure(PushFailureType.NETWORK_ERROR,contentId)
                                if (context is SplashActivity) {
                                    (context as NbcActivity).finish()
                                }
                            }

                            override fun onFailure(response: Response<*>) {
                                NbcErrorResponseCaller.logError(contentId, response)
                                (context as NbcActivity).onFailure(PushFailureType.NETWORK_ERROR,contentId)
                                if (context is SplashActivity) {
                                    (context as NbcActivity).finish()
                                }
                            }
                        })
                        return null
                    }

                    // A missing type is treated as live. When live TV is disabled in the manifest
                    // nothing opens, yet true is still returned.
                    TVE -> {
                        val type = uri.getQueryParameter("type")
                        //handle live player
                        val typeCheck = type ?: LIVE
                        if (typeCheck == LIVE) {
                            //if tv enable/disabled
                            if (ManifestUtils.getInstance().manifest.tve.isTVLiveEnable) {
                                val intent = Intent(context, HomeActivity::class.java)
                                intent.putExtra("TVE_WATCH_LIVE_TV_NOW", true)
                                context.startActivity(intent)
                            }
                            return true
                        }
                    }

                    // The submit-media screen is opened without any extras from the link.
                    UGC -> {
                        val ugcIntent = Intent(context, SubmitMediaActivity::class.java)
                        context.startActivity(ugcIntent)
                        return true
                    }

                    FILE -> {
                        val assetPageUrl = "https://" + url!!.replace("file:///android_asset/", "")
                        val browserIntent = Intent(context, BrowserActivity::class.java)
                        browserIntent.putExtra("url", assetPageUrl)
                        context.startActivity(browserIntent)
                        return true
                    }

                    // The id parameter feeds both embed types; an unknown or missing type opens
                    // nothing but still returns true.
                    EMBED -> {
                        val id = uri.getQueryParameter("id")
                        when (uri.getQueryParameter("type")) {

                            // The video article is fetched first because the ad site section is
                            // derived from its item modules before the video screen opens.
                            // subSection and articleContent from the caller are passed through
                            // unchanged.
                            VIDEO_PLAYER-> {
                                ArticleUtils.fetchContentFromNetwork(id, object: ArticleUtils.ArticleUtilsListener {
                                    override fun onSuccess(pushResult: PushResult) {
                                        val sectionName = AdUtils.getFwSiteSectionId(context, Global.getInstance().getItemModulesForArticle(pushResult.article))
                                        context.startActivity(VideoDetailActivity.getIntent(context, pushResult.article, sectionName, subSection, articleContent))
                                        if (context is SplashActivity) {
                                            context.finish()
                                        }
                                    }

                                    override fun onFailure(throwable: Throwable?) {
                                        NbcErrorResponseCaller.logError(id, throwable)
                                        (context as NbcActivity).onFailure(PushFailureType.NETWORK_ERROR,id)
                                        if (context is SplashActivity) {
                                            (context as NbcActivity).finish()
                                        }
                                    }

                                    override fun onFailure(response: Response<*>) {
                                        NbcErrorResponseCaller.logError(id, response)
                                        (context as NbcActivity).onFailure(PushFailureType.NETWORK_ERROR, id)
                                        if (context is SplashActivity) {
                                            (context as NbcActivity).finish()
                                        }
                                    }
                                })
                                return null
                            }

                            // The gallery opens directly by id with the embed flag, so it is not
                            // fetched here.
                            GALLERY -> {
                                val galleryIntent =
                                    Intent(context, GalleryDetailActivity::class.java)
                                galleryIntent.putExtra(GalleryDetailActivity.EXTRA_ARTICLE_ID, id)
                                galleryIntent.putExtra(GalleryDetailActivity.EXTRA_IS_EMBED_GALLERY, true)
                                context.startActivity(galleryIntent)
                            }

                            else -> {}
                        }
                        return true
                    }

                    // Home is asked to jump to weather, with a second flag marking the jump as
                    // coming from a push.
                    WEATHER -> {
                        val weatherIntent = Intent(context, HomeActivity::class.java)
                        weatherIntent.putExtra("GO_TO_WEATHER", true)
                        weatherIntent.putExtra("WEATHER_HOME_PUSH", true)
                        context.startActivity(weatherIntent)
                        return true
                    }

                    SETTINGS -> {
                        val settingsIntent = Intent(context, SettingsActivity::class.java)
                        context.startActivity(settingsIntent)
                        return true
                    }

                    // Same as the feature branch without an id: a required path appended to the
                    // section base URL.
                    SECTION -> {
                        val value: String = uri.getQueryParameter("path") ?: return false
                        val menu = NavigationMenu()
                        menu.typeName = "section"
                        menu.title = ""
                        menu.location =
                            UrlHelper.addParams(
                                ManifestUtils.getInstance().manifest.appBaseUrls.section,
                                value
                            )

                        context.startActivity(SectionActivity.getIntent(context, menu))
                        return true
                    }

                    else -> {}
                }
            }
        }
        //our domain
        if (isHttp(scheme) && isCurrentDomain(uri.host)) {
            // Inside the browser activity, same-domain links return false so the web view keeps
            // loading them itself.
            if (isBrowserActivity) {
                return false
            }
            // For example, a path ending in "/1234567.html" yields "1234567" and is opened as
            // native content; no id sends the link to the section lookup instead.
            val contentIdString = getContentIdFromPathAndQueryString(path, uri.query)
            if (!contentIdString.isNullOrEmpty()) {
                ArticleUtils.fetchContentFromNetwork(contentIdString, object : ArticleUtils.ArticleUtilsListener {
                    override fun onSuccess(pushResult: PushResult) {
                        // This matches the placeholder set by the loose numeric fallback in
                        // getContentIdFromPathAndQueryString, so those links report
                        // ARTICLE_NOT_AVAILABLE and open nothing.
                        if (pushResult.article?.contentID != null && pushResult.article?.contentID == "12345") {
                            (context as NbcActivity).onFailure(PushFailureType.ARTICLE_NOT_AVAILABLE,contentIdString)
                            return
                        }
                        // The non-null assertion makes a result without an article throw here.
                        if (pushResult.article!!.type == ArticleUtils.TYPE_GALLERY) {
                            val galleryIntent = Intent(context, GalleryDetailActivity::class.java)
                            galleryIntent.putExtra(GalleryDetailActivity.EXTRA_ARTICLE_ID, pushResult.article.contentID)
                            galleryIntent.putExtra(GalleryDetailActivity.EXTRA_SECTION_KEY, context.getString(R.string.push_notification_content))
                            context.startActivity(galleryIntent)
                        } else {
                            launchArticle(context, pushResult, pushId)
                        }
                        if (context is SplashActivity) {
                            context.finish()
                        }
                    }

                    // Failures on this path log the full URI rather than the id, while the hosting
                    // activity is still given the id.
                    override fun onFailure(throwable: Throwable?) {
                        NbcErrorResponseCaller.logError(uri.toString(), throwable)
                        (context as NbcActivity).onFailure(PushFailureType.NETWORK_ERROR,contentIdString)
                        if (context is SplashActivity) {
                            (context as NbcActivity).finish()
                        }
                    }

                    override fun onFailure(response: Response<*>) {
                        NbcErrorResponseCaller.logError(uri.toString(), response)
                        (context as NbcActivity).onFailure(PushFailureType.NETWORK_ERROR,contentIdString)
                        if (context is SplashActivity) {
                            (context as NbcActivity).finish()
                        }
                    }
                })
                return null
            } else {
                //check if current section or subsection
                val menus = NavigationManager.getInstance().navigationMenus
                // With no navigation menus loaded the section lookup is skipped and the link
                // reaches the browser fallback.
                if (menus != null) {
                    if (path.isNullOrEmpty()) {
                        return false
                    }
                    //appending "/"
                    if (!path.endsWith("/")) {
                        // Normalizing to a trailing slash lets "/news" and "/news/" match the same
                        // menu entry in getNavigationItem.
                        path = "$path/"
                    }

                    // A matching menu entry becomes the selected section in NavigationManager
                    // before the probe below. An unmatched path is tagged REMOTE_SECTION.
                    var navigationItem = getNavigationItem(path, menus)
                    if (navigationItem != null) {
                        //set current section
                        NavigationManager.getInstance()
                            .setSelectedSection(navigationItem.section, navigationItem.subSection)
                    } else {
                        navigationItem  = UrlFilterResult()
                        navigationItem.resultType = UrlFilterResult.Type.REMOTE_SECTION
                    }
                    navigationItem.sectionUrl = path

                    //opening feature / deeplink / remote
                    val menu = NavigationMenu()
                    menu.typeName = "section"
                    menu.title = ""
                    // The section endpoint is probed with this path before any screen opens,
                    // because only the response shows whether the app can render it natively.
                    menu.location =
                        UrlHelper.addParams(ManifestUtils.getInstance().manifest.appBaseUrls.section, path)
                    val articlesCall = ApiClient.nbcApiService.getArticles(menu.location)
                    articlesCall.enqueue(object : Callback<NavigationMenuModule?> {
                        override fun onResponse(
                            call: Call<NavigationMenuModule?>,
                            response: Response<NavigationMenuModule?>
                        ) {
                            //launch section, if endpoint return response
                            if (response.isSuccessful) {
                                // A successful response with at least one module opens the feature
                                // screen. An error status, an empty body or a network failure
                                // opens the original url in the browser.
                                val items = response.body()?.modules
                                if (!items.isNullOrEmpty()) {
                                    Launcher.launchFeatureActivity((context as NbcActivity), menu)
                                    return
                                }
                            }

                            //launch webview
                            launchBrowser(context,url!!)
                        }

                        override fun onFailure(
                            call: Call<NavigationMenuModule?>,
                            t: Throwable
                        ) {
                            //launch webview
                            launchBrowser(context,url!!)
                        }
                    })
                    // true is returned before the probe finishes; the outcome is handled only in
                    // the callbacks.
                    return true
                }
            }
        }

        // The final fallback: outside the browser any unhandled link opens there, while inside it
        // false lets the web view continue.
        if (!isBrowserActivity) {
            launchBrowser(context,url!!)
            return true
        }
        return false
    }


    /**
     * The browser screen reads the URL from the "url" extra.
     */
    private fun launchBrowser(context : Context, value: String) {
        val intent = Intent(context, BrowserActivity::class.java)
        intent.putExtra("url", value)
        context.startActivity(intent)
    }

     /**
      * The push id extra is added only when pushId is non-null and non-empty, so the detail screen
      * can tell push launches apart.
      */
     private fun launchArticleDetailActivity(context: Context, pushResult: PushResult, pushId: String?) {
        val articleDetailIntent = Intent(context, ArticleDetailActivity::class.java)
        articleDetailIntent.putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, pushResult.article.contentID)
        articleDetailIntent.putExtra(ArticleDetailActivity.EXTRA_SECTION_KEY, context.getString(R.string.push_notification_content))
        if (pushId?.isEmpty() == false) {
            articleDetailIntent.putExtra(ArticleDetailActivity.EXTRA_PUSH_ID, pushId)
        }
        context.startActivity(articleDetailIntent)
    }

    /**
     * The article travels as a Parcelable extra next to the watch-live flag, so the cast needs
     * Article to implement Parcelable.
     */
    private fun launchUnAuthenticatedTve(context: Context, pushResult: PushResult) {
        val intent = Intent(context, HomeActivity::class.java)
        intent.putExtra("LCB_ARTICLE", pushResult.article as Parcelable)
        intent.putExtra("TVE_WATCH_LIVE_TV_NOW", true)
        context.startActivity(intent)
    }

    /**
     * The view model comes from the activity's own ViewModelProvider, so context must be the app's
     * base activity. Live TV is chosen only when the manifest enables it, the article has lead
     * media and isCustomPlayer accepts that media for the stored TVE authentication state;
     * otherwise the article detail screen opens.
     */
    private fun launchArticle(context: Context, pushResult: PushResult, pushId: String?) {
        val media = pushResult.article.leadMedia
        val liveStreamingVideoViewModel = ViewModelProvider(context as NbcActivity).get(
            LiveStreamingVideoViewModel::class.java
        )
        val appSettings = AppSettings(context)
        val isWatchLiveEnabled =
            ManifestUtils.getInstance().isWatchLiveTvEnabled
        if (isWatchLiveEnabled && media != null
            && liveStreamingVideoViewModel.isCustomPlayer(appSettings.isTveAuthenticated, media)
        ) {
            launchUnAuthenticatedTve(context, pushResult)
        } else {
            launchArticleDetailActivity(context, pushResult, pushId)
        }
    }


    /**
     * Gets article id from path and query string.
     */
    private fun getContentIdFromPathAndQueryString(path: String?, query: String?): String? {
        // The result stays null when the path is null or empty.
        var value: String? = null

        //trying to find and return contentId
        if (!path.isNullOrEmpty()) {
            // Matches digits, a dot and up to four word characters at the end;
            // "/story/1234567.html" gives group 1 as "1234567".
            val matcher =
                Pattern.compile("(\\d+)\\.(\\w{0,4}$)").matcher(path)
            if (matcher.find()) {
                value = matcher.group(1)
            } else {
                // The query is tried only when the path has no match. When a non-empty query also
                // fails, the WP and loose fallbacks are skipped and null is returned.
                if (!query.isNullOrEmpty()) {
                    val queryMatcher =
                        Pattern.compile("(\\d+)\\.(\\w{0,4}$)").matcher(query)
                    if (queryMatcher.find()) {
                        value = queryMatcher.group(1)
                    }
                } else {
                    //fall back to the WP-style id, then to a loose numeric pattern
                    value = DeepLinkingHelper.getContentIdFromWP(path)
                    if (value == null) {
                        // For example "/story/123/" matches: "123", then "/", then empty digits,
                        // no dot and an empty suffix at the end.
                        val looseIdMatcher =
                            Pattern.compile("(\\d+)([^A-Za-z0-9]+)(\\d*)(\\.?)(\\w{0,4}$)")
                                .matcher(path)
                        if (looseIdMatcher.find()) {
                            //placeholder id, reported later as an unavailable article
                            value = "12345"
                        }
                    }
                }
            }
        }
        return value
    }

    /**
     * Top-level entries are checked in list order, and each entry's subsections are checked right
     * after it; the first match wins. A match is equality ignoring case, a location ending with
     * the path, or a location ending with the path minus its last character. For example "/news/"
     * matches a location ending in "/news" through the third test. The path must be non-empty,
     * which filter guarantees because it appends "/".
     */
    private fun getNavigationItem(
        path: String,
        items: List<NavigationMenu>
    ): UrlFilterResult? {
        val navigationItem = UrlFilterResult()
        for (item in items) {
            if (item.location.equals(path, ignoreCase = true) ||
                item.location.endsWith(path) || item.location.endsWith(path.substring(0, path.length - 1))
            ) {
                navigationItem.resultType = UrlFilterResult.Type.SECTION
                navigationItem.section = item
                return navigationItem
            }
            if (item.hasSubNavigationMenus()) {
                for (subNavigationItem in item.items) {
                    // Subsection entries and their locations may be null and are skipped; a match
                    // records both the subsection and its parent.
                    if (subNavigationItem?.location != null) {
                        if (subNavigationItem.location.equals(path, ignoreCase = true) ||
                            subNavigationItem.location.endsWith(path) ||
                            subNavigationItem.location.endsWith(path.substring(0, path.length - 1))
                        ) {
                            navigationItem.resultType = UrlFilterResult.Type.SUB_SECTION
                            navigationItem.subSection = subNavigationItem
                            navigationItem.section = item
                            return navigationItem
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * A null or empty host counts as current. A null manifest or domain makes any non-empty host
     * compare false.
     */
    private fun isCurrentDomain(host: String?): Boolean {
        return if (!host.isNullOrEmpty()) {
            ManifestUtils.getInstance().manifest?.domain.equals(host, ignoreCase = true)
        } else {
            true
        }
    }

    /**
     * With an empty eid or a null manifest the result keeps the type it was constructed with.
     * Otherwise the default is UNKNOWN, and the first matching keyword sets the type.
     */
    fun specialPushCasesFilter(eid: String, manifest: Manifest?): UrlFilterResult {
        val urlFilterResult = UrlFilterResult()
        if (!eid.isNullOrEmpty() && manifest != null) {
            urlFilterResult.resultType = UrlFilterResult.Type.UNKNOWN
            //handle TVE
            if (eid.equals(manifest.tve.pushDeepLink, ignoreCase = true)) {
                if (manifest.tve.isTVLiveEnable) {
                    urlFilterResult.resultType = UrlFilterResult.Type.TVE_LIVE
                } else {
                    urlFilterResult.resultType = UrlFilterResult.Type.WEATHER_HOME
                }
            }
            //handle weather
            else if (eid.trim { it <= ' ' }.equals(WEATHER, ignoreCase = true)) {
                urlFilterResult.resultType = UrlFilterResult.Type.WEATHER_HOME
            }
            //handle in app settings
            else if (eid.trim { it <= ' ' }.equals(SETTINGS, ignoreCase = true)) {
                urlFilterResult.resultType = UrlFilterResult.Type.INAPP_SETTINGS
            }
            //handle in app ugc
            else if (eid.trim { it <= ' ' }.equals(UGC, ignoreCase = true)) {
                urlFilterResult.resultType = UrlFilterResult.Type.INAPP_UGC
            }
        }
        return urlFilterResult
    }

    private fun isMarketSchema(context: Context, scheme: String?): Boolean {
        // The app's own scheme comes from a string resource and is compared ignoring case.
        return scheme.equals(context.getString(R.string.market_scheme), ignoreCase = true)
    }

    private fun isFile(scheme: String?): Boolean {
        return scheme.equals(FILE, ignoreCase = true)
    }

    fun isTelephoneSchema(scheme: String?): Boolean {
        return scheme.equals("tel", ignoreCase = true)
    }

    fun isHttp(scheme: String?): Boolean {
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    /**
     * Any string URLUtil accepts as a valid URL counts as recognized. Anything else is
     * unrecognized unless it is one of the special keywords. With a null manifest the result type
     * is left as constructed, so the comparison with UNKNOWN depends on that default.
     */
    private fun isUnrecognizedUrl(context: Context, url: String): Boolean {
        if (URLUtil.isValidUrl(url)) {
            return false
        }
        val isUrlNeedsToOpenBrowser = specialPushCasesFilter(
            url,
            ManifestUtils.getInstance().manifest
        ).resultType == UrlFilterResult.Type.UNKNOWN
        return isUrlNeedsToOpenBrowser
    }

    /**
     * Returns the authority of the parsed URL, for example "feature" for
     * "<market_scheme>://feature?id=1".
     */
    fun getAuthorityForMarketSchema(url: String?): String? {
        val uri = Uri.parse(url)
        return uri.authority
    }

}
