/*
 * Wraps one PublisherAdView and turns the fields set by the chained setters into one ad request
 * when a load call runs. loadAd and loadWeatherAd each collect only their own targeting. They then
 * hand the builder to request, which adds the content URL and postal code, sets the unit, size and
 * listener on the inner view, and loads. The setters take effect only on the next load, so they
 * must be called before it. Lifecycle events reach the inner view once an owner is registered, and
 * the owner's destroy event destroys the inner view.
 */
package com.cylara.news.view

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.cylara.news.R
import com.cylara.news.data.room.model.weather.CurrentObservation
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.utils.AdUtils
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils

/**
 * A display ad (Google Ad Manager) configured builder-style:
 * `NBCAdView(context).setAdSize(..).setAdUnit(..).setContentUrl(..).setAdListener(..).loadAd(..)`.
 * The ad unit is the app's ad unit prefix plus the section name given to setAdUnit; the section,
 * article and weather passed to the load call become custom targeting.
 */
class NBCAdView(context: Context) : FrameLayout(context), DefaultLifecycleObserver {

    private val publisherAdView = PublisherAdView(context)
    /**
     * The standard banner is used when setAdSize is never called.
     */
    private var adSize: AdSize = AdSize.BANNER
    /**
     * An empty value makes request use the bare prefix as the unit.
     */
    private var adUnit: String = ""
    private var contentUrl: String? = null
    private var adListener: NBCAdListener? = null
    private var lifecycleOwner: LifecycleOwner? = null

    init {
        addView(publisherAdView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setAdSize(adSize: AdSize): NBCAdView {
        this.adSize = adSize
        return this
    }

    /**
     * @param adUnit the section part of the ad unit, e.g. "news" for the section "/news"
     */
    fun setAdUnit(adUnit: String?): NBCAdView {
        this.adUnit = adUnit.orEmpty()
        return this
    }

    /**
     * @param contentUrl the page the ad appears on; a path is taken relative to the site domain
     */
    fun setContentUrl(contentUrl: String?): NBCAdView {
        this.contentUrl = contentUrl
        return this
    }

    fun setAdListener(adListener: NBCAdListener?): NBCAdView {
        this.adListener = adListener
        return this
    }

    /**
     * Pauses, resumes and destroys the ad with the owner.
     */
    fun setLifeCycleOwner(owner: LifecycleOwner): NBCAdView {
        // Detaching from a previous owner first keeps one owner at a time, so a reused view never
        // receives pause or destroy from two lifecycles.
        lifecycleOwner?.lifecycle?.removeObserver(this)
        lifecycleOwner = owner
        owner.lifecycle.addObserver(this)
        return this
    }

    @JvmOverloads
    fun loadAd(itemModule: ItemModule? = null, article: Article? = null) {
        val builder = PublisherAdRequest.Builder()
        // A value is added only when its whole chain is non-null, so a module without a section
        // sends no section key.
        itemModule?.section?.path?.let { builder.addCustomTargeting(KEY_SECTION, it) }
        article?.contentID?.let { builder.addCustomTargeting(KEY_CONTENT_ID, it) }
        // Sponsored is sent only as true; a null or non-sponsored article sends no key.
        if (article?.sponsored == true) {
            builder.addCustomTargeting(KEY_SPONSORED, "true")
        }
        request(builder)
    }

    /**
     * Loads a weather ad targeted on the current conditions.
     */
    fun loadWeatherAd(currentObservation: CurrentObservation?) {
        val builder = PublisherAdRequest.Builder()
        // With no observation, the weather ad carries only the shared targeting added in request.
        // An empty icon code or condition is skipped rather than sent blank.
        if (currentObservation != null) {
            if (currentObservation.iconCode.isNotEmpty()) {
                builder.addCustomTargeting(KEY_WEATHER_ICON, currentObservation.iconCode)
            }
            if (currentObservation.weather.isNotEmpty()) {
                builder.addCustomTargeting(KEY_WEATHER, currentObservation.weather)
            }
            builder.addCustomTargeting(KEY_DAY_OR_NIGHT, currentObservation.dayOrNight.name)
        }
        request(builder)
    }

    private fun request(builder: PublisherAdRequest.Builder) {
        val url = fullContentUrl()
        if (!url.isNullOrEmpty()) {
            // If the builder rejects the URL with IllegalArgumentException, the load still goes
            // ahead without a content URL and only a warning is logged.
            try {
                builder.setContentUrl(url)
            } catch (e: IllegalArgumentException) {
                Log.w(LOG_TAG, "Content url not accepted - $url")
            }
        }
        // The null fallback leaves the key out when no manifest or no postal code is stored.
        val zipCode = ManifestUtils.getInstance().getDefaultPostalCode(null)
        if (zipCode != null) {
            builder.addCustomTargeting(KEY_ZIP_CODE, zipCode.toString())
        }
        // With adUnit "news" the unit is the prefix followed by "/news"; with an empty adUnit the
        // prefix alone is used.
        publisherAdView.adUnitId = context.getString(R.string.ad_unit_prefix) +
                if (adUnit.isEmpty()) "" else "/$adUnit"
        publisherAdView.setAdSizes(adSize)
        // A new AdListener replaces the previous one on each load, and it reads adListener when
        // the callback fires, so the listener set most recently is the one notified.
        publisherAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adListener?.onAdLoaded(this@NBCAdView)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(LOG_TAG, "Ad failed to load: $errorCode, unit ${publisherAdView.adUnitId}")
                adListener?.onAdFailed()
            }
        }
        publisherAdView.loadAd(builder.build())
    }

