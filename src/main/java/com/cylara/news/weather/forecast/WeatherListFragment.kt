package com.cylara.news.weather.forecast

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.cylara.news.R
import com.cylara.news.activity.SubmitMediaActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.WeatherLayoutBinding
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.model.Gallery
import com.cylara.news.model.weather.Alerts
import com.cylara.news.other.Launcher
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.CustomLinearLayoutManager
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.ProgressiveFrameLayout
import com.cylara.news.weather.LayerHeaderView
import com.cylara.news.weather.MapEventViewModel
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter

/**
 * The forecast list of the weather screen, laid over the radar map of InteractiveRadarFragment:
 * current conditions, hourly graph, daily forecast, forecast video and map gallery, with ads
 * between them.
 *
 * On phones the list is a bottom sheet. Expanded it leaves a strip of the map visible at the top
 * (map closed); collapsed only PEEK_HEIGHT of it, the layer chip, stays above the open map. On
 * tablets the list, or in landscape the overlay holding it, slides away while the map is open;
 * dragging the overview's map button is handled by TabletWeatherGestureListener. Either way the
 * map state goes through the activity's MapEventViewModel.
 */
class WeatherListFragment : NbcFragment(), NbcRecyclerView.Adapter.OnItemClickListener,
    LayerHeaderView.LayerIconSelectionCallBack, ProgressiveFrameLayout.OnRetryListener {

    companion object {
        /**
         * Height of the list left showing over the open map on phones.
         */
        val PEEK_HEIGHT: Int = DeviceInfo.getValuesInPixel(72)

        /**
         * The adapter sends an Int here and Strings for other clicks; onItemClick tells them apart
         * by equality.
         */
        private const val SUBMIT_MEDIA_CLICK = 99
        private const val SCROLL_TO_DAY_FORECAST = "SCROLL_TO_DAY_FORECAST"
        /**
         * Milliseconds of the tablet list and overlay slide in moveListForMap.
         */
        private const val MAP_ANIMATION_DURATION = 300L

        @JvmStatic
        fun newInstance(): WeatherListFragment {
            return WeatherListFragment()
        }
    }

    /**
     * Exists while the view does; WeatherFragment reads the shown location from it.
     */
    var adapter: WeatherAdapter? = null
        private set

    private lateinit var binding: WeatherLayoutBinding
    private lateinit var weatherViewModel: WeatherViewModel
    private lateinit var mapEventViewModel: MapEventViewModel
    private lateinit var weatherFragmentViewModel: WeatherFragmentViewModel
    private var settingsListener: MapSettingsAdapter.OnSettingsUpdateListener? = null
    private var locationHeaderAnimator: LocationHeaderAnimator? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * True only from the end of onViewCreated to onDestroyView. It guards methods that
     * WeatherFragment may call while binding is not set up.
     */
    private var isViewReady = false

    /**
     * Weather that arrived before the view existed, shown once it does.
     */
    private var pendingWeatherData: City? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared with WeatherFragment and the radar, which are scoped to the same activity.
        weatherViewModel = ViewModelProvider(activity!!).get(WeatherViewModel::class.java)
        mapEventViewModel = ViewModelProvider(activity!!).get(MapEventViewModel::class.java)
        // Scoped to this fragment, unlike the two view models above.
        weatherFragmentViewModel = ViewModelProvider(this).get(WeatherFragmentViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = WeatherLayoutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // Touches on the tablet overview's map button reach TabletWeatherGestureListener through
        // the adapter.
        val gestureDetector = WeatherGestureDetector(context, TabletWeatherGestureListener(binding, mapEventViewModel))
        val weatherAdapter = WeatherAdapter(viewLifecycleOwner, weatherViewModel, gestureDetector, this)
        // setListener may have run before this view existed.
        weatherAdapter.mapLayerListener = settingsListener
        weatherAdapter.setOnItemClickListener(this)
        adapter = weatherAdapter
        // The forecast video locks the list's scrolling while it plays full screen.
        binding.weatherList.layoutManager = CustomLinearLayoutManager(context)
        // Attaching gives the adapter its context, which setData reads.
        binding.weatherList.adapter = weatherAdapter
        binding.weatherList.recyclerView.addOnScrollListener(scrollListener)
        binding.progressiveLayout.setOnRetryListener(this)
        // The loading state is shown only by onRetry.
        binding.progressiveLayout.showContent()
        // On phones a pull down moves the sheet, so pull-to-refresh is for tablets only.
        if (DeviceInfo.isDeviceATablet(context)) {
            binding.weatherList.onRefreshListener = SwipeRefreshLayout.OnRefreshListener { onRefresh() }
        }
        // The header exists only in some layouts; without it there is no animator, and
        // updateLocationHeader does nothing.
        if (binding.header != null) {
            locationHeaderAnimator = LocationHeaderAnimator(binding, weatherViewModel)
        }

        // Tied to the view's lifecycle, so no observer runs after onDestroyView clears the
        // adapter.
        weatherViewModel.locations.observe(viewLifecycleOwner, locationsObserver)
        weatherViewModel.currentLocation.observe(viewLifecycleOwner, currentLocationObserver)
        weatherFragmentViewModel.gallery.observe(viewLifecycleOwner, galleryObserver)
        weatherFragmentViewModel.alert.observe(viewLifecycleOwner, alertObserver)
        mapEventViewModel.isMapOpen.observe(viewLifecycleOwner, mapOpenObserver)
        mapEventViewModel.isMapReady.observe(viewLifecycleOwner, mapReadyObserver)
        weatherViewModel.fetchAllLocations()
        weatherViewModel.fetchCurrentLocation()

        // The behavior is set up before isViewReady is set; its layout pass is posted and checks
        // isViewReady when it runs.
        setUpBottomSheet()

        // Set only once everything above exists; a deferred forecast is then shown.
        isViewReady = true
        pendingWeatherData?.let {
            // Cleared before the call, so it is shown only once.
            pendingWeatherData = null
            onWeatherUpdateSuccess(it)
        }
    }

    /**
     * Works before or after the view exists. It is kept for the adapter made in onViewCreated.
     */
    fun setListener(listener: MapSettingsAdapter.OnSettingsUpdateListener) {
        settingsListener = listener
        adapter?.mapLayerListener = listener
    }

    fun onWeatherUpdateSuccess(city: City) {
        if (!isViewReady) {
            // Only the latest forecast is kept.
            pendingWeatherData = city
            return
        }
        binding.weatherList.setRefreshing(false)
        binding.progressiveLayout.showContent()
        val location = weatherViewModel.locationLiveData
        // Tells the adapter whether the map is open, so the phone overview starts with the
        // matching card.
        adapter?.setData(location, city, mapEventViewModel.isMapOpen.value == true)
        location?.let { locationHeaderAnimator?.animate(it) }
        // Saved locations may have been added or removed since the last load.
        weatherViewModel.fetchAllLocations()
        // False: loads the gallery only if none is loaded yet.
        loadMapGallery(false)
        // Only the phone overview shows the alert summary from here; the tablet overview loads
        // its own.
        if (DeviceInfo.isDeviceAPhone(context)) {
            weatherFragmentViewModel.getWeatherAlertSummary()
        }
    }

    /**
     * The last forecast stays on screen; when there is none, the list shows its error state.
     */
    fun onWeatherUpdateFailure() {
        // A forecast deferred before the view existed is dropped and not shown.
        pendingWeatherData = null
        if (isViewReady) {
            binding.weatherList.setRefreshing(false)
            // Shows the error only when there is nothing to show.
            if (adapter?.itemCount == 0) {
                binding.progressiveLayout.showErrorMessage(R.string.data_error_msg)
            }
        }
    }

    override fun onRetry() {
        // The content comes back through onWeatherUpdateSuccess, which calls showContent.
        binding.progressiveLayout.showLoading()
        onRefresh()
    }

    /**
     * Reloads the weather of the shown location, the ads and the map gallery. The new weather
     * comes back through WeatherFragment to onWeatherUpdateSuccess.
     */
    override fun onRefresh() {
        if (!isViewReady) {
            return
        }
        // The refresh spinner exists only on tablets, where pull-to-refresh is set up.
        if (DeviceInfo.isDeviceATablet(context)) {
            binding.weatherList.setRefreshing(true)
        }
        weatherViewModel.loadWeatherData()
        adapter?.let {
            // The ad rows are refreshed by position, so only a filled list is refreshed.
            if (it.itemCount > 0) {
                it.refreshAds()
            }
        }
        loadMapGallery(true)
    }

    private fun loadMapGallery(isRefresh: Boolean) {
        // The flag is set here, so a second call cannot start another fetch while one is running.
        if (weatherFragmentViewModel.isFetchingMapGallery) {
            return
        }
        // Outside a refresh, an already loaded gallery is kept.
        if (!isRefresh && weatherFragmentViewModel.gallery.value != null) {
            return
        }
        weatherFragmentViewModel.isFetchingMapGallery = true
        weatherFragmentViewModel.loadMapGalleryData()
    }

    override fun onItemClick(value: Any?) {
        // Clicks are ignored while there is no activity.
        val activity = nbcActivity ?: return
        when (value) {
            SUBMIT_MEDIA_CLICK -> startActivity(SubmitMediaActivity.getIntent(activity))
            SCROLL_TO_DAY_FORECAST -> scrollToDayForecast()
            R.id.school_closing_alerts -> Launcher.launchBrowserActivity(
                activity,
                ManifestUtils.getInstance().manifest.webLinks.getWebLinkUrl(getString(R.string.type_weather_school_closings))
            )
            R.id.severe_alerts -> Launcher.launchBrowserActivity(
                activity,
                ManifestUtils.getInstance().manifest.webLinks.getWebLinkUrl(getString(R.string.type_weather_alerts))
            )
        }
    }

    private fun scrollToDayForecast() {
        val weatherAdapter = adapter ?: return
        // Nothing to scroll to before the forecast has loaded.
        if (weatherAdapter.itemCount == 0) {
            return
        }
        // The daily forecast is read in the expanded sheet, so the map is closed first.
        if (mapEventViewModel.isMapOpen.value == true) {
            mapEventViewModel.setIsMapOpen(false)
        }
        (binding.weatherList.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(weatherAdapter.dayForecastPosition, 0)
    }

    /**
     * The layer icon of the phone overview's layer chip opens the map layer settings.
     */
    override fun isLayerIconSelected(layerIconSelected: Boolean) {
        mapEventViewModel.setIsLayerOpen(layerIconSelected)
    }

    private val locationsObserver = Observer<List<TwcLocation>?> { locations ->
        locations?.let { locationHeaderAnimator?.setLocations(it) }
    }

    /**
     * The device's current location is passed to the ad requests.
     */
    private val currentLocationObserver = Observer<TwcLocation?> { adapter?.setCurrentLocation(it) }

    private val galleryObserver = Observer<Gallery?> { gallery ->
        gallery?.let { adapter?.setMapAndRadarData(it) }
    }

    private val alertObserver = Observer<Alerts?> { alerts -> adapter?.setWeatherAlert(alerts) }

    /**
     * The layer chip lists the map's layers, which exist only once the map is ready.
     */
    private val mapReadyObserver = Observer<Boolean?> { isReady ->
        if (isReady == true) {
            adapter?.updateLayers()
        }
    }

    private val mapOpenObserver = Observer<Boolean?> { isOpen ->
        val isMapOpen = isOpen == true
        // Swaps the phone overview between current conditions and the layer chip.
        adapter?.animateViews(if (isMapOpen) 1f else 0f)
        // Null on tablets, where the list moves by animation instead.
        val behavior = bottomSheetBehavior
        if (behavior != null) {
            // A sheet being dragged settles by itself and reports its state.
            if (behavior.state != BottomSheetBehavior.STATE_DRAGGING &&
                behavior.state != BottomSheetBehavior.STATE_SETTLING
            ) {
                // This fires onStateChanged and then onSheetSettled. That call finds isMapOpen
                // already equal and does not set it again.
                behavior.state = if (isMapOpen) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
            }
        } else {
            moveListForMap(isMapOpen)
        }
    }

    /**
     * Tablets: the list slides down in portrait, and the overlay holding it to the side in
     * landscape, to uncover the map; closing the map brings them back.
     */
    private fun moveListForMap(isMapOpen: Boolean) {
        val overlay = binding.overlayLayout
        // The overlay exists only in some layouts; without it, or in portrait, the list itself
        // slides down.
        if (overlay != null && DeviceInfo.isDeviceInLandscapeOrientation(context)) {
            // Moving by the overlay's full width takes it off screen to the side.
            overlay.animate()
                .translationX(if (isMapOpen) overlay.width.toFloat() else 0f)
                .alpha(if (isMapOpen) 0f else 1f)
                .setDuration(MAP_ANIMATION_DURATION)
                .start()
        } else {
            binding.weatherList.animate()
                .translationY(if (isMapOpen) binding.weatherList.height.toFloat() else 0f)
                .alpha(if (isMapOpen) 0f else 1f)
                .setDuration(MAP_ANIMATION_DURATION)
                .start()
        }
        // Only closing resets the map's shift to 0; opening leaves it as it is.
        if (!isMapOpen) {
            mapEventViewModel.mapSlide.value = 0f
        }
        mapEventViewModel.setSlidingOffset(if (isMapOpen) 1f else 0f)
    }

    /**
     * Phones: the list becomes a bottom sheet when the layout puts it in a CoordinatorLayout.
     */
    private fun setUpBottomSheet() {
        // Layouts without a CoordinatorLayout parent (tablets) return here, so bottomSheetBehavior
        // stays null.
        val layoutParams = binding.weatherList.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        val behavior = BottomSheetBehavior<View>()
        behavior.peekHeight = PEEK_HEIGHT
        // Collapsed at PEEK_HEIGHT is the lowest state, so the layer chip always stays on screen.
        behavior.isHideable = false
        // The map state lives in the activity's view model, so a recreated view starts in the
        // matching position.
        behavior.state = if (mapEventViewModel.isMapOpen.value == true) {
            BottomSheetBehavior.STATE_COLLAPSED
        } else {
            BottomSheetBehavior.STATE_EXPANDED
        }
        behavior.addBottomSheetCallback(bottomSheetCallback)
        layoutParams.behavior = behavior
        // Assigned again so the new behavior takes effect.
        binding.weatherList.layoutParams = layoutParams
        bottomSheetBehavior = behavior
        // Posted because the root has no height until it is laid out.
        binding.root.post { layoutBottomSheet() }
    }

    /**
     * Sizes the sheet so that, expanded, it leaves the map strip under the toolbar uncovered, and
     * tells the map how much of it the sheet covers.
     */
    private fun layoutBottomSheet() {
        val behavior = bottomSheetBehavior ?: return
        // The view may be destroyed before the posted call runs.
        if (!isViewReady) {
            return
        }
        val rootHeight = binding.root.height
        // Not laid out yet.
        if (rootHeight == 0) {
            return
        }
        // For example, a root of 2000 px with a 150 px toolbar and a 200 px strip gives a sheet of
        // 1650 px.
        val mapStripHeight = (nbcActivity?.actionBarHeight ?: 0) +
                resources.getDimensionPixelSize(R.dimen.transparent_view_height)
        // On short screens the sheet is at least as tall as the chip.
        val sheetHeight = (rootHeight - mapStripHeight).coerceAtLeast(PEEK_HEIGHT)
        val layoutParams = binding.weatherList.layoutParams
        // Assigned only on change, since setting layoutParams requests another layout.
        if (layoutParams.height != sheetHeight) {
            layoutParams.height = sheetHeight
            binding.weatherList.layoutParams = layoutParams
        }
        // The last rows scroll clear of the bottom navigation bar drawn over the list.
        binding.weatherList.recyclerView.apply {
            clipToPadding = false
            setPadding(paddingLeft, paddingTop, paddingRight, mapEventViewModel.bottomNavigationBarHeight)
        }
        mapEventViewModel.setMapViewPort(sheetHeight)
        // The behavior is not hideable, so any state other than collapsed is treated as map
        // closed.
        val isMapOpen = behavior.state == BottomSheetBehavior.STATE_COLLAPSED
        // Same rule as onSlide: the map moves up by half the covered height. Expanded at 1650 px
        // gives -825; collapsed gives -PEEK_HEIGHT / 2.
        mapEventViewModel.mapSlide.value = -(if (isMapOpen) PEEK_HEIGHT else sheetHeight) / 2f
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                // Dragging, settling and other states are ignored; only the settled ends change
                // the map state.
                BottomSheetBehavior.STATE_EXPANDED -> onSheetSettled(false)
                BottomSheetBehavior.STATE_COLLAPSED -> onSheetSettled(true)
            }
        }

        /**
         * The sheet's offset runs from 0 collapsed to 1 expanded; the map's slide offset is the
         * reverse, 1 when open. The map moves up by half of the height the sheet covers, so its
         * centre stays in the middle of the uncovered part.
         */
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Clamped so the map offset stays within 0 to 1.
            val mapOffset = (1f - slideOffset).coerceIn(0f, 1f)
            // Skipped when the parent is not a View.
            val parentHeight = (bottomSheet.parent as? View)?.height ?: return
            // For example, with a parent of 2000 px and the sheet's top at 350, the sheet covers
            // 1650 px and the map moves up 825.
            val coveredHeight = parentHeight - bottomSheet.top
            mapEventViewModel.mapSlide.value = -coveredHeight / 2f
            mapEventViewModel.setSlidingOffset(mapOffset)
            adapter?.animateOnSlide(mapOffset)
        }
    }

    private fun onSheetSettled(isMapOpen: Boolean) {
        mapEventViewModel.setSlidingOffset(if (isMapOpen) 1f else 0f)
        // Set only on change; the call back into mapOpenObserver then finds the sheet already
        // settled.
        if (mapEventViewModel.isMapOpen.value != isMapOpen) {
            mapEventViewModel.setIsMapOpen(isMapOpen)
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            // Returns while no row is laid out.
            if (first == RecyclerView.NO_POSITION) {
                return
            }
            trackForecastViews(first, last)
            pauseVideoOutOfView(first, last)
            updateLocationHeader()
        }
    }

    /**
     * The hourly and daily forecasts count as viewed the first time they scroll into view.
     */
    private fun trackForecastViews(first: Int, last: Int) {
        val weatherAdapter = adapter ?: return
        if (weatherAdapter.itemCount == 0) {
            return
        }
        // The flags live in the activity-scoped WeatherViewModel, so each view fires once even
        // when this view is recreated.
        if (!weatherViewModel.hourlyPvFired && weatherAdapter.hourlyForecastPosition in first..last) {
            weatherViewModel.hourlyPvFired = true
            AnalyticsManager.getInstance().trackWeatherPageView("weather hourly forecast")
        }
        if (!weatherViewModel.sevenDayPvFired && weatherAdapter.dayForecastPosition in first..last) {
            weatherViewModel.sevenDayPvFired = true
            AnalyticsManager.getInstance().trackWeatherPageView("weather 7 day forecast")
        }
    }

    /**
     * The forecast video row (phones) pauses once it is scrolled out of sight.
     */
    private fun pauseVideoOutOfView(first: Int, last: Int) {
        val weatherAdapter = adapter ?: return
        val videoPosition = weatherAdapter.videoPosition
        // The row at videoPosition may not be a video. A full-screen video keeps playing, since it
        // is no longer shown in the list.
        if (weatherAdapter.isVideo(videoPosition) && videoPosition !in first..last && !weatherAdapter.isFullScreen()) {
            weatherAdapter.pauseVideo()
        }
    }

    /**
     * Tablets: the location header shows once the overview's location name has scrolled up under
     * it.
     */
    private fun updateLocationHeader() {
        val header = binding.header ?: return
        val headerLocation = IntArray(2)
        header.getLocationInWindow(headerLocation)
        // getLocationInWindow fills in x and y; index 1 is the header's top in window coordinates.
        val headerBottom = headerLocation[1] + header.height
        // With no adapter the top is 0, which keeps the header visible.
        val locationTextTop = adapter?.getLocationTextTop() ?: 0
        // INVISIBLE keeps the header's space in the layout.
        header.visibility = if (locationTextTop > headerBottom) View.INVISIBLE else View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        adapter?.let {
            it.pauseVideo()
            // Set after pauseVideo, which clears it: a video row detached while paused is stopped.
            it.isActivityPaused = true
        }
    }

    override fun onResume() {
        super.onResume()
        adapter?.isActivityPaused = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The adapter exists only while the view does.
        if (!isVisibleToUser && isViewReady) {
            adapter?.pauseVideo()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adapter?.isConfigChanged = true
        if (isViewReady) {
            // Posted so the sheet is sized after the new configuration's layout pass.
            binding.root.post { layoutBottomSheet() }
        }
    }

    /**
     * Back leaves full screen video first, then closes the open map. While the layer settings are
     * open they close first (MapLayerSettingsFragment), and the map stays.
     */
    override fun onBackPressed(): Boolean {
        if (!isAdded || !isViewReady) {
            return super.onBackPressed()
        }
        val weatherAdapter = adapter
        // Full-screen video is left before the map is closed.
        if (weatherAdapter != null && weatherAdapter.isFullScreen()) {
            weatherAdapter.exitFullScreen()
            return true
        }
        // While the layer settings are open, back is left to them and the map stays open.
        if (mapEventViewModel.isLayerOpen.value != true && mapEventViewModel.isMapOpen.value == true) {
            mapEventViewModel.setIsMapOpen(false)
            return true
        }
        return super.onBackPressed()
    }

    override fun onDestroyView() {
        // Cleared first. A posted layoutBottomSheet then returns, and a forecast arriving now is
        // kept for the next view.
        isViewReady = false
        adapter?.stopVideo()
        // The behavior belongs to the old view's layout params and is dropped with them.
        bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
        bottomSheetBehavior = null
        locationHeaderAnimator = null
        adapter = null
        super.onDestroyView()
    }
}
