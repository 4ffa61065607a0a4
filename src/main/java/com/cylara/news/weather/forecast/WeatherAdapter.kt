/*
 * Builds the weather screen's scrolling list: an overview row, hourly and daily forecasts,
 * optional banner and box ad rows, and on phones a video forecast row and a map-and-radar row.
 * setData fills an ordered list of view-type codes, and that list drives the item count, the view
 * types and binding. A failed ad removes its own row, and refreshAds puts missing ads back at
 * fixed positions. Shared flags decide whether the next bind of each ad slot asks for a new ad,
 * and whether the handheld overview shows its layer chip or its current conditions. Weak
 * references to the last created overview and video holders let the screen control playback, slide
 * animations and location text geometry from outside the list.
 */
package com.cylara.news.weather.forecast

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Application
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner

import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.WeatherCurrentConditionsLayoutBinding
import com.cylara.news.databinding.WeatherVideoForecastLayoutBinding
import com.cylara.news.model.Gallery
import com.cylara.news.model.weather.AlertSummary
import com.cylara.news.model.weather.Alerts
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.Log
import com.cylara.news.view.CurrentConditionsLayout
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.WeatherOverviewViewModel
import com.cylara.news.weather.LayerHeaderView
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.daily.DailyForecastViewHolder
import com.cylara.news.weather.forecast.hourly.WeatherHourlyForecastViewHolder
import com.cylara.news.weather.forecast.mapsandradar.MapAndRadarViewHolder
import com.cylara.news.weather.forecast.video.WeatherVideoForecastViewHolder
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter

import java.lang.ref.WeakReference

import kotlin.math.max

/**
 * setData must run before the overview, hourly or daily rows are bound, because binding reads
 * weatherData with a non-null assertion. setOnItemClickListener must be called before the daily or
 * map rows are created, because their holders take the listener with a non-null assertion.
 */