    private fun fullContentUrl(): String? {
        val url = contentUrl
        // Null, empty and absolute values pass through unchanged; only a path starting with a
        // slash is resolved against the manifest domain.
        if (url.isNullOrEmpty() || !url.startsWith("/")) {
            return url
        }
        val domain = ManifestUtils.getInstance().manifest?.domain
        // Without a domain a relative path cannot be resolved, so no content URL is sent.
        if (domain.isNullOrEmpty()) {
            return null
        }
        val host = if (domain.startsWith("http")) domain else "https://$domain"
        return host.trimEnd('/') + url
    }

    override fun onResume(owner: LifecycleOwner) {
        publisherAdView.resume()
    }

    override fun onPause(owner: LifecycleOwner) {
        publisherAdView.pause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Clearing the field as well keeps a later setLifeCycleOwner from trying to remove this
        // observer from the destroyed owner.
        owner.lifecycle.removeObserver(this)
        lifecycleOwner = null
        publisherAdView.destroy()
    }

    interface NBCAdListener {
        fun onAdLoaded(adView: NBCAdView)

        fun onAdFailed()
    }

    companion object {
        private val LOG_TAG = NBCAdView::class.java.simpleName

        private const val KEY_SECTION = "section"
        private const val KEY_CONTENT_ID = "contentid"
        private const val KEY_SPONSORED = "sponsored"
        private const val KEY_ZIP_CODE = "zipcode"
        private const val KEY_WEATHER = "wxcond"
        private const val KEY_WEATHER_ICON = "wxicon"
        private const val KEY_DAY_OR_NIGHT = "daynight"

        /** Ad unit and content path of the weather screens. */
        val WEATHER_CATEGORY: String
            get() = AdUtils.adUnitLevel2ForWeather.removePrefix("/")
        /**
         * Unlike the category, the path keeps its leading slash, so fullContentUrl resolves it
         * against the manifest domain.
         */
        val WEATHER_PATH: String
            get() = AdUtils.adUnitLevel2ForWeather

        /**
         * The traffic pair takes the same form: the unit has no slash, and the path starts with
         * one.
         */
        const val TRAFFIC_CATEGORY = "traffic"
        const val TRAFFIC_PATH = "/traffic"

        /**
         * The custom weather unit size for this device.
         */
        fun weatherAdSize(context: Context): AdSize = AdUtils.getCustomWeatherAdSizes(context)[0]
    }
}
