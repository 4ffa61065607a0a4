/*
 * Shows a traffic web page in a WebView with a banner ad below it. The URL travels through the
 * fragment arguments: newInstance stores it and onCreate reads it back. onViewCreated then shows
 * the loading state, sets up the WebView, loads the URL with tracking info and adds the ad.
 * TrafficWebViewClient switches the layout to content when a page finishes. Retry and refresh
 * reload the plain URL. The WebView follows the fragment's pause and resume and is destroyed
 * together with the view.
 */
package com.cylara.news.fragment

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.DataBindingUtil
import com.google.android.gms.ads.AdSize
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.AnalyticsUtils
import com.cylara.news.databinding.FragmentTrafficBinding
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.ProgressiveFrameLayout
import java.util.Locale

class TrafficFragment : NbcFragment(), ProgressiveFrameLayout.OnRetryListener {

    companion object {
        private const val ARG_URL = "url"

        /**
         * The URL is kept in the argument bundle so the framework can rebuild the fragment with
         * it.
         */
        fun newInstance(url: String) = TrafficFragment().apply {
            arguments = Bundle(1).apply {
                putString(ARG_URL, url)
            }
        }
    }

    /**
     * Assigned in onCreateView, so the lifecycle methods and callbacks below only read it after
     * the view exists.
     */
    private lateinit var binding: FragmentTrafficBinding

    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when the fragment is built without newInstance, and onViewCreated then
        // asserts it is non-null.
        url = arguments?.getString(ARG_URL)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = DataBindingUtil
        .inflate<FragmentTrafficBinding>(inflater, R.layout.fragment_traffic, container, false)
        .also { binding = it }
        .root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loading state stays until TrafficWebViewClient.onPageFinished calls showContent; a
        // retry from this layout comes back through onRetry.
        binding.progressiveLayout.run {
            setOnRetryListener(this@TrafficFragment)
            showLoading()
        }

        binding.webView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = false
            loadWithOverviewMode = false
            setAppCacheEnabled(true)
            javaScriptCanOpenWindowsAutomatically = true
            // Tag the user agent with the station's site key
            userAgentString = "$userAgentString" +
                "[NBC/MOBILE-ANDROID;" +
                "MARKET/SITEKEY-${ManifestUtils.getInstance().manifest.omniture.stationBusinessUnit.lowercase(Locale.getDefault())}]"
        }

        // A custom client is needed so that page-finish events reach this fragment.
        binding.webView.webViewClient = TrafficWebViewClient()

        // Compatibility mode lets an HTTPS page load some HTTP subresources.
        binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        // Only this first load gets the tracking info appended; onRefresh reloads the plain url.
        binding.webView.loadUrl(AnalyticsUtils.appendTrackingInfoToUrl(url!!))
        // The page view is recorded once per view creation, not on each refresh.
        AnalyticsManager.getInstance().trackTrafficPageView(url!!)

        showAds()
    }

    /**
     * ObjectAnimator with a single value reads the current scrollY as the start and animates it
     * down to 0.
     */
    override fun onScrollToTop() {
        ObjectAnimator.ofInt(
            binding.webView,
            "scrollY",
            0
        ).start()
    }

    /**
     * The loading state is shown again so that the next onPageFinished can switch back to content.
     */
    override fun onRetry() {
        binding.progressiveLayout.showLoading()
        onRefresh()
    }

    override fun onRefresh() {
        // With a null or empty url nothing loads, and the layout keeps whatever state it was in.
        if (!url.isNullOrEmpty()) {
            binding.webView.loadUrl(url)
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the fragment's lifecycle so the WebView resumes with it, and onPause below
        // pauses it.
        binding.webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is detached from contentLayout before destroy() is called.
        binding.contentLayout.removeView(binding.webView)
        binding.webView.removeAllViews()
        binding.webView.destroy()
    }

    /**
     * Inner so it can reach binding; every finished page, including later navigations, switches to
     * content.
     */
    inner class TrafficWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            binding.progressiveLayout.showContent()
        }
    }

    /**
     * A new banner view is built each time the view is created and tied to viewLifecycleOwner;
     * adListener shows or hides the container.
     */
    private fun showAds() {
        NBCAdView(requireContext()).apply {
            binding.adView.addView(this)
            setAdSize(AdSize.BANNER)
                .setAdUnit(NBCAdView.TRAFFIC_CATEGORY)
                .setContentUrl(NBCAdView.TRAFFIC_PATH)
                .setAdListener(adListener)
                .setLifeCycleOwner(viewLifecycleOwner).loadAd()
        }
    }

    /**
     * Built with the fragment, but it only touches binding when a callback fires after the ad
     * loads or fails.
     */
    private val adListener = object : NBCAdView.NBCAdListener {
        override fun onAdLoaded(adView: NBCAdView) {
            binding.adView.visibility = View.VISIBLE
        }

        override fun onAdFailed() {
            binding.adView.visibility = View.GONE
        }
    }
}