class WeatherAdapter(val lifecycleOwner: LifecycleOwner,
                     val viewModel: WeatherViewModel,
                     private val gestureDetector: WeatherGestureDetector,
                     val layerIconSelectedListener: LayerHeaderView.LayerIconSelectionCallBack) : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {
    var selectedLocation: TwcLocation? = null
    private var weatherData: City? = null
    private var alerts: Alerts? = null
    private var gallery: Gallery? = null

    /**
     * Each flag is set true by setData and refreshAds and cleared by the first bind of its slot.
     * Later rebinds, such as scrolling a row back into view, therefore reuse the loaded ad instead
     * of requesting another.
     */
    private var requestNewCustomAd = true
    private var requestNewBannerAd = true
    private var requestNewBoxAd = true
    /**
     * Read when the handheld overview is created or bound, to decide whether the layer chip or the
     * current conditions view is visible and on top. animateViews updates it, so rebinds keep the
     * state the user slid to.
     */
    private var isMapOpened = false

    /**
     * These positions are recomputed from dataIndexes by updateViewPositions whenever rows are
     * added or removed, so callers can scroll to a section without knowing which ads are present.
     */
    var hourlyForecastPosition: Int = 0
        private set
    var dayForecastPosition: Int = 0
        private set
    var videoPosition: Int = 0
        private set
    /**
     * Set from outside after a configuration change. onViewAttachedToWindow consumes it once, so
     * the tablet overview relayouts for the new orientation a single time.
     */
    var isConfigChanged: Boolean = false
    var isActivityPaused: Boolean = false
    var mapLayerListener: MapSettingsAdapter.OnSettingsUpdateListener? = null

    /**
     * These hold the most recently created tablet overview, video holder and handheld overview
     * without keeping recycled views alive. get() can return null once a view is collected, so
     * every caller goes through a safe call and falls back to doing nothing or to false.
     */
    private var overViewLayoutRef = WeakReference<WeatherOverviewLayout>(null)
    private var videoForecastHolderRef = WeakReference<WeatherVideoForecastViewHolder>(null)
    private var handheldOverviewHolderRef = WeakReference<HandheldOverviewHolder>(null)
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Passed to the ad holders on bind, together with their request flags.
     */
    private var currentLocation: TwcLocation? = null

    /*
    0 = weather overview layer
    1 = hourly forecast
    2 = First Ad view banner
    3 = daily forecast
    4 = second Ad view box ad
    5 = weather video forecast
    6 = map and radar
    */

    private val dataIndexes = ArrayList<Int>()


    /**
     * Rebuilds the row order from scratch. On a phone build without the marketing flag the codes
     * are [301, 302, 303, 304, 305, 306, 307], which is hourly at 1, daily at 3 and video at 5.
     * With the marketing flag on, the order is [301, 302, 304, 306, 307], which moves daily to 2
     * and video to 3. A device that is not a phone gets only the first five codes, or three with
     * the marketing flag on.
     */
    fun setData(location: TwcLocation?, weatherData: City, mapOpened: Boolean) {
        selectedLocation = location
        this.weatherData = weatherData
        this.isMapOpened = mapOpened

        dataIndexes.clear()
        dataIndexes.add(OVERVIEW)
        dataIndexes.add(HOURLY_FORECAST)

        // Ad rows are left out entirely on marketing builds. addBannerAd and addBoxAd apply the
        // same check, so refreshAds never brings them back there.
        if (!DevSettings.isMarketingBuildEnabled) {
            dataIndexes.add(BANNER_AD)
        }

        dataIndexes.add(DAILY_FORECAST)

        if (!DevSettings.isMarketingBuildEnabled) {
            dataIndexes.add(BOX_AD)
        }

        // The video and map rows are only added on phones. On tablets the overview layout carries
        // the video and the map gallery itself.
        if (DeviceInfo.isDeviceAPhone(context)) {
            dataIndexes.add(FORECAST_VIDEO)
            dataIndexes.add(MAPS_AND_RADAR)
        }

        // Positions are recomputed before the notify call, and the ad flags are reset so the full
        // rebind requests fresh ads for every slot.
        updateViewPositions()
        setRequestNewAds()

        notifyDataSetChanged()
    }

    /**
     * Only the handheld overview reads the alerts, in updateContent, so row 0 is only refreshed on
     * phones.
     */
    fun setWeatherAlert(weatherAlerts: Alerts?) {
        alerts = weatherAlerts
        if (DeviceInfo.isDeviceAPhone(context))
        notifyItemChanged(0)
    }

    fun setMapAndRadarData(gallery: Gallery) {
        this.gallery = gallery

        // The gallery is drawn by the map row on phones and by the tablet overview layout on
        // tablets, so the row that displays it is the one refreshed. If that row is absent,
        // indexOf returns -1 and nothing is notified.
        var mapAndRadarIndex = if (DeviceInfo.isDeviceAPhone(context)) {
            dataIndexes.indexOf(MAPS_AND_RADAR)
        } else {
            dataIndexes.indexOf(OVERVIEW)
        }
        if (mapAndRadarIndex != -1) {
            notifyItemChanged(mapAndRadarIndex)
        }
    }

    /**
     * The tablet overview and video holders are stored in weak references as they are created, so
     * video control and location queries reach the latest instance.
     */
    override fun onCreateHolder(viewGroup: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        var layout: ViewDataBinding
        when (viewType) {
            OVERVIEW -> {
                 // The tablet overview is a plain custom view built in code. The handheld overview
                 // is inflated through data binding.
                 return if (DeviceInfo.isDeviceATablet(context)) {
                    val overViewLayout = WeatherOverviewLayout(context, gestureDetector = gestureDetector)
                    overViewLayoutRef = WeakReference<WeatherOverviewLayout>(overViewLayout)
                    TabletOverviewHolder(overViewLayout, onItemClickListener)
                } else {
                    layout = WeatherCurrentConditionsLayoutBinding.inflate(layoutInflater, viewGroup, false)
                    HandheldOverviewHolder(layout as WeatherCurrentConditionsLayoutBinding)
                }
            }
            HOURLY_FORECAST -> {
                return WeatherHourlyForecastViewHolder(layoutInflater.inflate(R.layout.hourly_forecast_layout, viewGroup, false))
            }
            DAILY_FORECAST -> return DailyForecastViewHolder(layoutInflater.inflate(R.layout.recycler_view, viewGroup, false),
                    onItemClickListener!!)
            FORECAST_VIDEO -> {
                layout = WeatherVideoForecastLayoutBinding.inflate(LayoutInflater.from(context), viewGroup, false)
                val videoForecastViewHolder = WeatherVideoForecastViewHolder(layout, viewGroup)
                videoForecastHolderRef = WeakReference<WeatherVideoForecastViewHolder>(videoForecastViewHolder)
                return videoForecastViewHolder
            }
            MAPS_AND_RADAR -> {
                layout = DataBindingUtil.inflate(layoutInflater, R.layout.map_horizontal_list_layout, viewGroup, false)
                return MapAndRadarViewHolder(layout, onItemClickListener!!)
            }
            BANNER_AD -> {
                val bannerAdView = LinearLayout(context)
                bannerAdView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                bannerAdView.gravity = Gravity.CENTER
                return WeatherBannerAdViewHolder(bannerAdView,
                        object: NBCAdView.NBCAdListener{
                            override fun onAdLoaded(adView: NBCAdView) {
                            }

                            // A failed banner removes its own row and recomputes positions.
                            // Example: [301, 302, 303, 304, 305, 306, 307] loses index 2, so daily
                            // moves from 3 to 2 and video moves from 5 to 4. If the row was
                            // already removed, only the positions are recomputed.
                            override fun onAdFailed() {
                                val bannerAdPosition = dataIndexes.indexOfFirst {
                                    BANNER_AD == it
                                }
                                if (bannerAdPosition != -1) {
                                    dataIndexes.removeAt(bannerAdPosition)
                                    notifyItemRemoved(bannerAdPosition)
                                }
                                updateViewPositions()
                            }
                        })
            }
            BOX_AD -> {
                val boxAdView = LinearLayout(context)
                boxAdView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                boxAdView.gravity = Gravity.CENTER
                return WeatherBoxAdViewHolder(boxAdView,
                        object: NBCAdView.NBCAdListener{
                            override fun onAdLoaded(adView: NBCAdView) {
                            }

                            // Same as the banner failure but for the box ad. Removing it from the
                            // full phone list shifts video from 5 to 4, while hourly and daily
                            // keep their positions.
                            override fun onAdFailed() {
                                val boxAdPosition = dataIndexes.indexOfFirst {
                                    BOX_AD == it
                                }
                                if (boxAdPosition != -1) {
                                    dataIndexes.removeAt(boxAdPosition)
                                    notifyItemRemoved(boxAdPosition)
                                }
                                updateViewPositions()
                            }
                        })
            }
            else -> {
                layout = DataBindingUtil.inflate(layoutInflater, R.layout.map_horizontal_list_layout, viewGroup, false)
                return MapAndRadarViewHolder(layout, onItemClickListener!!)
            }
        }
    }

    /**
     * The type-specific setup runs first, and updateContent runs last. That order lets each holder
     * see its new location and request flag before it loads content. Each request flag is cleared
     * right after being handed over, so only the first bind after a reset asks for a new ad.
     */
    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            OVERVIEW -> {
                // A tablet overview skips this branch. It reads and clears requestNewCustomAd
                // itself in TabletOverviewHolder.updateContent.
                if (viewHolder is HandheldOverviewHolder) {
                    handheldOverviewHolderRef = WeakReference<HandheldOverviewHolder>(viewHolder)
                    // The holder is dereferenced right after being stored, while the strong
                    // viewHolder parameter still holds it, so the reference cannot be empty here.
                    handheldOverviewHolderRef.get()!!.setRequestNewAd(currentLocation, requestNewCustomAd)
                    requestNewCustomAd = false
                }}
            HOURLY_FORECAST -> (viewHolder as WeatherHourlyForecastViewHolder).setCurrentWeather(weatherData!!)
            DAILY_FORECAST -> (viewHolder as DailyForecastViewHolder).setCurrentWeather(weatherData!!)
            MAPS_AND_RADAR -> {
                (viewHolder as MapAndRadarViewHolder).setGallery(gallery)}
            BANNER_AD -> {
                (viewHolder as WeatherBannerAdViewHolder).setRequestNewAd(currentLocation, requestNewBannerAd)
                requestNewBannerAd = false
            }
            BOX_AD -> {
                (viewHolder as WeatherBoxAdViewHolder).setRequestNewAd(currentLocation, requestNewBoxAd)
                requestNewBoxAd = false
            }

        }
        viewHolder.updateContent(position)
    }

    override fun getItemCount() = dataIndexes.size ?: 0

    override fun getItemViewType(position: Int) = dataIndexes[position]

    /**
     * The size check keeps getItemViewType from indexing past the end when asked about a stale
     * position.
     */
    fun isVideo(position: Int) = position < dataIndexes.size && getItemViewType(position) == FORECAST_VIDEO

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    fun exitFullScreen() {
        videoForecastHolderRef.get()?.exitFullScreen()
    }

    /**
     * Returns whatever the tablet overview or the video holder reports. It falls back to false
     * when that reference is empty.
     */
    fun pauseVideo(): Boolean {
        isActivityPaused = false
        return if (DeviceInfo.isDeviceATablet(context)) {
            overViewLayoutRef.get()?.pauseVideo()
        } else {
            videoForecastHolderRef.get()?.pauseVideo()
        } ?: false
    }

    fun resumeVideo() {
        if (DeviceInfo.isDeviceATablet(context)) {
            overViewLayoutRef.get()?.resumeVideo()
        } else {
            videoForecastHolderRef.get()?.resumeVideo()
        }
    }

    fun stopVideo() {
        if (DeviceInfo.isDeviceATablet(context)) {
            overViewLayoutRef.get()?.stopVideo()
        } else {
            videoForecastHolderRef.get()?.stopVideo()
        }
    }

    override fun onViewAttachedToWindow(holder: NbcRecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Only the first tablet overview attached after a configuration change gets the new
        // orientation, because the flag is cleared as soon as one is updated.
        if (DeviceInfo.isDeviceATablet(context) && isConfigChanged) {
            if (holder is TabletOverviewHolder) {
                (holder.itemView as WeatherOverviewLayout).updateOrientationChanges(DeviceInfo.isDeviceInLandscapeOrientation())
                isConfigChanged = false
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: NbcRecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Playback is stopped only when a row leaves the window while the activity is paused.
        // Ordinary scrolling off screen leaves the video running.
        if (holder is TabletOverviewHolder && isActivityPaused) {
            (holder.itemView as WeatherOverviewLayout).stopVideo()
            isConfigChanged = false
        } else if (holder is WeatherVideoForecastViewHolder && isActivityPaused) {
            holder.stopVideo()
        }
    }

    /**
     * The tablet overview row. It forwards the photo and video submission text and temperature
     * taps to the item click listener, and fills the layout from the adapter's shared weather,
     * location and gallery fields.
     */
    private inner class TabletOverviewHolder(val overviewLayout: WeatherOverviewLayout,
                                     val listener: OnItemClickListener? = null) : NbcRecyclerView.ViewHolder(overviewLayout), View.OnClickListener {
        private val submitPhotosVideosText: TextView

        init {
            submitPhotosVideosText = overviewLayout.findViewById<View>(R.id.share_photos_text) as TextView
            submitPhotosVideosText.setOnClickListener(this)
            overviewLayout.setOnTemperatureClickListener(TemperatureClickListener(listener))
        }

        /**
         * This consumes the custom ad flag the same way the handheld path does in onBindHolder: a
         * new ad is only requested on the first bind after setData or refreshAds.
         */
        override fun updateContent(position: Int) {

            overviewLayout.setWeatherData(selectedLocation, weatherData, requestNewCustomAd)
            requestNewCustomAd = false
            overviewLayout.setMapGalleryData(gallery)
        }

        override fun onClick(v: View) {
            if (v.id == R.id.share_photos_text) {
                // The listener receives the fixed value 99 rather than an adapter position.
                listener?.onItemClick(99)
            }
        }
    }

    /**
     * The phone overview row. It stacks a layer chip over the current conditions view, shows one
     * of them depending on whether the map is open, and hosts a custom ad in binding.adView.
     */
    inner class HandheldOverviewHolder(var binding: WeatherCurrentConditionsLayoutBinding) : NbcRecyclerView.ViewHolder(binding) {
        val overviewViewModel: WeatherOverviewViewModel
        private var shouldRequestNewAd = true
        private var currentLocation: TwcLocation? = null

        /**
         * On a successful load, the ad view gets a GlobalLayoutListener built with the view and
         * this listener, and a tracking action is recorded. A failure is only logged, and the ad
         * container stays as it is.
         */
        private val adListener = object : NBCAdView.NBCAdListener {
            override fun onAdLoaded(adView: NBCAdView) {
                Log.d("ad-issue", "Custom ad request success")
                adView.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(adView, this))
                AnalyticsManager.getInstance().trackAction("sold", "ad section")
            }

            override fun onAdFailed() {
                Log.d("ad-issue", "Custom ad requested failed")
            }
        }

        /**
         * The layer chip receives the adapter's listeners once, at creation. A mapLayerListener
         * set on the adapter afterwards does not reach holders that already exist.
         */
        init {
            overviewViewModel = WeatherOverviewViewModel(binding.getRoot().getContext().applicationContext as Application,
                    onItemClickListener)
            if (isMapOpened) {
                binding.layerChip?.bringToFront()
            } else binding.currentCondition?.bringToFront()
            binding.layerChip?.layerIconSelectedListener = layerIconSelectedListener
            binding.layerChip?.mapLayerListener = mapLayerListener
        }

        fun setRequestNewAd(currentLocation: TwcLocation?, requestNewAd: Boolean) {
            this.currentLocation = currentLocation
            this.shouldRequestNewAd = requestNewAd
        }

        /**
         * The visible view is given alpha 1 and the other alpha 0, and then the visible one is
         * brought to front so it receives touches. loadAd runs in between and returns at once
         * unless a new ad was requested.
         */
        override fun updateContent(position: Int) {
            overviewViewModel.setCurrentCityWeather(weatherData!!)
            overviewViewModel.alerts = alerts
            binding.viewModel = overviewViewModel

            if (isMapOpened) {
                binding.layerChip?.alpha = 1f
                binding.currentCondition?.alpha = 0f
            } else {
                binding.layerChip?.alpha = 0f
                binding.currentCondition?.alpha = 1f
            }

            loadAd()

            if (isMapOpened) {
                binding.layerChip?.bringToFront()
            } else binding.currentCondition?.bringToFront()
            binding.layerChip?.prepareLayers()
        }

        /**
         * Fades the second child of the container in step with the slide offset. A
         * CurrentConditionsLayout fades out as the offset rises, so 0.25 gives 0.75. Any other
         * view fades in and gets 0.25. animateOnSlide clamps negative offsets to 0.
         */
        fun mapLayerSlide(offset: Float) {
            val view = binding.currentConditionContainer?.getChildAt(1)
            val layerChip = view is CurrentConditionsLayout
            view?.alpha = if (layerChip) 1 - offset else offset
        }

        /**
         * An offset of exactly 1 means the map is fully open, so the layer chip is faded in. Any
         * other value fades in the current conditions view. The animated view is brought to front
         * only when the animation ends.
         */
        fun animateView(offset: Float) {
            val view = if (offset == 1f) binding.layerChip else binding.currentCondition
            val animateView = ObjectAnimator.ofFloat(view, "alpha", 1f)
            animateView.interpolator = AccelerateInterpolator()
            animateView.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    view?.bringToFront()
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
            animateView.start()
        }

        /**
         * The container is cleared before a new ad view is added, so repeated requests never stack
         * ads. The ad is tied to lifecycleOwner and loaded with the current observation from
         * weatherData. The flag is cleared so later binds skip the request.
         */
        private fun loadAd() {
            if (!shouldRequestNewAd) {
                return
            }
            val parent = binding.adView
            parent.removeAllViews()
            parent.visibility = View.VISIBLE
            val nbcAdView = NBCAdView(context)
            binding.adView.addView(nbcAdView)
            nbcAdView.setAdSize(NBCAdView.weatherAdSize(context))
                    .setAdUnit(NBCAdView.WEATHER_CATEGORY)
                    .setContentUrl(NBCAdView.WEATHER_PATH)
                    .setLifeCycleOwner(lifecycleOwner)
                    .setAdListener(adListener)
                    .loadWeatherAd(weatherData!!.currentObservation)
            shouldRequestNewAd = false
        }
    }

    fun setCurrentLocation(currentLocation: TwcLocation?) {
        this.currentLocation = currentLocation
    }

    /**
     * Records whether the map is fully open, so later binds of the overview keep the same view on
     * top.
     */
    fun animateViews(offset: Float) {
        isMapOpened = offset == 1.0f
        handheldOverviewHolderRef.get()?.animateView(offset)
    }

    fun animateOnSlide(offset: Float) {
        handheldOverviewHolderRef.get()?.mapLayerSlide(max(offset, 0f))
    }

    fun updateLayers() {
        handheldOverviewHolderRef.get()?.binding?.layerChip?.prepareLayers()
    }

    /**
     * Returns the window y of the tablet overview's location text plus a third of its height. A
     * view at y 400 that is 90 high gives 430. Returns 0 when there is no overview layout or no
     * text view.
     */
    fun getLocationTextTop(): Int {
        val locationTextView = overViewLayoutRef.get()?.locationTextView
        locationTextView?.let {
            val coordinates = IntArray(2)
            val horizontalOffset = it.height/3
            it.getLocationInWindow(coordinates)
            return coordinates[1] + horizontalOffset
        }?: kotlin.run {
            return 0
        }
    }

    /**
     * Returns the window y of the location text's bottom edge, minus its compound drawable
     * padding. A view at 400 that is 90 high with padding 10 gives 480. Returns 0 when there is no
     * overview layout or no text view.
     */
    fun getLocationTextBottom(): Int {
        val locationTextView = overViewLayoutRef.get()?.locationTextView
        locationTextView?.let {
            val coordinates = IntArray(2)
            it.getLocationInWindow(coordinates)
            return coordinates[1] + it.height - (it.compoundDrawablePadding)
        }?: kotlin.run {
            return 0
        }
    }

    /**
     * Tablets report the overview layout's player and phones report the video row's player. A
     * cleared reference counts as not playing.
     */
    fun isVideoPlaying(): Boolean {
        if (DeviceInfo.isDeviceATablet(context)) {
            return overViewLayoutRef.get()?.isPlaying() == true
        }
        return videoForecastHolderRef.get()?.isPlaying() == true
    }

    /**
     * Only the video row can be full screen. This is false whenever no video forecast holder has
     * been created.
     */
    fun isFullScreen(): Boolean = videoForecastHolderRef.get()?.isFullScreen() == true

    private fun getDebugAlerts(): Alerts? {
        var alerts: Alerts? = null
        if (DevSettings.isWeatherAlertsEnabled || DevSettings.isSchoolAlertsEnabled) {
            alerts = Alerts()
            alerts.schoolAlertSummary = AlertSummary()
            alerts.generalWeatherAlertsSummary = AlertSummary()
            alerts.schoolAlertSummary.count = if (DevSettings.isSchoolAlertsEnabled) 15 else 0
            alerts.generalWeatherAlertsSummary.count = if (DevSettings.isWeatherAlertsEnabled) 8 else 0
        }
        return alerts
    }

    /**
     * Only positions of types still in the list are rewritten. A type that is absent keeps its
     * previous value.
     */
    private fun updateViewPositions() {
        dataIndexes.forEachIndexed { index, i ->
            when(i) {
                HOURLY_FORECAST -> hourlyForecastPosition = index
                DAILY_FORECAST -> dayForecastPosition = index
                FORECAST_VIDEO -> videoPosition = index
            }
        }
    }

    /**
     * Resets every ad flag and reinserts any missing ad rows. Example: after a banner failure,
     * [301, 302, 304, 305, 306, 307] gets 303 back at index 2 and an insert is notified there,
     * while the box ad row that is present at 4 is notified as changed. Row 0 is always refreshed
     * so the overview's custom ad reloads.
     */
    fun refreshAds() {
        setRequestNewAds()

        val bannerAdPositionAdded = addBannerAd()
        val boxAdPositionAdded = addBoxAd()
        updateViewPositions()

        if (bannerAdPositionAdded) {
            notifyItemInserted(BANNER_AD_POSITION)
        } else if (hasAdOfType(BANNER_AD)) {
            notifyItemChanged(BANNER_AD_POSITION)
        }

        if (boxAdPositionAdded) {
            notifyItemInserted(BOX_AD_POSITION)
        } else if (hasAdOfType(BOX_AD)) {
            notifyItemChanged(BOX_AD_POSITION)
        }

        notifyItemChanged(0)
    }

    private fun setRequestNewAds() {
        requestNewCustomAd = true
        requestNewBannerAd = true
        requestNewBoxAd = true
    }

    /**
     * The banner is only inserted when more than two rows exist, so index 2 falls after the
     * overview and hourly rows. A duplicate is never added.
     */
    private fun addBannerAd(): Boolean {
        if (!DevSettings.isMarketingBuildEnabled && dataIndexes.size > BANNER_AD_POSITION && !hasAdOfType(BANNER_AD)) {
            dataIndexes.add(BANNER_AD_POSITION, BANNER_AD)
            return true
        }
        return false
    }

    /**
     * The box ad may be inserted when the list has exactly four rows, because adding at an index
     * equal to the size appends. When the banner was inserted first, index 4 lands after the daily
     * row.
     */
    private fun addBoxAd(): Boolean {
        if (!DevSettings.isMarketingBuildEnabled && dataIndexes.size >= BOX_AD_POSITION && !hasAdOfType(BOX_AD)) {
            dataIndexes.add(BOX_AD_POSITION, BOX_AD)
            return true
        }
        return false
    }

    private fun hasAdOfType(type: Int): Boolean {
        return dataIndexes.contains(type)
    }

    companion object {
        /**
         * View type codes used in dataIndexes. They are distinct from each other, so each code
         * maps to one holder type.
         */
        private const val OVERVIEW = 301
        private const val HOURLY_FORECAST = 302
        private const val BANNER_AD = 303
        private const val DAILY_FORECAST = 304
        private const val BOX_AD = 305
        private const val FORECAST_VIDEO = 306
        private const val MAPS_AND_RADAR = 307

        private const val OVERVIEW_POSITION = 0
        /**
         * The fixed insertion points used by refreshAds. They match where setData places the two
         * ad rows when both are present: after hourly and after daily.
         */
        private const val BANNER_AD_POSITION = 2
        private const val BOX_AD_POSITION = 4
    }

}
