/*
 * Shows an article's HTML body in a WebView inside a progress layout, and handles link taps
 * itself. newInstance puts the Article into the fragment arguments, and onCreate reads it back.
 * onViewCreated then sets up the WebView settings, client, cookies and text zoom, and loads the
 * body against a base URL. The loading state stays until TermsWebViewClient.onPageFinished
 * switches to the content, and onRetry reloads the same body. Tapped links go one of three ways:
 * mailto links open the email launcher, certain short links open the external browser, and all
 * others load in the same WebView and are remembered in checkUrl.
 */
package com.cylara.news.fragment

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.databinding.DataBindingUtil

import com.cylara.news.R
import com.cylara.news.databinding.FragmentTermsBinding
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.Article
import com.cylara.news.other.Launcher
import com.cylara.news.other.UrlHelper
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.ProgressiveFrameLayout

class TermsFragment : NbcFragment(), ProgressiveFrameLayout.OnRetryListener {
    /**
     * Set in onCreate from the fragment arguments; the !! there throws if the fragment was not
     * built through newInstance.
     */
    private lateinit var article: Article
    private lateinit var binding: FragmentTermsBinding

    private lateinit var webSettings: WebSettings
    /**
     * Holds the last URL loaded by shouldOverrideUrlLoading. It is null until the first link tap
     * and is read by the short-link check on the next tap.
     */
    private var checkUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        article = arguments?.getParcelable<Article>(ARG_ARTICLE)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_terms, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loading indicator stays until onPageFinished calls showContent, and onRetry uses the
        // same path.
        binding.progressiveLayout.setOnRetryListener(this)
        binding.progressiveLayout.showLoading()

        with(binding.webView) {
            webSettings = settings.apply {
                useWideViewPort = true
                loadWithOverviewMode = true

                javaScriptEnabled = true
                domStorageEnabled = true
                setAppCacheEnabled(true)
                javaScriptCanOpenWindowsAutomatically = true
                // Appends a bracketed tag to the WebView's default user agent; the tag holds the
                // manifest's station business unit, lower-cased.
                userAgentString = userAgentString + "[NBC/MOBILE-ANDROID;MARKET/SITEKEY-" + ManifestUtils.getInstance().manifest.omniture.stationBusinessUnit.toLowerCase() + "]"
            }
            webViewClient = TermsWebViewClient()

            // Compatibility mode lets the platform decide which http resources may load inside
            // https pages.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
        }

        // Relies on webSettings being assigned above; reading it earlier would throw because it is
        // lateinit.
        refreshFontSize()
        // Replaces the true values set in the apply block before the first load, so the body is
        // laid out at the device width.
        webSettings.useWideViewPort = false
        webSettings.loadWithOverviewMode = false
        // The base URL gives relative links and resources in the body a host to resolve against.
        binding.webView.loadDataWithBaseURL(UrlHelper.baseUrl, article.contentBody, "text/html", "UTF-8", null)
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaches the WebView from its parent first, then clears its children and destroys it
        // last.
        binding.progressiveLayout.removeView(binding.webView)
        binding.webView.removeAllViews()
        binding.webView.destroy()
    }

    override fun onScrollToTop() {
        // Animates scrollY from its current value down to 0.
        ObjectAnimator.ofInt(binding.webView, "scrollY", 0).start()
    }

    fun refreshFontSize() {
        // activity!! throws if the fragment is not attached, so call this only while it is
        // attached.
        val appSettings = AppSettings(activity!!)
        webSettings.textZoom = appSettings.textZoomLevel
    }

    override fun onRetry() {
        binding.progressiveLayout.showLoading()
        binding.webView.loadDataWithBaseURL(UrlHelper.baseUrl, article.contentBody, "text/html", "UTF-8", null)
    }

    inner class TermsWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            binding.progressiveLayout.showContent()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false with no host activity lets the WebView load the URL itself.
            if (nbcActivity == null) {
                return false
            }

            if (url.startsWith("mailto:")) {
                Launcher.openEmail(url, nbcActivity)
                return true
            }

            // goo.gl short links are handed to the external browser
            if (checkUrl != null && (checkUrl?.contains("http://goo.gl/")!! || url.contains("https://goo.gl/")) && (url.contains("http://goo.gl/") || url.contains("https://goo.gl/"))) {
                openDefaultBrowser(url)
                return true
            }

            // Loading here and returning true keeps navigation in this client, and the URL becomes
            // checkUrl for the next tap.
            binding.webView.loadUrl(url)
            checkUrl = url

            return true
        }

        private fun openDefaultBrowser(url: String) {
            try {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (ex: Exception) {
                // Any failure, such as no app to handle the intent, is only logged.
                Log.e(LOG_TAG, "Error - " + ex.message + ", Url - " + toNonNull(url))
            }
        }
    }

    companion object {
        private val LOG_TAG: String = TermsFragment::class.toString()

        private const val ARG_ARTICLE = "article"

        /**
         * onCreate requires ARG_ARTICLE, so create the fragment through this factory.
         */
        fun newInstance(article: Article): TermsFragment {
            val fragment = TermsFragment()
            val args = Bundle()
            args.putParcelable(ARG_ARTICLE, article)
            fragment.arguments = args
            return fragment
        }
    }
}
