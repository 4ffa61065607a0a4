/*
 * Hosts a WebView that shows either a URL passed as an argument or an Article. For two article
 * types it loads the article's HTML body directly, and for other articles it loads the section
 * URL. onCreate reads the arguments, onViewCreated configures and loads the WebView, and
 * onActivityCreated fetches the shared BrowserViewModel, so the view model is still null while
 * onViewCreated runs. NbcWebViewClient sends tapped links to other apps, the device browser,
 * UrlFilter or back into the WebView, and switches the progress layout between loading, content
 * and error states. NbcWebChromeClient moves full-screen video into its own container and reports
 * the full-screen state through the view model.
 */
package com.cylara.news.fragment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsUtils
import com.cylara.news.databinding.InAppWebContainerBinding
import com.cylara.news.deeplink.UrlFilter
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.Article
import com.cylara.news.other.CPCHelper
import com.cylara.news.other.Launcher
import com.cylara.news.other.UrlHelper
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.ProgressiveFrameLayout
import com.cylara.news.viewmodel.BrowserViewModel

/**
 * Implements OnRetryListener so that the progress layout's retry action reloads the page through
 * onRetry.
 */
class BrowserFragment : NbcFragment(), ProgressiveFrameLayout.OnRetryListener {
    companion object {
        private val LOG_TAG = BrowserFragment::class.java.simpleName

        private const val ARGS_URL = "args_url"
        private const val ARGS_ARTICLE = "args_navigationID"
        private const val ARGS_ENABLE_CHROME_CLIENT = "args_webChromeClient"

        /**
         * Builds a fragment for a bare URL, which onCreate reads back into originalUrl.
         */
        fun newInstance(url: String): BrowserFragment {
            val f = BrowserFragment()
            val args = Bundle()
            args.putString(ARGS_URL, url)
            args.putBoolean(ARGS_ENABLE_CHROME_CLIENT, true)
            f.arguments = args
            return f
        }

        /**
         * Builds a fragment for an article; onViewCreated then derives originalUrl from the
         * article's locationPath.
         */
        fun newInstance(article: Article): BrowserFragment {
            val f = BrowserFragment()
            val args = Bundle()
            args.putParcelable(ARGS_ARTICLE, article)
            args.putBoolean(ARGS_ENABLE_CHROME_CLIENT, false)
            f.arguments = args
            return f
        }
    }

    /**
     * URL that onRefresh reloads and that the link rules test; for articles it is replaced in
     * onViewCreated.
     */
    private var originalUrl: String? = null
    /**
     * Set to originalUrl after a tap handled at the end of handleUrlOverriding; later taps check
     * it for shortened-link and ad-feed hosts.
     */
    private var lastOverrideUrl: String? = null
    private var article: Article? = null
    /**
     * A non-null customView means full-screen video is showing; its callback is kept so the view
     * can be released on hide.
     */
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    private lateinit var binding: InAppWebContainerBinding
    /**
     * Kept so that refreshFontSize and the article branch can change settings after setup; null
     * until onViewCreated.
     */
    private var webSettings: WebSettings? = null
    private var browserViewModel: BrowserViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        originalUrl = arguments?.getString(ARGS_URL)
        article = arguments?.getParcelable(ARGS_ARTICLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.in_app_web_container, container, false)
        return binding.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.progressiveLayout.setOnRetryListener(this)
        // Loading stays visible until onPageFinished shows content or onReceivedError shows the
        // error state.
        binding.progressiveLayout.showLoading()

