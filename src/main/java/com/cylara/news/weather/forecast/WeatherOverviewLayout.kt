/*
 * A RelativeLayout that shows the weather overview screen: current conditions, an ad slot, alert
 * counts, a forecast video card and a horizontal radar map strip. The init block inflates the
 * binding, takes shared view models from the hosting activity, wires clicks and touches, and
 * starts fetching the forecast video article; the host then pushes data in through setWeatherData
 * and setMapGalleryData. Heights of the info block and the ad gap are recomputed from the real
 * screen size, system bars and dimension resources on the first pre-draw, on orientation change
 * and whenever the map-open state changes. Tapping the thumbnail builds an NbcVideoLayout player;
 * going fullscreen moves the video container to the root view and back, and key events go to the
 * player while fullscreen.
 */
package com.cylara.news.weather.forecast

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.api.ApiClient
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.CurrentObservation
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.WeatherOverviewLayoutBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.home.HomeActivityCallback
import com.cylara.news.model.Article
import com.cylara.news.model.Gallery
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.Video
import com.cylara.news.model.manifest.AppUrls
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.model.weather.AlertSummary
import com.cylara.news.model.weather.Alerts
import com.cylara.news.other.ImageHelper
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.WeatherLookUpHelper
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.AdUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.utils.Toast
import com.cylara.news.view.BreakingNewsView
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcVideoLayout
import com.cylara.news.viewmodel.WeatherOverviewViewModel
import com.cylara.news.weather.MapEventViewModel
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.mapsandradar.WeatherRadarMapAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context is cast to FragmentActivity, ViewModelStoreOwner, NbcActivity and Activity in
 * different methods, so it must be an activity that is all of these or construction and clicks
 * throw ClassCastException. The optional gestureDetector receives every touch on the map-open
 * button.
 */
class WeatherOverviewLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyle: Int = 0,
        private val gestureDetector: WeatherGestureDetector? = null) : RelativeLayout(context, attrs, defStyleAttr, defStyle),
        View.OnClickListener, NbcVideoLayout.OnVideoModeChangeListener {

    /**
     * Null until the thumbnail is first tapped, replaced by a new instance on every tap, and set
     * back to null by stopVideo.
     */
    private var nbcVideoLayout: NbcVideoLayout? = null
    /**
     * Assigned only when setWeatherData gets a non-null city; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var city: City
    /**
     * Set only by onVideoModeChange; it decides whether orientation changes size the video to the
     * full display and whether key events are routed to the player.
     */
    private var isVideoFullScreen = false
    /**
     * Holds the first item of the first module from the forecast video response; while it is null,
     * taps on the thumbnail do nothing.
     */
    private var videoArticle: Article? = null
    lateinit var locationTextView: TextView
    private var mapEventViewModel: MapEventViewModel? = null
    /**
     * Reused buffer: every reader calls getRealSize to refill it just before reading x or y.
     */
    private var realDisplaySize: Point? = null
    /**
     * Built directly rather than through ViewModelProvider, so each instance of this layout owns
     * its own copy instead of sharing one with the activity.
     */
    private var viewModel: WeatherOverviewViewModel? = null
    private var weatherViewModel: WeatherViewModel? = null
    /**
     * Replaced on each non-null gallery and re-notified on orientation changes so the items rebind
     * at the new size.
     */
    private var radarMapAdapter: WeatherRadarMapAdapter? = null
    private var temperatureClickListener: OnTemperatureClickListener? = null
    /**
     * Kept so onDetachedFromWindow can remove mapObserver from the same LiveData it was added to.
     */
    private var mapOpenObserver: LiveData<Boolean>? = null

    /**
     * The emitted value is ignored; any change to the map-open state re-runs the orientation
     * layout using the orientation the device reports at that moment.
     */
    private val mapObserver: Observer<Boolean> = Observer { updateOrientationChanges(DeviceInfo.isDeviceInLandscapeOrientation(context)) }

    /**
     * Applies the one visibility value from the view model to both map control buttons together.
     */
    private val mapButtonVisibilityObserver: Observer<Int> = Observer { visibility ->
        binding.maximizeMinimizeImageButton.visibility = visibility
        binding.currentLocationButton.visibility = visibility
    }

    /**
     * Passes the clicked view on, so the view model can tell the maximize/minimize button from the
     * current-location button.
     */
    private val mapButtonClickListener: View.OnClickListener = View.OnClickListener { view -> mapEventViewModel!!.setIsMapButtonClicked(view) }

    private lateinit var binding: WeatherOverviewLayoutBinding


    /**
     * Declared as a fun interface so callers can pass a lambda to setOnTemperatureClickListener.
     */
    fun interface OnTemperatureClickListener {
        fun onTemperatureClick()
    }


    /**
     * Order matters here: the binding must be inflated first because every later step reads views
     * from it, and the view models must exist before any listener below can forward to them.
     */
    init {
        binding = WeatherOverviewLayoutBinding.inflate(LayoutInflater.from(context), this, true)
        viewModel = WeatherOverviewViewModel(context.applicationContext as Application, null)
        // Both view models come from the activity's ViewModelStore, so the same instances are
        // shared with other views and fragments of that activity.
        weatherViewModel = ViewModelProvider(context as FragmentActivity).get(WeatherViewModel::class.java)
        mapEventViewModel=ViewModelProvider(context as ViewModelStoreOwner).get(MapEventViewModel::class.java)
        // The binding types locationName as nullable; the !! makes construction fail if the
        // inflated layout has no such view.
        locationTextView = binding.currentConditionsLayout.locationName!!
        realDisplaySize = Point()

        // Landscape starts with the transparent strip and map-open button hidden;
        // updateOrientationChanges applies the same rule on later rotations.
        if (DeviceInfo.isDeviceInLandscapeOrientation()) {
            binding.transparentView.visibility = View.GONE
            binding.mapOpenButtonWeather.visibility = View.GONE
        }

        // Runs once: it removes itself on the first pre-draw, sizes the ad container from the
        // first custom weather ad size converted to pixels, recomputes the overview height, and
        // returns false to cancel this draw pass so the next frame is drawn with the new sizes.
        binding.weatherParentLayout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                binding.weatherParentLayout.viewTreeObserver.removeOnPreDrawListener(this)

                val layoutParams = binding.currentConditionsLayout.adView.layoutParams
                layoutParams.height = DeviceInfo.getValuesInPixel(AdUtils.getCustomWeatherAdSizes(context)[0].height)
                layoutParams.width = DeviceInfo.getValuesInPixel(AdUtils.getCustomWeatherAdSizes(context)[0].width)
                updateOverviewHeight()
                binding.weatherParentLayout.requestLayout()

                return false
            }
        })

        binding.foreCastCardLayout.articleImage.setOnClickListener(this)
        // Same 1.82 ratio that setAspectImageViewAspectRatio applies to the video container, so
        // thumbnail and player share one shape.
        binding.foreCastCardLayout.articleImage.setAspectRatio(1.82f)
        binding.foreCastCardLayout.weatherForecastVideoLayout.setAspectImageViewAspectRatio()
        binding.currentConditionsLayout.schoolClosingAlerts.setOnClickListener(this)
        binding.currentConditionsLayout.severeAlerts.setOnClickListener(this)
        binding.currentConditionsLayout.temperature.setOnClickListener(this)
        // Opens the location picker and records the overlay action for analytics.
        locationTextView.setOnClickListener {
            Launcher.launchLocationActivity(context as NbcActivity, true)
            AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("Weather Settings: Locations"))
        }
        // requestDisallowInterceptTouchEvent stops parent views from taking over the gesture;
        // every event goes to gestureDetector, up and cancel also go to onCustomMouseEvent, and
        // returning true consumes all events so the button's own click never fires.
        binding.mapOpenButtonWeather.setOnTouchListener { _, event ->
            requestDisallowInterceptTouchEvent(true)
            gestureDetector?.onTouchEvent(event)
            when(event.action){
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->{
                    gestureDetector?.onCustomMouseEvent(event)
                }
            }
            return@setOnTouchListener true
        }


        // Tapping the transparent strip above the widget opens the map through the shared view
        // model.
        binding.transparentView.setOnClickListener{ mapEventViewModel!!.setIsMapOpen(true)}
        // The fetch starts during construction, before the view is attached; its callback writes
        // to the binding whenever the response arrives.
        downloadForecastVideo()
        requestLayout()

        binding.maximizeMinimizeImageButton.setOnClickListener(mapButtonClickListener)
        binding.currentLocationButton.setOnClickListener(mapButtonClickListener)
    }

    /**
     * Both observers use the activity as lifecycle owner rather than this view, so they stay
     * active for as long as the activity is started. Observing a LiveData that already holds a
     * value delivers it at once, so mapObserver may run immediately here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mapOpenObserver = mapEventViewModel!!.isMapOpen
        mapOpenObserver!!.observe(context as FragmentActivity, mapObserver)
        mapEventViewModel!!.mapButtonVisibility.observe(context as FragmentActivity, mapButtonVisibilityObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The !! relies on onAttachedToWindow having run first to set mapOpenObserver.
        mapOpenObserver!!.removeObserver(mapObserver)
    }

    /**
     * Sizes weatherInfoLayout to fill the screen left below the bars and map controls, but never
     * smaller than the weather_overview_view_height dimension, then re-checks the ad gap. Every
     * branch sets the ad container height to the same pixel value.
     */
    fun updateOverviewHeight() {
        val statusBarHeight = DeviceInfo.getStatusBarHeight(resources)
        val toolbarHeight = (context as NbcActivity).actionBarHeight
        val bottomBarHeight = DeviceInfo.getBottomBarHeight(context)
        (context as Activity).windowManager.defaultDisplay.getRealSize(realDisplaySize)

        // getRealSize fills the Point with the full display size without subtracting system
        // decorations, so the bar heights are subtracted by hand below.
        val screenRealHeight = realDisplaySize!!.y

        val adHeight = DeviceInfo.getValuesInPixel(AdUtils.getCustomWeatherAdSizes(context)[0].height)
        val weatherWidgetHeight = context.resources.getDimensionPixelSize(R.dimen.weather_overview_view_height)

        // Landscape reserves only status bar, toolbar and bottom bar. Example: real height 1080,
        // status 60, toolbar 140, bottom 0, widget 900: 200 + 900 = 1100 > 1080, so the widget
        // keeps 900; with a 1200 screen it would get 1200 - 200 = 1000.
        if (DeviceInfo.isDeviceInLandscapeOrientation()) {
            val statusBarToolbarHeight = toolbarHeight + statusBarHeight
            if ((statusBarToolbarHeight + bottomBarHeight) + weatherWidgetHeight > screenRealHeight) {
                binding.weatherInfoLayout.layoutParams.height = weatherWidgetHeight
                binding.currentConditionsLayout.adView.layoutParams.height = adHeight
            } else {
                binding.weatherInfoLayout.layoutParams.height = (screenRealHeight - (statusBarToolbarHeight + bottomBarHeight))
                binding.currentConditionsLayout.adView.layoutParams.height = adHeight
            }

        }
        else { // In Portrait
            // Calculating the total height of the weather overview available. In Portrait, we capture the transparent view, map open button and weather widget
            val transparentPaddingHeight = context.resources.getDimensionPixelSize(R.dimen.transparent_view_height)
            val mapOpenButtonHeight = resources.getDimensionPixelSize(R.dimen.map_open_button_height)
            val statusBarToolbarHeight = toolbarHeight + statusBarHeight

            // Portrait also reserves the transparent strip and the map-open button. Example:
            // status 80, toolbar 150, bottom 130, strip 300, button 100 give 760; with widget 1200
            // and screen 2400, 1960 fits, so the fill branch runs.
            val parentViewGroupHeight = statusBarToolbarHeight  + bottomBarHeight + transparentPaddingHeight + mapOpenButtonHeight

            binding.transparentView.layoutParams.height = transparentPaddingHeight

            if (parentViewGroupHeight + weatherWidgetHeight > screenRealHeight) {
                binding.weatherInfoLayout.layoutParams.height = weatherWidgetHeight
                binding.currentConditionsLayout.adView.layoutParams.height = adHeight
            } else {

                // The fill height subtracts mapEventViewModel's bottomNavigationBarHeight; with
                // the example above and a 130 value it is 2400 - (230 + 300 + 100 + 130) = 1640.
                binding.weatherInfoLayout.layoutParams.height = (screenRealHeight - (statusBarToolbarHeight + transparentPaddingHeight + mapOpenButtonHeight + mapEventViewModel!!.bottomNavigationBarHeight))
                binding.currentConditionsLayout.adView.layoutParams.height = adHeight
            }
        }

        // Called after the heights are set; its gap check is posted, so it measures positions from
        // the layout pass these heights trigger.
        updateAdPosition()

        binding.weatherInfoLayout.requestLayout()
    }

    /**
     * If the gap between the lowest visible child above the ad and the ad is smaller than the
     * converted top padding, pads the bottom of currentConditionsGroup with the space left in the
     * widget. Example: widget 1000, ad 250, child bottom 600, converted padding 50 give 1000 -
     * (250 + 600 + 50) = 100.
     */
    private fun updateAdPosition() {
        val adHeight = DeviceInfo.getValuesInPixel(AdUtils.getCustomWeatherAdSizes(context)[0].height)
        val weatherWidgetHeight = context.resources.getDimensionPixelSize(R.dimen.weather_overview_view_height)

         // The child is chosen now, from bottoms of the previous layout, while the gap itself is
         // measured inside post after the next layout.
         val lastVisibleViewBeforeAd = findVisiblePenultimateView(binding.currentConditionsLayout.root as ViewGroup)
        val adTopPadding = 20
        val adBottomPadding = 20

        post {
            // Requires at least one visible child before the last one; otherwise the !! throws.
            if (!hasEnoughVerticalPadding(lastVisibleViewBeforeAd!!, binding.currentConditionsLayout.adView, adTopPadding)) {
                val remainingWeatherWidgetSpace =
                    weatherWidgetHeight - (adHeight + lastVisibleViewBeforeAd.bottom + DeviceInfo.getValuesInPixel(adBottomPadding))
                binding.currentConditionsLayout.currentConditionsGroup
                    ?.setPaddingRelative(0, 0, 0, remainingWeatherWidgetSpace)
            }

            binding.weatherInfoLayout.requestLayout()
        }

    }


    /**
     * Skips the last child, scans the rest from the second-to-last down to the first, ignores only
     * GONE children (INVISIBLE ones still count) and keeps the one with the greatest bottom; on
     * equal bottoms the later child wins because the comparison is strict. Fewer than two children
     * gives null.
     */
    private fun findVisiblePenultimateView(parent: ViewGroup): View? {
        var topMostView: View? = null

        for (i in parent.childCount - 2 downTo 0) {
            val child = parent.getChildAt(i)

            if (child.visibility != View.GONE) {
                if (topMostView == null || child.bottom > topMostView.bottom) {
                    topMostView = child
                }
            }
        }

        return topMostView
    }

    /**
     * Both views' top and bottom are relative to their own parents, so the result is only
     * meaningful when they share a parent. Example: view2.top 700, view1.bottom 640, converted
     * padding 50: 60 >= 50, true.
     */
    private fun hasEnoughVerticalPadding(view1: View, view2: View, padding: Int): Boolean {
        val paddingInPixels = DeviceInfo.getValuesInPixel(padding)
        val verticalSpace = view2.top - view1.bottom
        return verticalSpace >= paddingInPixels
    }

    /**
     * Portrait shows the maps radar layout, transparent strip and map-open button; landscape hides
     * the latter two but leaves the radar layout as it is. A fullscreen video is stretched to the
     * real display size, otherwise both video containers get their aspect height again, and
     * finally the overview height is recomputed.
     */
    fun updateOrientationChanges(isLandscape: Boolean) {
        radarMapAdapter?.notifyDataSetChanged()
        if (isLandscape) {
            binding.transparentView.visibility = View.GONE
            binding.mapOpenButtonWeather.visibility = View.GONE
        }
        else {
            binding.foreCastCardLayout.mapsRadarLayout.visibility = View.VISIBLE
            binding.transparentView.visibility = View.VISIBLE
            binding.mapOpenButtonWeather.visibility = View.VISIBLE
        }

        if (isVideoFullScreen) {
            (context as Activity).windowManager.defaultDisplay.getRealSize(realDisplaySize)
            binding.foreCastCardLayout.weatherForecastVideoLayout.layoutParams.width = realDisplaySize!!.x
            binding.foreCastCardLayout.weatherForecastVideoLayout.layoutParams.height = realDisplaySize!!.y
            binding.foreCastCardLayout.weatherForecastVideoLayout.requestLayout()
        } else {
            binding.foreCastCardLayout.weatherForecastVideoLayout.setAspectImageViewAspectRatio()
            nbcVideoLayout?.setAspectImageViewAspectRatio()
        }
        updateOverviewHeight()
        binding.weatherInfoLayout.requestLayout()

    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Takes the orientation from the new configuration instead of asking DeviceInfo, so the
        // value matches the change being delivered.
        updateOrientationChanges(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.article_image -> {
                // Each tap removes the previous player and builds a fresh one, so repeated taps
                // restart playback from a new request.
                if (videoArticle != null) {
                    binding.foreCastCardLayout.weatherForecastVideoLayout.removeView(nbcVideoLayout)
                    nbcVideoLayout = NbcVideoLayout(context)
                    nbcVideoLayout?.setAspectImageViewAspectRatio()
                    nbcVideoLayout?.run {
                        setVideoModeChangeListener(this@WeatherOverviewLayout)
                        setArticle(videoArticle)
                        setIsFromWeatherForecast(true)
                        binding.foreCastCardLayout.weatherForecastVideoLayout.addView(this)
                        showProgress()
                        // Offline, the player gets the same null video used for error responses,
                        // and a toast explains why.
                        if (!NetworkUtils.isNetworkConnected(context)) {
                            playVideo(null)
                            Toast.makeToast(v.context, context.resources.getString(R.string.no_internet_connection))
                        } else {
                            val videoApiService = ApiClient.videoApiService
                            // The callbacks read the nbcVideoLayout field when the response
                            // arrives, so if stopVideo cleared it or another tap replaced it, the
                            // result goes to the current player or nowhere.
                            videoApiService.getVideo(videoArticle!!.extId).enqueue(object : Callback<Video?> {
                                override fun onResponse(call: Call<Video?>, response: Response<Video?>) {
                                    if (response.isSuccessful && response.body() != null) {
                                        nbcVideoLayout?.playVideo(response.body())
                                    } else {
                                        NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                                        nbcVideoLayout?.playVideo(null)
                                    }
                                }

                                override fun onFailure(call: Call<Video?>, t: Throwable) {
                                    NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                                    nbcVideoLayout?.playVideo(null)
                                }
                            })
                        }
                    }
                }
            }
            // Both alert banners open the in-app browser at the URL the manifest's web links map
            // to the given type string.
            R.id.school_closing_alerts -> Launcher.launchBrowserActivity(context as NbcActivity, ManifestUtils.getInstance().manifest.webLinks.getWebLinkUrl(resources.getString(R.string.type_weather_school_closings)))
            R.id.severe_alerts -> Launcher.launchBrowserActivity(context as NbcActivity, ManifestUtils.getInstance().manifest.webLinks.getWebLinkUrl(resources.getString(R.string.type_weather_alerts)))
            // Does nothing when no listener has been set.
            R.id.temperature -> temperatureClickListener?.onTemperatureClick()
        }
    }

    // Sizes the view's height from its width at a 1.82:1 ratio once it has been laid out
    private fun View.setAspectImageViewAspectRatio() {
        post {
            layoutParams?.let {
                // Example: width 1092 px gives 1092 / 1.82 = 600 px; toInt drops any fraction.
                it.height = (width / 1.82f).toInt()
                requestLayout()
            }
        }
    }

    /**
     * Fetches the forecast video module from the manifest URL and shows the first item of its
     * first module as the card's title, summary and thumbnail. Errors and failures are only
     * logged, leaving videoArticle null so thumbnail taps stay inert.
     */
    private fun downloadForecastVideo() {
        val manifest: Manifest = ManifestUtils.getInstance().manifest
        val appUrls: AppUrls = manifest.appUrls
        val weatherForecastVideo: String = appUrls.weatherForecastVideo
        val apiService = ApiClient.nbcApiService
        apiService.getWeatherForecastVideo(weatherForecastVideo).enqueue(object : Callback<NavigationMenuModule?> {
            override fun onResponse(call: Call<NavigationMenuModule?>, response: Response<NavigationMenuModule?>) {
                if (response.isSuccessful && response.body() != null) {
                    val navigationMenu: NavigationMenuModule? = response.body()
                    // getOrNull makes empty module or item lists fall through to the no-article
                    // branch instead of throwing.
                    val article = navigationMenu?.modules?.getOrNull(0)?.items?.getOrNull(0)

                    if (article == null) {
                        binding.foreCastCardLayout.videoTitle.visibility = View.GONE
                        binding.foreCastCardLayout.videoSummary.visibility = View.GONE
                    } else {
                        videoArticle = article
                        binding.foreCastCardLayout.videoTitle.text = article.title
                        // Title and summary are each hidden on their own when null or empty, so a
                        // card can show one without the other.
                        binding.foreCastCardLayout.videoTitle.visibility = if (article.title.isNullOrEmpty()) View.GONE else View.VISIBLE
                        binding.foreCastCardLayout.videoSummary.text = article.summary
                        binding.foreCastCardLayout.videoSummary.visibility = if (article.summary.isNullOrEmpty()) View.GONE else View.VISIBLE
                        binding.foreCastCardLayout.articleImage.setImageURI(article.thumbnailImageURL)
                    }
                } else {
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
            }

            override fun onFailure(call: Call<NavigationMenuModule?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
            }
        })
    }


    /**
     * Titles longer than 20 characters are cut to 20 and given "...", so a 25-character title
     * shows as 23 characters. With no location the section name is shown and 0 means no start
     * icon; the end icon is always add_location_selector.
     */
    private fun setLocationTextWithEllipsize() {
        val locationType: Int
        var title: String
        val twcLocation = weatherViewModel!!.locationLiveData

        if (twcLocation != null) {
            title = WeatherLookUpHelper().getWeatherForecastTitle(context, twcLocation)
            if (title.length > 20) {
                title = title.substring(0, 20) + "..."
            }
            locationType = WeatherOverviewViewModel.getLocationTypeIcon(twcLocation, context)
        } else {
            title = context.getString(R.string.section_weather)
            locationType = 0
        }

        binding.currentConditionsLayout.locationName?.text = title
        binding.currentConditionsLayout.locationName?.setCompoundDrawablesWithIntrinsicBounds(locationType, 0, R.drawable.add_location_selector, 0)

    }

    /**
     * A failed ad becomes INVISIBLE rather than GONE, so its container keeps the height
     * updateOverviewHeight assigned and the layout does not shift.
     */
    private val adListener = object : NBCAdView.NBCAdListener {
        override fun onAdLoaded(adView: NBCAdView) {
            binding.currentConditionsLayout.adView.visibility = View.VISIBLE
            AnalyticsManager.getInstance().trackAction("sold", "ad section")
        }

        override fun onAdFailed() {
            binding.currentConditionsLayout.adView.visibility = View.INVISIBLE
            AnalyticsManager.getInstance().trackAction("not sold", "ad section")
        }

    }


    /**
     * Clearing the container first keeps a single NBCAdView in it across repeated setWeatherData
     * calls; the aspect ratios are then applied again.
     */
    private fun showAds(currentCityWeather: City) {
        binding.currentConditionsLayout.adView.removeAllViews()

        showCustomAds(currentCityWeather)

        binding.foreCastCardLayout.articleImage.setAspectRatio(1.82f)
        binding.foreCastCardLayout.weatherForecastVideoLayout.setAspectImageViewAspectRatio()
    }

    /**
     * Does nothing at all when currentCityWeather is null. canShowAd controls only the ad; title,
     * view model data, alerts and background are refreshed on every non-null call.
     */
    fun setWeatherData(selectedLocation: TwcLocation?, currentCityWeather: City?, canShowAd: Boolean) {
        currentCityWeather?.let {

            if (canShowAd)
                showAds(currentCityWeather)
            this.city = currentCityWeather
            val currentObservation: CurrentObservation = currentCityWeather.currentObservation

            setLocationTextWithEllipsize()
            // The view model receives the city before it is handed to the binding, so bound views
            // read the new data.
            viewModel!!.setCurrentCityWeather(currentCityWeather)
            binding.currentConditionsLayout.viewModel = viewModel

            val manifest = ManifestUtils.getInstance().getManifest()
            val defaultDmaOfManifest = manifest.weather.defaultDma
            val isTelemundoAppAndMarketLoaded = "telemundochicago".equals("telemundopr", true) &&
                    (selectedLocation?.getLocationTypeEnum() == TwcLocationType.MARKET)
            val isNationalUserAndNationalAlertsVisible = isTelemundoAppAndMarketLoaded && (defaultDmaOfManifest == 0)

            // The manifest's numeric default DMA is compared as text, ignoring case; for example a
            // default of 506 matches a city dma of "506" and triggers the alert fetch, while a
            // mismatch sends null so the alerts are cleared unless developer settings force them.
            val isDmaEqualsDefaultDma =
                currentCityWeather.dma.equals(defaultDmaOfManifest.toString(), true)
            if (isNationalUserAndNationalAlertsVisible || (isDmaEqualsDefaultDma))
                getWeatherAlertSummary()
            else
                setAlertsView(null)

            // The background is loaded on the next pre-draw so the view's laid-out width is known;
            // the listener removes itself, returns true to let that frame draw, and uses the
            // device height rather than the view's.
            binding.weatherInfoBackground.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    binding.weatherInfoBackground.viewTreeObserver.removeOnPreDrawListener(this)
                    binding.weatherInfoBackground.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    binding.weatherInfoBackground.requestLayout()
                    ImageHelper.loadBitmap(
                        binding.weatherInfoBackground,
                        WeatherBgUtils.getWeatherBackgroundDrawable(
                            binding.weatherInfoBackground.context, currentObservation.weatherText, currentObservation.isNight
                        ), binding.weatherInfoBackground.width, DeviceInfo.getDeviceHeight()
                    )
                    return true
                }
            })
        }
    }

    /**
     * A new adapter is created for each non-null gallery; a null gallery hides the strip but
     * leaves the previous adapter in radarMapAdapter.
     */
    fun setMapGalleryData(gallery: Gallery?) {
        if (gallery != null) {
            binding.foreCastCardLayout.mapsRadarChildLayout.visibility = View.VISIBLE
            radarMapAdapter = WeatherRadarMapAdapter()
            radarMapAdapter!!.setSourceItem(gallery)
            val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            binding.foreCastCardLayout.mapRecyclerView.adapter = radarMapAdapter
            binding.foreCastCardLayout.mapRecyclerView.layoutManager = linearLayoutManager
        } else {
            binding.foreCastCardLayout.mapsRadarChildLayout.visibility = View.GONE
        }
    }


    fun setOnTemperatureClickListener(listener: OnTemperatureClickListener) {
        temperatureClickListener = listener
    }

    /**
     * Only activities that implement the breaking-news listener are told; others are skipped
     * silently.
     */
    private fun setBreakingNewsEnable(enable: Boolean) {
        if (context is BreakingNewsView.OnBreakingNewsVisibilityChangeListener) {
            (context as BreakingNewsView.OnBreakingNewsVisibilityChangeListener).onBreakingNewsVisibilityChanged(enable)
        }
    }

    /**
     * The Elvis operators bind tighter than ||, so each missing value counts as false: true when
     * either the ad or the content plays, false when no player exists.
     */
    fun isPlaying(): Boolean {
        return nbcVideoLayout?.isAdPlaying ?: false || nbcVideoLayout?.isPlaying ?: false
    }


    /**
     * Fullscreen hides the action bar and breaking news, locks the drawer and moves the video
     * container under the root view at real display size; leaving restores the portrait-only map
     * controls, chrome and drawer and moves the container back. The parent identity checks make a
     * repeated call with the same mode leave the container where it is.
     */
    override fun onVideoModeChange(isFullScreen: Boolean) {
        isVideoFullScreen = isFullScreen
        if (isFullScreen) {
            setBreakingNewsEnable(false)
            (context as NbcActivity).hideActionBar()
            if (context is HomeActivityCallback) {
                (context as HomeActivityCallback).disableDrawer(true)
            }
        } else {
            if (!DeviceInfo.isDeviceInLandscapeOrientation()){
                binding.transparentView.visibility = View.VISIBLE
                binding.mapOpenButtonWeather.visibility = View.VISIBLE
            }
            setBreakingNewsEnable(true)
            (context as NbcActivity).showActionBar()
            if (context is HomeActivityCallback) {
                (context as HomeActivityCallback).disableDrawer(false)
            }
        }
        if (nbcVideoLayout != null) {
            val root = rootView as ViewGroup
            if (isFullScreen) {
                if (binding.foreCastCardLayout.weatherForecastVideoLayout.parent === binding.foreCastCardLayout.weatherForecastVideoAndMeteorologistLayout) {
                    val oldLayoutParams: ViewGroup.LayoutParams = binding.foreCastCardLayout.weatherForecastVideoLayout.layoutParams
                    binding.foreCastCardLayout.weatherForecastVideoAndMeteorologistLayout.removeView(binding.foreCastCardLayout.weatherForecastVideoLayout)
                    (context as Activity).windowManager.defaultDisplay.getRealSize(realDisplaySize)
                    oldLayoutParams.width = realDisplaySize!!.x
                    oldLayoutParams.height = realDisplaySize!!.y
                    root.addView(binding.foreCastCardLayout.weatherForecastVideoLayout, oldLayoutParams)
                    Log.e("find is fullscreen", ">>>" + binding.foreCastCardLayout.weatherForecastVideoAndMeteorologistLayout.height)
                }
            } else if (binding.foreCastCardLayout.weatherForecastVideoLayout.parent === root) {
                root.removeView(binding.foreCastCardLayout.weatherForecastVideoLayout)
                // Fresh params replace the fullscreen ones; the BELOW rule puts the container
                // under the headline again, and the MATCH_PARENT height is then corrected by the
                // aspect ratio calls.
                val videoLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                videoLayoutParams.addRule(RelativeLayout.BELOW, R.id.weather_forecast_video_headline)
                binding.foreCastCardLayout.weatherForecastVideoAndMeteorologistLayout.addView(binding.foreCastCardLayout.weatherForecastVideoLayout, videoLayoutParams)
                Log.e("find not fullscreen", ">>>" + binding.foreCastCardLayout.weatherForecastVideoAndMeteorologistLayout.height)
                binding.foreCastCardLayout.weatherForecastVideoLayout.setAspectImageViewAspectRatio()
                nbcVideoLayout!!.setAspectImageViewAspectRatio()
            }
        }
    }

    /**
     * Dropping the reference makes isPlaying and pauseVideo treat the player as gone; the view
     * itself stays in the container until the next thumbnail tap removes it.
     */
    fun stopVideo() {
        nbcVideoLayout?.stopVideo()
        nbcVideoLayout = null
    }


    /**
     * The result says whether a player existed, not whether it was playing.
     */
    fun pauseVideo(): Boolean {
        if (nbcVideoLayout != null) {
            nbcVideoLayout?.onPause()
            nbcVideoLayout?.pauseVideo()
            return true
        }
        return false
    }


    fun resumeVideo() {
        nbcVideoLayout?.resumeVideo()
    }
    /**
     * The ad is added to the container before loading, and adListener later shows or hides the
     * container depending on the outcome.
     */
    private fun showCustomAds(city: City) {
        val adView = NBCAdView(context)
        binding.currentConditionsLayout.adView.addView(adView)
        adView.setAdSize(NBCAdView.weatherAdSize(context))
                .setAdUnit(NBCAdView.WEATHER_CATEGORY)
                .setContentUrl(NBCAdView.WEATHER_PATH)
                .setAdListener(adListener)
                .loadWeatherAd(city.currentObservation)
    }

    /**
     * A successful response is passed on even with a null body, which clears the alerts; failures
     * and error responses are only logged and leave the current alerts unchanged.
     */
    private fun getWeatherAlertSummary() {
        val url = ManifestUtils.getInstance().manifest.appUrls.weatherAlerts
        val apiService = ApiClient.nbcApiService
        apiService.getWeatherAlerts(url).enqueue(object : Callback<Alerts?> {
            override fun onResponse(call: Call<Alerts?>, response: Response<Alerts?>) {
                if (response.isSuccessful)
                    setAlertsView(response.body())
                else
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
            }

            override fun onFailure(call: Call<Alerts?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
            }
        })
    }

    /**
     * When either developer switch is on, the network result is ignored and fixed counts are
     * shown: 15 school alerts and 8 weather alerts, each zero if its own switch is off.
     */
    private fun setAlertsView(alerts: Alerts?) {
        if (DevSettings.isWeatherAlertsEnabled() || DevSettings.isSchoolAlertsEnabled()) {
            val defaultAlerts = Alerts().apply {
                schoolAlertSummary = AlertSummary()
                generalWeatherAlertsSummary = AlertSummary()
                schoolAlertSummary.count = if (DevSettings.isSchoolAlertsEnabled()) 15 else 0
                generalWeatherAlertsSummary.count = if (DevSettings.isWeatherAlertsEnabled()) 8 else 0
            }
            viewModel!!.alerts = defaultAlerts
        } else {
            viewModel!!.alerts = alerts
        }
    }

    /**
     * While fullscreen the event goes to the player, if any, and true is returned whatever it
     * does, so the event is treated as handled and goes no further.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        return if (isVideoFullScreen) {
            nbcVideoLayout?.dispatchKeyEventPreIme(event)
            true
        } else super.dispatchKeyEventPreIme(event)

    }


}