        binding.webView.apply {
            settings.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
                javaScriptEnabled = true
                domStorageEnabled = true
                @Suppress("DEPRECATION")
                setAppCacheEnabled(true)
                @Suppress("DEPRECATION")
                setJavaScriptCanOpenWindowsAutomatically(true)
                @Suppress("DEPRECATION")
                userAgentString = userAgentString + "[NBC/MOBILE-ANDROID;MARKET/SITEKEY-" + ManifestUtils.getInstance().manifest.omniture.stationBusinessUnit.toLowerCase() + "]"
                @Suppress("DEPRECATION")
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                webSettings = this
            }

        }

        binding.webView.webViewClient = NbcWebViewClient()
        binding.webView.webChromeClient = NbcWebChromeClient()

        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are enabled per WebView, so this must name the same WebView that
        // loads the pages.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        // For articles, the section URL replaces any URL argument, so onRefresh and the link rules
        // use it.
        article?.let { article ->
            originalUrl = UrlHelper.getSectionUrl(article.locationPath)

            // Article types 15 and 16 are rendered from their HTML body
            if (article.type == ArticleUtils.TYPE_FB_CONTENT || article.type == ArticleUtils.TYPE_SETTINGS_WEB_CONTENT) {

                // Only the settings web content applies the user's text zoom from AppSettings.
                if (article.type == ArticleUtils.TYPE_SETTINGS_WEB_CONTENT) {
                    refreshFontSize()
                }
                // HTML bodies are laid out at device width rather than as a zoomed-out overview
                // page.
                webSettings?.apply {
                    @Suppress("DEPRECATION")
                    useWideViewPort = false
                    @Suppress("DEPRECATION")
                    loadWithOverviewMode = false
                }

                // The base URL lets relative links and assets in the body resolve; links in the
                // body then pass through handleUrlOverriding.
                binding.webView.loadDataWithBaseURL(UrlHelper.baseUrl, article.contentBody, "text/html", "UTF-8", null)
            } else if (!originalUrl.isNullOrEmpty()) {
                // Tracking info is added only to this first load; onRefresh reloads the bare
                // originalUrl.
                binding.webView.loadUrl(AnalyticsUtils.appendTrackingInfoToUrl(originalUrl!!))
            }
        } ?: run {
            // With no URL, nothing is loaded and the loading state stays on screen.
            if (!originalUrl.isNullOrEmpty()) {
                binding.webView.loadUrl(AnalyticsUtils.appendTrackingInfoToUrl(originalUrl!!))
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Activity scope shares one view model instance with the host activity and its other
        // fragments.
        browserViewModel = ViewModelProvider(activity!!).get(BrowserViewModel::class.java)
    }

    /**
     * Re-shows the WebView that onReceivedError hid, then reloads originalUrl; does nothing when
     * that URL is empty.
     */
    override fun onRefresh() {
        if (!originalUrl.isNullOrEmpty()) {
            binding.webViewContainer.visibility = View.VISIBLE
            binding.webView.visibility = View.VISIBLE
            binding.webView.loadUrl(originalUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        // The WebView is resumed and paused together with the fragment so the page's timers and
        // media stop while it is hidden.
        binding.webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
    }

    /**
     * Visibility hints pause or resume the page; the check skips hints that arrive before
     * onCreateView has set the binding.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (this::binding.isInitialized) {
            if (isVisibleToUser) {
                binding.webView.onResume()
            } else {
                binding.webView.onPause()
            }
        }
    }

    /**
     * The WebView is removed from its container before destroy, so it is no longer attached when
     * it is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        with(binding) {
            webViewContainer.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
    }

    override fun onScrollToTop() {
        // Animates scrollY from its current value to zero instead of jumping.
        ObjectAnimator.ofInt(binding.webView, "scrollY", 0).start()
    }

    /**
     * Needs an attached activity; does nothing before onViewCreated sets webSettings.
     */
    fun refreshFontSize() {
        webSettings?.apply {
            textZoom = AppSettings(activity!!).textZoomLevel
        }
    }

    /**
     * If originalUrl is empty, onRefresh loads nothing and the loading state stays.
     */
    override fun onRetry() {
        binding.progressiveLayout.showLoading()
        onRefresh()
    }

    /**
     * Both shouldOverrideUrlLoading variants lead into handleUrlOverriding, so the same rules
     * apply on old and new API levels.
     */
    inner class NbcWebViewClient : WebViewClient() {

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrlOverriding(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return handleUrlOverriding(view, url)
        }

        /**
         * Returning true tells the WebView not to load the URL itself, and false lets it load
         * normally. Rules are checked in order and the first match wins. With no activity
         * attached, every URL is left to the WebView.
         */
        private fun handleUrlOverriding(webView: WebView, url: String): Boolean {

            val activity = nbcActivity ?: return false
            val livePromotionAppLinkAndroid = ManifestUtils.getInstance().manifest.livePromotion.appLinkAndroid

            // For this SDK scheme, the URL is handed to CPCHelper before the screen closes.
            if (url.contains("nielsenappsdk://")) {
                CPCHelper.instance.setNielsenUrl(url)
                activity.finish()
                return true
            }

            if (url.contains("nielsen://close")) {
                activity.finish()
                return true
            }

            // When this page is the manifest's live-promotion link, every tap leaves the app for
            // the device browser.
            if (isAdded && originalUrl!!.equals(livePromotionAppLinkAndroid, ignoreCase = true)) {
                openDefaultBrowser(url)
                return true
            }

            // After a handled tap, if originalUrl is a shortened goo.gl link in either scheme,
            // later taps open in the device browser.
            if (lastOverrideUrl != null && (lastOverrideUrl!!.contains("http://goo.gl/") || lastOverrideUrl!!.contains("https://goo.gl/"))) {
                if (originalUrl!!.contains("http://goo.gl/")) {
                    openDefaultBrowser(url)
                    return true
                }

                if (originalUrl!!.contains("https://goo.gl/")) {
                    openDefaultBrowser(url)
                    return true
                }
            }

            // Once the last handled page is an api.taboola page, the WebView loads further links
            // itself.
            if (lastOverrideUrl != null && lastOverrideUrl!!.contains("api.taboola")) {
                return false
            }

            if (url.contains("snapchat://")) {
                openDefaultBrowser(url)
                return true
            }

            // Anything the URL filter does not explicitly decline is handled by it
            if (UrlFilter.filter(webView.context, url, true, null) != false) {
                return true
            } else if (url.startsWith("mailto:")) {
                // mailto links open the email app through Launcher.
                Launcher.openEmail(url, nbcActivity)
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } else {
                // Other URLs load in this same WebView; returning true below prevents a second,
                // default load.
                webView.loadUrl(url)
            }

            // Only the mail, dial and in-page branches reach this line, because UrlFilter matches
            // return earlier.
            lastOverrideUrl = originalUrl

            return true
        }

        /**
         * Catches failures to start the intent, such as no app handling the scheme, and logs them
         * instead of crashing.
         */
        private fun openDefaultBrowser(url: String) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error - ${e.message}, Url - ${toNonNull(url)}")
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Hides the loading indicator once any page finishes, including in-page navigations.
            binding.progressiveLayout.showContent()
        }

        /**
         * A failure on the sports app's custom scheme launches that app, or its store page if it
         * is not installed, and closes this screen. Any other failure hides the WebView and shows
         * the error state with retry.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Log.w(LOG_TAG, "Error code - $errorCode, Description - $description, Failing URL - $failingUrl")

            val activity = nbcActivity ?: return

            if (failingUrl.startsWith("air.com.nbcuni.com.nbcsports.liveextra:")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl))
                // Checks that a handler is installed before launching, so startActivity is not
                // asked for an unknown scheme.
                if (activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0) {
                    activity.startActivity(intent)
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=air.com.nbcuni.com.nbcsports.liveextra&hl=en")))
                }
                activity.finish()
            } else {
                binding.webView.visibility = View.GONE
                // A retry from this state re-shows the WebView through onRefresh.
                binding.progressiveLayout.showErrorMessage("")
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            super.onReceivedSslError(view, handler, error)
            // Cancelling refuses the connection on any certificate error, so such pages are not
            // shown.
            handler.cancel()
        }
    }

    /**
     * Swaps the WebView for a separate video container while full screen is active and restores it
     * on hide.
     */
    inner class NbcWebChromeClient : WebChromeClient() {

        private var videoProgressView: View? = null

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {

            // Only one custom view is allowed at a time; a second request is dismissed at once
            // through its own callback.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }

            // Null-safe because the view model is only set in onActivityCreated; observers learn
            // that full screen has started.
            browserViewModel?.showFullScreenLiveData?.value = true

            binding.webView.visibility = View.GONE
            binding.webVideoContainer.visibility = View.VISIBLE
            binding.webVideoContainer.addView(view)
            customView = view
            customViewCallback = callback
        }

        /**
         * Inflated once, then reused for every video load.
         */
        override fun getVideoLoadingProgressView(): View? {
            if (videoProgressView == null) {
                val inflater = LayoutInflater.from(activity)
                videoProgressView = inflater.inflate(R.layout.video_progress, null)
            }
            return videoProgressView
        }

        override fun onHideCustomView() {
            super.onHideCustomView()

            // Hide requests with nothing showing are ignored, so the teardown below runs at most
            // once per custom view.
            if (customView == null) return

            browserViewModel?.showFullScreenLiveData?.value = false

            binding.webView.visibility = View.VISIBLE
            binding.webVideoContainer.visibility = View.GONE
            binding.webVideoContainer.removeView(customView)

            // Tells the WebView the custom view is gone so that playback can return inline.
            customViewCallback?.onCustomViewHidden()

            customView?.visibility = View.GONE
            customView = null
        }

    }

}
