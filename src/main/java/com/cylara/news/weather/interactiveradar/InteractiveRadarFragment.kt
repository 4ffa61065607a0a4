/*
 * Hosts an interactive weather radar map and keeps the views around it in step with the map. It
 * creates the map view and replays the raster layer, map type and overlays saved in shared
 * preferences, falling back to manifest defaults. It also moves the legend, banner ad,
 * current-location button and toolbar title as the map opens, closes or slides. State is shared
 * through two activity-scoped view models: the fragment observes their LiveData and writes changes
 * back through their setters. Layout moves go to an IRDelegate, and most map work waits until
 * onMapReady and checks wsiMapView.isReady first.
 */
package com.cylara.news.weather.interactiveradar

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdSize
import com.mapbox.mapboxsdk.geometry.LatLng
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.TwcLocationRepository
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.InteractiveFragmentBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.startCurrentLocationService
import com.cylara.news.extensions.stopLocationService
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.other.Launcher
import com.cylara.news.other.LocationHelper
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.AdUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcToolBar
import com.cylara.news.weather.MapEventViewModel
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.WeatherFragment
import com.cylara.news.weather.interactiveradar.delegates.IRDelegate
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter
import com.weather.pangea.event.CameraChangedEvent
import com.wsi.mapsdk.log.MapConfigInfo
import com.wsi.mapsdk.map.OnWSIMapCameraMoveListener
import com.wsi.mapsdk.map.OnWSIMapViewReadyCallback
import com.wsi.mapsdk.map.WSIMapDelegate
import com.wsi.mapsdk.map.WSIMapGeoOverlay
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView

import java.text.DecimalFormat

import kotlin.math.abs

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own map-ready callback, camera-move listener and click listener. Both direct button
 * clicks and click events from MapEventViewModel end up in onClick.
 */
class InteractiveRadarFragment : NbcFragment(), OnWSIMapViewReadyCallback, OnWSIMapCameraMoveListener,
    View.OnClickListener {
    /**
     * Last city passed to onWeatherUpdateSuccess. initWsiMap reads it so radar setup still runs
     * when weather data arrives before the map is ready. Cleared in onDestroyView.
     */
    private var city: City? = null
    /**
     * Filled by the repository observer registered in initViewModel. While it is null,
     * isCurrentLocationCentered always returns false.
     */
    private var currentLocation: TwcLocation? = null
    internal lateinit var wsiMapView: WSIMapView
    /**
     * True while the layer panel is open. Map buttons are hidden and toolbar title clicks are
     * ignored while it is set.
     */
    private var isLayerSelected = false
    /**
     * Captured in onPrepareOptionsMenu. Until then it is null and updateLayerIcon does nothing.
     */
    private var menu: Menu? = null
    private var selectedLocationMarker: WSIMarkerView? = null
    internal lateinit var binding: InteractiveFragmentBinding
    private lateinit var timeDisplayController: TimeDisplayController

    internal lateinit var weatherViewModel: WeatherViewModel
    internal lateinit var mapEventViewModel: MapEventViewModel
    private lateinit var mLocationReceiver: LocationUpdateReceiver

    private var mdelegate: IRDelegate? = null

    /**
     * Builds the delegate on first access from nbcActivity and binding, so it must not be read
     * before both exist. handleConfigurationChange nulls the backing field so the next read builds
     * a fresh delegate.
     */
    private val delegate: IRDelegate get() {
        if(mdelegate == null){
            mdelegate = IRDelegate.create(nbcActivity!!, binding)
        }
        return mdelegate!!
    }

    /**
     * Starts at the manifest's default coordinates and is replaced in initRadarLayer by the view
     * model's location.
     */
    private var selectedLocation: LatLng = LatLng(
        ManifestUtils.getInstance().manifest.weather.defaultLatitude,
        ManifestUtils.getInstance().manifest.weather.defaultLongitude)

    private var transparentTmpLatLong: LatLng = LatLng(selectedLocation.latitude, selectedLocation.longitude)

    private fun createLocationRepository(): TwcLocationRepository {
        return TwcLocationRepository()
    }

    /**
     * Created on first use. Both initViewModel and getUserCurrentLocation observe its
     * current-location LiveData.
     */
    private val locationRepository: TwcLocationRepository by lazy { createLocationRepository() }

    /**
     * Built once, lazily. It is re-registered each time getUserCurrentLocation runs with the
     * location permission granted.
     */
    private val currentLocationObserver: Observer<TwcLocation> by lazy { createCurrentLocationObserver(this) }

    /**
     * On phones the maximize/minimize button stays GONE whatever value arrives. The
     * current-location button always takes the emitted visibility.
     */
    private val mapButtonVisibilityObserver = Observer<Int> {
        binding.maximizeMinimizeImageButton.visibility = if (isDevicePhone) View.GONE else it
        binding.currentLocationButton.visibility = it
    }

    /**
     * A null value counts as closed. Opening the panel hides the map buttons and closing it shows
     * them again, and the menu icon is refreshed either way.
     */
    private val layerOpenObserver = Observer<Boolean> {
        isLayerSelected = it == true
        updateLayerIcon(menu?.findItem(R.id.layer))
        mapEventViewModel.setMapButtonVisibility(
            if (isLayerSelected) View.GONE else View.VISIBLE
        )
    }

    /**
     * The title is only pushed to the toolbar on tablets while the map is open.
     */
    private val locationTitleObserver = Observer<String?> {
        if (isMapOpened && !isDevicePhone) {
            setToolbarTitle()
        }
    }

    /**
     * Does nothing when the view model title is null or empty. Otherwise it shows the text before
     * the first comma, so "Austin, TX" becomes "Austin".
     */
    private fun setToolbarTitle() {
        val locationName = weatherViewModel.locationTitle.value
        if (locationName == null || locationName.isEmpty()) {
            return
        }
        nbcActivity?.apply {
            toolbar?.apply {
                val title = if (locationName.contains(",")) {
                    locationName.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                } else {
                    locationName
                }
                setWeatherTitle(title)
                // Tapping the title opens the location screen, except while the layer panel is
                // open.
                setOnTitleClickListener(object : NbcToolBar.OnTitleClickListener {
                    override fun onTitleClicked() {
                        if (!isLayerSelected) {
                            launchLocation()
                        }
                    }
                })
            }
        }
    }

    private fun launchLocation() {
        Launcher.launchLocationActivity(nbcActivity, true)
        AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("Weather Settings: Locations"))
    }

    /**
     * onDestroyView sets this LiveData to null. onClick then matches no branch for a null view and
     * does nothing.
     */
    private val mapButtonClickObserver = Observer<View> {
        onClick(it)
    }

    /**
     * Mirrors the selected location from the Room LiveData observed in onViewCreated.
     */
    private val currentSelectedLocationObserver = Observer<TwcLocation> {
        currentSelectedLocation = it
    }

    private var currentSelectedLocation: TwcLocation? = null

    /**
     * On phones the button offset is viewport + slide * 2; for example, viewport 300 and slide
     * -100 give 100. The button only moves if its bottom would stay above the time controls. When
     * half the viewport equals the whole part of the slide magnitude (300 and -150), the ad is
     * hidden and the legend is pushed up by its own height. The delegate always gets the slide,
     * with null treated as 0.
     */
    private val mapSlideObserver = Observer<Float> {
        if (isDevicePhone) {
            val mapViewPort: Int = mapEventViewModel.mapViewPort.value ?: 0
            val translation: Float = mapViewPort + it * 2
            val locationButtonParams: ConstraintLayout.LayoutParams = binding.currentLocationButton.layoutParams as ConstraintLayout.LayoutParams
            val currentLocationYPos = binding.timeControlsLayout.root.top.toFloat() - (binding.currentLocationButton.bottom + locationButtonParams.bottomMargin + translation)
            if (currentLocationYPos > 0) {
                binding.currentLocationButton.translationY = translation
            }
            if (mapViewPort / 2 == abs(it).toInt()) {
                binding.adView.alpha = 0f
                binding.adView.visibility = View.GONE
                binding.currentLayerLegend?.translationY = - (binding.currentLayerLegend!!.height).toFloat()
            }
            binding.radarName.translationY = it
        }
        delegate.updateMapMove(wsiMapView, it ?: 0f)
    }
    /**
     * Treats the offset as a 0 to 1 fraction, since it is also used as alpha. The legend moves up
     * by (1 - offset) times the summed legend and radar-name heights. For example, 0.5 with
     * heights 40 and 20 gives -30. At 1 both views sit in place fully opaque. The ad fades with
     * the same alpha on tablets, and on phones only while isAdVisible is set.
     */
    private val slideObserver = Observer<Float> {
        binding.currentLayerLegend?.apply {
            if (isRasterLayerHasLegend(mapRasterLayer?.name)) {
                translationY = -(1 - it) * (height + binding.currentLocalRadarName!!.height)
                alpha = it
            }
        }
        binding.currentLocalRadarName?.apply {
            translationY = -(1 - it) * (binding.currentLayerLegend!!.height + height)
            alpha = it
        }
        delegate.animateToolbar(it, nbcActivity)
        if (!isDevicePhone || isDevicePhone && InteractiveRadarFragment.isAdVisible) {
            binding.adView.visibility = View.VISIBLE
            binding.adView.alpha = it
        }
    }

    /**
     * Passes the open state to the smart radar helper, then runs the open or close routine. Only
     * opening logs a page view. The current-location button is made visible in both cases.
     */
    private val mapObserver: Observer<Boolean> = Observer {
        wsiSmartRadar.setMapOpen(it)
        if (it) {
            onMapOpened()
            AnalyticsManager.getInstance().trackWeatherPageView("weather interactive layer page")
        } else {
            onMapClosed()
        }
        binding.currentLocationButton.visibility = View.VISIBLE
    }

    /**
     * Moves the ad down by the map viewport height.
     */
    private val mapViewPortObserver = Observer<Int> {
        binding.adView.translationY = it.toFloat()
    }

    /**
     * Loading is inferred from the progress bar's visibility. LocationUpdateReceiver only acts on
     * a broadcast while this is true.
     */
    internal val isShowCurrentLocationLoading: Boolean
        get() = binding.currentLocationProgressbar.visibility == View.VISIBLE

    /**
     * Swaps the location icon and the spinner so exactly one of them is visible.
     */
    fun showCurrentLocationLoading(show: Boolean) {
        binding.currentLocationImage.visibility = if (show) View.GONE else View.VISIBLE
        binding.currentLocationProgressbar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Names of raster layers that have no legend, read from resources on first use and matched
     * against layer names.
     */
    private val rasterLayersWithoutLegends by lazy {
        resources.getStringArray(R.array.raster_layers_for_no_legends).toList()
    }

    /**
     * Created lazily from binding, so it must not be touched before onCreateView has inflated the
     * layout.
     */
    private val wsiSmartRadar by lazy { WSISmartRadar(binding) }

    private var mAdView: ViewGroup? = null
    /**
     * Runs hideAdRunnable on the main thread. The pending run is removed in onMapClosed and
     * onDestroy.
     */
    private val adDurationHandler = Handler(Looper.getMainLooper())
    private val sharedPreferences = SharedPreferences.getInstance()
    private var mapRasterLayer: WSIMapRasterLayer? = null
    internal var isMapUpdateCenter = true
    /**
     * Set only by adListener. It gates the first banner request in onMapOpened and the ad part of
     * the callout margin in showMapProviderLogo.
     */
    private var isAdLoaded: Boolean = false
    private var maxZoomFactor: Float = 0f
    /**
     * Decided once in onCreate. Phones get no options menu and use the radar header views instead
     * of the toolbar title.
     */
    internal var isDevicePhone = false

    /**
     * Height of the first requested banner size, used as the callout bottom margin while an ad is
     * loaded.
     */
    private var adHeight: Int = 0

    /**
     * Before the view model emits its first value, the map counts as closed.
     */
    internal val isMapOpened: Boolean
        get() = mapEventViewModel.isMapOpen.value ?: false

    /**
     * Ignored until the map is ready. The smart-radar flag is saved first, then the manager's
     * default raster is set to the layer id (or "none" when live radar is off), then the layer is
     * activated, then the manager is enabled or disabled. If there is no smart radar manager, the
     * layer is not activated here, but its name is still saved and mapRasterLayer is read back
     * from the map.
     */
    val settingsListener: MapSettingsAdapter.OnSettingsUpdateListener = object : MapSettingsAdapter.OnSettingsUpdateListener {
        override fun onSettingsUpdate(rasterLayer: WSIMapRasterLayer, isLiveRadar: Boolean) {
            if (wsiMapView.isReady) {
                timeDisplayController.resetTimeControls()
                val smartRadarManager = wsiMapView.smartRadarManager
                smartRadarManager?.apply {
                    sharedPreferences.put(IS_SMART_RADAR_ENABLE, isLiveRadar)
                    defaultRaster = if (isLiveRadar) rasterLayer.layerIdentifier else "none"
                    wsiMapView.wsiMap.setActiveRasterLayer(rasterLayer, wsiMapView)
                    this.isEnabled = isLiveRadar
                }
                sharedPreferences.put(SELECTED_LAYER, rasterLayer.name)
                mapRasterLayer = wsiMapView.wsiMap.activeRasterLayer
                if (isDevicePhone) {
                    updateRadarVisibility()
                } else {
                    binding.currentLocalRadarName?.visibility = if (isSmartRadarEnabled) View.VISIBLE else View.GONE
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones get no options menu, so the layer toggle exists only on larger devices.
        isDevicePhone = DeviceInfo.isDeviceAPhone(context)
        setHasOptionsMenu(!isDevicePhone)
        maxZoomFactor = getString(R.string.max_zoom_level).toFloat()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The API key and SDK init run before inflation because the layout contains the map view.
        // The receiver registered below is unregistered in onDestroyView.
        WSIMapView.setApiKey(requireContext(), ManifestUtils.getInstance().manifest.weather.wsiSdkKey)
        WSIMapView.initBeforeCreate(requireContext())

        mLocationReceiver = LocationUpdateReceiver()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            mLocationReceiver,
            IntentFilter("com.cylara.news.LocationUpdateUtils_CURRENT_LOCATION_UPDATE")
        )
        binding = DataBindingUtil.inflate(inflater, R.layout.interactive_fragment, container, false)
        return binding.root
    }

    /**
     * True only on phones whose manifest has a test named RADAR_PAST_FUTURE with that same string
     * as its value.
     */
    private fun isNewUi(): Boolean {
        val pastFutureTest = ManifestUtils.getInstance().manifest.tests.find { it.testName ==  RADAR_PAST_FUTURE}
        return isDevicePhone && pastFutureTest?.testValue == RADAR_PAST_FUTURE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback receives each raster layer the time controller switches to, and only acts
        // while attached and the map is ready. It updates mapRasterLayer, the radar name label,
        // the smart radar state, the legend and the provider text.
        timeDisplayController = TimeDisplayController(
            isNewUi(),
            binding.timeControlsLayout,
            binding.radarMapView,
            binding.timeStamp
        ) { rasterLayer ->
            if (context != null && wsiMapView.isReady) {
                mapRasterLayer = rasterLayer

                // The smart radar default layer gets the fixed resource name. Any other layer
                // shows its name up to the last "-", trimmed: "Radar - Future" becomes "Radar",
                // and a name with no "-" is kept whole.
                val isSmartDefaultLayer = wsiMapView.hasSmartRadar() && wsiMapView.smartRadarManager!!.isDefaultRasterLayer(rasterLayer)
                val mapLayerName = if (isSmartDefaultLayer) {
                    getString(R.string.current_local_radar_name)
                } else {
                    rasterLayer.name.substringBeforeLast("-").trim()
                }
                binding.currentLocalRadarName?.text = mapLayerName
                // This read treats a missing key as true, unlike the isSmartRadarEnabled getter,
                // which treats it as false.
                val isSmartRadarEnabled = sharedPreference.getBoolean(IS_SMART_RADAR_ENABLE, true)
                wsiMapView.smartRadarManager?.isEnabled = isSmartRadarEnabled
                setupUIWidgets()
                updateDataProvidedBy(mapLayerName)
            }
        }

        // The time controller is passed as the map's WSIMapDelegate, so map callbacks reach it
        // directly.
        initMap(view, timeDisplayController, savedInstanceState)
        NbcRoomDatabase.getInstance().locationDao().findSelectedLocationLiveData()
            .observe(viewLifecycleOwner, currentSelectedLocationObserver)
        binding.currentLayerLegend?.apply {
            viewTreeObserver?.addOnGlobalLayoutListener(currentLayerLegendLayoutListener(this))
        }
        (binding.currentLocationButton.layoutParams as ConstraintLayout.LayoutParams).run {
            // Places the location button's top margin at half the root view's current height.
            topMargin = view.height / 2
        }
    }

    /**
     * The view models need the host activity, and the delegate needs nbcActivity and binding. This
     * is why these steps run here rather than in onViewCreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViewModel()
        delegate.root = view
        initClickListener()
    }

    private fun initClickListener() {
        binding.maximizeMinimizeImageButton.setOnClickListener(this)
        binding.currentLocationButton.setOnClickListener(this)
    }

    private fun initViewModel() {
        // Both view models are scoped to the activity, so everything else in that activity sees
        // the same instances and values.
        weatherViewModel = ViewModelProvider(activity!!).get(WeatherViewModel::class.java)
        weatherViewModel.locationTitle.observe(viewLifecycleOwner, locationTitleObserver)
        weatherViewModel.onLocationSwitch.observe(viewLifecycleOwner, Observer { timeDisplayController.resetTimeControls() })

        mapEventViewModel = ViewModelProvider(activity!!).get(MapEventViewModel::class.java)
        mapEventViewModel.isMapOpen.observe(viewLifecycleOwner, mapObserver)
        mapEventViewModel.slidingOffset.observe(viewLifecycleOwner, slideObserver)
        mapEventViewModel.isLayerOpen.observe(viewLifecycleOwner, layerOpenObserver)
        mapEventViewModel.mapViewPort.observe(viewLifecycleOwner, mapViewPortObserver)
        mapEventViewModel.mapSlide.observe(viewLifecycleOwner, mapSlideObserver)
        mapEventViewModel.isMapButtonClicked.observe(viewLifecycleOwner, mapButtonClickObserver)
        mapEventViewModel.mapButtonVisibility.observe(viewLifecycleOwner, mapButtonVisibilityObserver)
        // Only caches the latest current location for isCurrentLocationCentered.
        locationRepository.getCurrentLocation().observe(viewLifecycleOwner, Observer { currentLocation = it })
    }

    /**
     * Returns at once when detached. It shows the spinner before the permission check. With
     * permission it observes the repository; otherwise, if askPermission is set, it requests fine
     * location and onRequestPermissionsResult continues the flow.
     */
    fun getUserCurrentLocation(askPermission: Boolean) {
        context ?: return
        showCurrentLocationLoading(true)
        if (context?.run { ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) } == PackageManager.PERMISSION_GRANTED) {
            locationRepository.getCurrentLocation().observe(viewLifecycleOwner, currentLocationObserver)
        } else if (askPermission) {
            AnalyticsManager.getInstance()
                .trackAction(
                    "current location permission prompt", "current location icon"
                )
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSION_ACCESS_FINE_LOCATION
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Only tablets inflate the layer menu.
        if (DeviceInfo.isDeviceATablet(context)) {
            inflater.inflate(R.menu.layer_weather, menu)
        }
    }

    /**
     * Toggles only when the parent is a WeatherFragment that is not animating. Any other parent
     * makes the comparison false. The new state goes to the view model, whose layerOpenObserver
     * then refreshes the icon and button visibility.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.layer -> {
                val fragment = parentFragment as? WeatherFragment
                if (fragment?.isLayerAnimating == false) {
                    updateLayerIcon(item)
                    isLayerSelected = !isLayerSelected
                    mapEventViewModel.setIsLayerOpen(isLayerSelected)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateLayerIcon(menu: MenuItem?) {
        menu?.setIcon(if (isLayerSelected) R.drawable.ic_layers_on else R.drawable.ic_layers_off)
    }

    /**
     * Keeps a reference to the menu for later icon updates. Add-location shows only while the map
     * is closed and the layer toggle only while it is open.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        this.menu = menu
        menu.findItem(R.id.add_location_layer)?.isVisible =
            mapEventViewModel.isMapOpen.value != true
        menu.findItem(R.id.layer)?.isVisible = mapEventViewModel.isMapOpen.value == true
        updateLayerIcon(menu.findItem(R.id.layer))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Analytics are logged only when closing; the open state itself flips through the view
            // model, and mapObserver does the rest.
            R.id.maximize_minimize_image_button -> {
                if (isMapOpened) {
                    AnalyticsManager.getInstance().trackAction("interactive radar close", "interactive radar")
                    AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("Bottom Navigation Bar"))
                    AnalyticsManager.getInstance().trackWeatherPageView("weather landing")
                }
                mapEventViewModel.setIsMapOpen(!isMapOpened)
            }
            R.id.current_location_button -> {
                // Ignored when the location image is already selected, which onCameraMove and
                // initRadarLayer set when the map shows the current location.
                if (activity != null && !binding.currentLocationImage.isSelected) {
                    weatherViewModel.isCurrentLocationSearching = true
                    timeDisplayController.reset()
                    showMapProviderLogo(false)
                    AnalyticsManager.getInstance()
                        .trackAction("current location icon click", "current location icon")
                    showCurrentLocationLoading(true)
                    getUserCurrentLocation(true)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.isEmpty()) {
            return
        }
        when (requestCode) {
            PERMISSION_ACCESS_FINE_LOCATION, PERMISSION_ACCESS_COARSE_LOCATION -> {
                context?.let { context ->
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // When location services are off, the current-location service is started
                        // instead of querying the repository, and the spinner is left on. Denial
                        // hides the spinner.
                        if (!LocationHelper.isLocationServicesEnabled(context)) {
                            activity?.apply { startCurrentLocationService(this, true) }
                            return
                        }
                        getUserCurrentLocation(true)
                    } else {
                        showCurrentLocationLoading(false)
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The map's event bus must be registered so onCameraChanged receives events; onStop undoes it.
     * Smart radar is re-enabled only when a layer is known, the saved flag is true and the map is
     * ready.
     */
    override fun onStart() {
        super.onStart()
        wsiMapView.onStart()
        wsiMapView.wsiMap.eventBus.register(this)
        if (mapRasterLayer != null && isSmartRadarEnabled) {
            if (wsiMapView.isReady) {
                wsiSmartRadar.enableSmartRadar(wsiMapView, true)
            }
        }
    }

    // Hides the banner ad once its fade-out time has passed.
    private val hideAdRunnable: Runnable = Runnable {
        // Skipped when the activity is finishing or the view is detached. Otherwise the legend
        // moves up into the freed space and the map center is recalculated. isAdVisible lives in
        // the companion, so clearing it affects every instance.
        if (activity?.isFinishing?.not() == true && view?.parent != null) {
            binding.adView.visibility = View.GONE
            binding.currentLayerLegend?.translationY = -binding.currentLayerLegend!!.height.toFloat()
            isAdVisible = false
            updateMapCenterPoint(false)
            updateMapCoordinate()
        }
    }

    /**
     * Posted to the view's message queue, and skipped unless the map is ready and the SDK is
     * authorized. Overlays and the time controller are set up before initWsiMap applies the map
     * type, layer and city.
     */
    override fun onMapReady(wsiMapView: WSIMapView) {
        view?.apply {
            post {
                if (wsiMapView.isReady && WSIMapView.isAuthorized()) {
                    mapEventViewModel.setMapReady(true)
                    updateOverlays()
                    timeDisplayController.onMapReady(wsiMapView)
                    initWsiMap(wsiMapView)
                }
            }
        }
    }

    /**
     * A legend id of -1 falls back to the road index drawable. The legend is shown when the map is
     * open, and always on phones.
     */
    private fun setupUIWidgets() {
        val rasterLayerHasLegend = isRasterLayerHasLegend(mapRasterLayer?.name)
        if (rasterLayerHasLegend) {
            val legendImageResId = getLegend(mapRasterLayer)
            if (legendImageResId != -1) {
                binding.currentLayerLegend?.setImageResource(legendImageResId)
            } else {
                binding.currentLayerLegend?.setImageResource(R.drawable.legendsroadindex)
            }
            if (isDevicePhone) {
                updateLegendImage(legendImageResId)
            }
            setLegendVisible(isMapOpened || isDevicePhone)
        } else {
            setLegendVisible(false)
        }
    }

    private fun updateLegendImage(legendImageResId: Int) {
        binding.radarHeader?.currentLayerLegend?.setImageResource(
            if (legendImageResId == -1) R.drawable.legendsroadindex else legendImageResId
        )
    }

    /**
     * Returns -1 when there is no layer, the map is not ready or the legend name is empty.
     * Otherwise it returns whatever getIdentifier finds. RadarOverSatellite and smart radar always
     * use RADAR_LEGEND.
     */
    private fun getLegend(layer: WSIMapRasterLayer?): Int {
        var legendDrawable = -1
        if (layer != null && wsiMapView.isReady)  {
            val legendName = if (layer.name == RADAR_OVER_SATELLITE || isSmartRadarEnabled) {
                RADAR_LEGEND
            } else {
                layer.getLegendName(wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode, true)
            }

            if (!TextUtils.isEmpty(legendName)) {
                legendDrawable = resources.getIdentifier(legendName, "drawable", context!!.packageName)
            }
        }
        return legendDrawable
    }

    /**
     * A missing key reads as false here.
     */
    private val isSmartRadarEnabled: Boolean
        get() = sharedPreference.getBoolean(IS_SMART_RADAR_ENABLE, false)

    /**
     * The saved map type falls back to the title of the manifest default. setDefaultMapType may
     * then override it once on first run. A city that arrived earlier is applied last.
     */
    private fun initWsiMap(wsiMapView: WSIMapView) {
        wsiMapView.wsiMap.setOnCameraMoveListener(this)
        wsiMapView.smartRadarManager?.setOnSmartRadarListener(wsiSmartRadar)

        val manifestDefaultMapType = ManifestUtils.getInstance().manifest.weather.defaultMapType
        val defaultMapType = MapEventViewModel.getMapType(manifestDefaultMapType)
        val mapType = sharedPreference.getString(MAP_TYPE, defaultMapType.title)
        wsiMapView.wsiMap.setMapType(MapEventViewModel.getMapType(mapType))

        setDefaultMapType()
        setDefaultRadarFromManifest()

        city?.apply {
            initRadar(this)
        }
    }

    /**
     * Refresh updates are ignored. Otherwise the city is kept, and applied now only if the map is
     * already usable.
     */
    fun onWeatherUpdateSuccess(isRefreshing: Boolean, city: City) {
        if (isRefreshing) {
            return
        }
        this.city = city
        if (wsiMapView.isReady && WSIMapView.isAuthorized()) {
            initRadar(city)
        }
    }

    /**
     * Returns early when the map is unusable, or when either coordinate equals the current
     * selectedLocation after a float round trip. The city's coordinates are not used past that
     * check; initRadarLayer reads the view model location instead.
     */
    private fun initRadar(city: City) {
        val latitude = city.latitude.toFloat()
        val longitude = city.longitude.toFloat()
        if (!wsiMapView.isReady || !WSIMapView.isAuthorized() || selectedLocation.latitude == latitude.toDouble() || selectedLocation.longitude == longitude.toDouble()) {
            return
        }
        initRadarLayer()
    }

    /**
     * Each resume re-applies the saved layer and overlays and resets time playback. The zoom debug
     * label follows the dev setting.
     */
    override fun onResume() {
        super.onResume()
        wsiMapView.onResume()
        updateLayer()
        updateOverlays()
        timeDisplayController.resetTimeControls()
        binding.zoomLevel.visibility = if (DevSettings.isMapCoordinatesViewEnabled) View.VISIBLE else View.GONE
    }

    /**
     * The saved name is cut at the first "(" and all spaces are removed. "Radar Over Satellite
     * (Future)" becomes "RadarOverSatellite", which is then matched exactly against the map's
     * layer names. A matching layer whose name differs from the saved one, ignoring case, replaces
     * the saved value. Activation happens only through the smart radar manager.
     */
    private fun updateLayer() {
        if (wsiMapView.isReady) {
            val savedMapLayer = sharedPreference.getString(SELECTED_LAYER, "")
            val isSmartRadarEnabled = sharedPreference.getBoolean(IS_SMART_RADAR_ENABLE, true)
            if (savedMapLayer.isNullOrEmpty().not()) {
                val rawLayerName = savedMapLayer?.split("(")!![0].replace(" ", "")
                val mapLayer = wsiMapView.wsiMap.availableRasterLayers.firstOrNull { rawLayerName == it.name }
                mapLayer?.let {
                    if (!it.name.equals(savedMapLayer, true)) {
                        sharedPreference.put(SELECTED_LAYER, it.name)
                    }
                    val smartRadarManager = wsiMapView.smartRadarManager
                    smartRadarManager?.apply {
                        defaultRaster = if (isSmartRadarEnabled) it.layerIdentifier else "none"
                        wsiMapView.wsiMap.setActiveRasterLayer(it, wsiMapView)
                        this.isEnabled = isSmartRadarEnabled
                    }
                }
                // The key is cleared before the call because setDefaultRadarFromManifest returns
                // early while SELECTED_LAYER exists.
                if (mapRasterLayer == null) {
                    sharedPreference.clear(SELECTED_LAYER)
                    setDefaultRadarFromManifest()
                }
            }
        }
    }

    /**
     * Stores the names of overlays that are switched on as a set. Called from onSaveInstanceState,
     * and updateOverlays reads the set back.
     */
    private fun saveOverlays() {
        val savedOverlayNames = HashSet<String>()
        val mapOverlays = wsiMapView.wsiMap.allGeoOverlays
        for(index in mapOverlays.indices) {
            val overlay = mapOverlays[index]
            if (overlay.isTurnedOn(wsiMapView)) {
                savedOverlayNames.add(overlay.name)
            }
        }
        (sharedPreference).put(SELECTED_OVERLAYS, savedOverlayNames)
    }

    /**
     * Only switches saved overlays on and never turns others off. Saved names the map no longer
     * offers are skipped, and nothing happens when no set is stored.
     */
    private fun updateOverlays() {
        val savedOverlays = sharedPreference.getStringSet(SELECTED_OVERLAYS)
        if (wsiMapView.isReady && savedOverlays != null) {
            val overlays = wsiMapView.wsiMap.allGeoOverlays
            val mapOverlays: MutableCollection<WSIMapGeoOverlay> = ArrayList()
            for (overlay in overlays) {
                if (savedOverlays.contains(overlay.name)) {
                    mapOverlays.add(overlay)
                }
            }
            for (overlay in mapOverlays) {
                overlay.turnOnOverlay(wsiMapView)
            }
        }
    }

    /**
     * Needs an attached activity. It re-applies the layer, then copies the view model location
     * into both the fragment's and the delegate's coordinates. It also places the
     * selected-location marker, marks the location icon for current-location entries and recenters
     * the map. The map is only opened on the location when it is open and the layer panel is
     * closed.
     */
    private fun initRadarLayer() {
        if (nbcActivity == null) {
            return
        }
        updateLayer()
        mapEventViewModel.setMapButtonVisibility(if (isLayerSelected) View.GONE else View.VISIBLE)
        weatherViewModel.locationLiveData?.run {
            val latitude = this.latitude.toDouble()
            val longitude = this.longitude.toDouble()
            selectedLocation = LatLng(latitude, longitude)
            transparentTmpLatLong = selectedLocation

            delegate.selectedLocation = selectedLocation
            delegate.transparentTmpLatLong = transparentTmpLatLong

            binding.currentLocationImage.isSelected = (
                    locationType == TwcLocationType.CURRENT_LOCATION.value
                    )
            selectedLocationMarker = weatherViewModel.setSelectedLocationMarker(wsiMapView, selectedLocationMarker, this)
            if (locationType == TwcLocationType.CURRENT_LOCATION.value) {
                showCurrentLocationLoading(false)
            }
            updateMapCenterPoint(false)
            delegate.updateTmpLatLng()
            if (isMapOpened && !isLayerSelected) {
                showMapProviderLogo(false)
                delegate.openMap(wsiMapView, locationType == TwcLocationType.MARKET.value )
            }
        }
    }

    /**
     * Posted to the map view so it runs after layout. The visible height is the root height minus
     * the viewport, for example 1000 - 300 = 700. It does nothing if the map is not ready.
     */
    fun updateMapCenterPoint(isHonorZoom: Boolean) {
        if (wsiMapView.isReady) {
            wsiMapView.post {
                if (context != null) {
                    delegate.updateMapCenter(wsiMapView,
                        binding.root.height - (mapEventViewModel.mapViewPort.value ?: 0), isHonorZoom)
                    binding.currentLocationButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Acts only while visible and added. Phones only hide the action bar in landscape and show it
     * otherwise. Tablets rebuild the delegate and re-run the open or close routine for the new
     * layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (userVisibleHint && isAdded) {
            if (isDevicePhone) {
                nbcActivity?.let {
                    if (DeviceInfo.isDeviceInLandscapeOrientation(it)) {
                        it.hideActionBar()
                    } else {
                        it.showActionBar()
                    }
                }
            } else  {
                updateMapCoordinate()
                showMapProviderLogo(isMapOpened)
                binding.adView.visibility = if (!isAdLoaded) View.GONE else View.VISIBLE

                handleConfigurationChange(newConfig)

                if (isMapOpened) {
                    onMapOpened()
                    activity?.invalidateOptionsMenu()
                } else {
                    onMapClosed()
                }
                binding.timeControlsLayout.timeControls.setPadding(resources.getDimensionPixelSize(R.dimen.weather_time_control_padding_left), 0, resources.getDimensionPixelSize(R.dimen.weather_time_control_padding_right), 0)
                AnalyticsManager.getInstance().trackWeatherPageView("weather interactive layer page")
            }
        }
    }

    /**
     * The locations are read out before the delegate is discarded; once mdelegate is null, the
     * getter creates a fresh IRDelegate that would not have them.
     */
    private fun handleConfigurationChange(newConfig: Configuration) {
        selectedLocation = delegate.selectedLocation
        transparentTmpLatLong = delegate.transparentTmpLatLong
        mdelegate = null
        delegate.selectedLocation = selectedLocation
        delegate.transparentTmpLatLong = transparentTmpLatLong
        delegate.onConfigurationChanged(newConfig, wsiMapView)
    }

    /**
     * Leaving the current location resets time playback. The location icon's selected state
     * follows whether the camera is still centered there.
     */
    override fun onCameraMove() {
        updateMapCoordinate()
        if (!isCurrentLocationCentered()) {
            timeDisplayController.reset()
        }
        if (binding.currentLocationImage.isSelected != isCurrentLocationCentered()) {
            binding.currentLocationImage.isSelected = isCurrentLocationCentered()
        }
    }

    /**
     * True only when a current location is cached, the camera target matches the delegate's
     * current LatLng, and the selected location is of the current-location type.
     */
    private fun isCurrentLocationCentered(): Boolean {
        var currentLocationCentered: Boolean = false
        if (currentLocation != null) {
            val selectedLocation = weatherViewModel.locationLiveData
            currentLocationCentered = LocationUtils.isLocationsEqual(wsiMapView.wsiMap.cameraPosition.target,
                com.weather.pangea.geom.LatLng(delegate.getCurrentLatLng().latitude,
                    delegate.getCurrentLatLng().longitude
                )
            ) && selectedLocation != null && selectedLocation.locationType == TwcLocationType.CURRENT_LOCATION.value
        }
        return currentLocationCentered
    }

    /**
     * Debug label only. The zoom shown is the camera zoom minus 4. Values use three decimals, and
     * the screen point is converted to dp.
     */
    private fun updateMapCoordinate() {
        if (wsiMapView.isReady && DevSettings.isMapCoordinatesViewEnabled) {
            val cameraPosition = wsiMapView.wsiMap.cameraPosition
            val center = cameraPosition.target
            val position = wsiMapView.wsiMap.projection.toScreenLocation(LatLng(
                center.latitude, center.longitude))
            binding.zoomLevel.text = "Zoom : ${DecimalFormat("##.###").format((cameraPosition.zoom - 4).toDouble())}\n Lat:  ${DecimalFormat("##.###").format(center.latitude)}\n Lng:  ${DecimalFormat("##.###").format(center.longitude)}\n PointX: ${DeviceInfo.getValuesInDp(position.x.toInt())}" +
                    "\n PointY: ${DeviceInfo.getValuesInDp(position.y.toInt())}"
        }
    }

    /**
     * Opening the map applies several fixes at once. The delegate opens the map after a 200 ms
     * delay and re-checks readiness. On phones the location button is placed just above the time
     * controls: for example, top 900, bottom margin 16, height 56 and top margin 400 give 884 - 56
     * - 400 = 428. The first open without a loaded ad starts a banner request.
     */
    private fun onMapOpened() {
        menu?.findItem(R.id.add_location_layer) ?.apply { isVisible = true }
        if (isDevicePhone && isAdVisible) {
            loadAdWithAnimation()
        }
        updateView(View.VISIBLE)
        showMapProviderLogo(false)
        if (isRasterLayerHasLegend(mapRasterLayer?.name)) {
            setLegendVisible(true)
        }
        wsiMapView.postDelayed({
            if (wsiMapView.isReady) {
                delegate.openMap(wsiMapView, weatherViewModel.locationLiveData != null && weatherViewModel.locationLiveData?.locationType == TwcLocationType.MARKET.value)
            }
        }, 200)
        if (isDevicePhone) {
            val params: ConstraintLayout.LayoutParams = binding.currentLocationButton.layoutParams as ConstraintLayout.LayoutParams
            val bottomLimit = binding.timeControlsLayout.root.top - params.bottomMargin
            val currentLocationTranslation = (bottomLimit - binding.currentLocationButton.height - params.topMargin).toFloat()
            binding.currentLocationButton.translationY = currentLocationTranslation
        } else {
            binding.timeControlsLayout.timeControls.animate().alpha(1f).setDuration(900).start()
            wsiMapView.translationX = 0f
            wsiMapView.translationY = 0f
        }
        if (!isAdLoaded && view != null) {
            mAdView = view!!.findViewById(R.id.ad_view)
            mAdView?.visibility = View.GONE
            mAdView?.removeAllViews()
            showAds(AdUtils.getBannerAdSizes(context!!))
        }
    }

    /**
     * Phones only toggle the radar header name. Tablets show or hide the time controls and the ad.
     * In both cases the map buttons end up visible.
     */
    private fun updateView(visibility: Int) {
        if (isDevicePhone) {
            updateRadarVisibility()
        } else {
            binding.timeControlsLayout.timeControls.visibility = visibility
            binding.adView.visibility = visibility
        }
        binding.currentLocalRadarName?.visibility = if(isMapOpened && isSmartRadarEnabled) View.VISIBLE else View.GONE
        binding.maximizeMinimizeImageButton.setImageResource(if (isMapOpened) R.drawable.radar_zoom_min else R.drawable.radar_zoom_max)
        mapEventViewModel.setMapButtonVisibility(View.VISIBLE)
    }

    /**
     * Phone header radar name follows the saved smart-radar flag.
     */
    private fun updateRadarVisibility() {
        binding.radarHeader?.currentLocalRadarName ?.run {
            visibility = if(isSmartRadarEnabled) View.VISIBLE else View.GONE
        }
    }

    /**
     * Cancels any pending ad hide, pushes the legend up, hides the map chrome and resets time
     * playback. On phones the location button goes back to its resting position.
     */
    private fun onMapClosed() {
        adDurationHandler.removeCallbacks(hideAdRunnable)
        binding.currentLayerLegend?.translationY = -binding.currentLayerLegend!!.height.toFloat()
        updateView(View.GONE)
        showMapProviderLogo(false)
        timeDisplayController.reset()
        if (isDevicePhone) {
            binding.currentLocationButton.translationY = 0f
        }
        if (wsiMapView.isReady) {
            delegate.closeMap(wsiMapView)
        }
    }

    /**
     * The requested sizes only supply adHeight; the banner itself is always loaded at
     * AdSize.BANNER into binding.adView.
     */
    private fun showAds(adSize: Array<AdSize>) {
        val trackView = LayoutInflater.from(context).inflate(R.layout.view_ad, binding.adView, false)
        (trackView as RelativeLayout).setBackgroundColor(getColor(R.color.transparent))
        adHeight = adSize[0].getHeightInPixels(context)
        val adView = NBCAdView(requireContext())
        binding.adView.addView(adView)
        adView.setAdSize(AdSize.BANNER)
            .setAdUnit(NBCAdView.WEATHER_CATEGORY)
            .setContentUrl(NBCAdView.WEATHER_PATH)
            .setAdListener(adListener)
            .setLifeCycleOwner(this)
            .loadAd()
    }

    fun onWeatherUpdateFailure() {}

    private val adListener: NBCAdView.NBCAdListener = object : NBCAdView.NBCAdListener {
        // Ignored once the fragment is detached. While the map is open, phones run the timed
        // display and tablets show the ad directly.
        override fun onAdLoaded(nbcAdView: NBCAdView) {
            if (!isAdded) {
                return
            }
            isAdLoaded = true
            if (!isDevicePhone) {
                binding.adView.setBackgroundColor(getColor(R.color.white))
            }
            if (isMapOpened) {
                if (isDevicePhone && isAdVisible) {
                    loadAdWithAnimation()
                } else {
                    binding.adView.visibility = View.VISIBLE
                }
                showMapProviderLogo(true)
            }
        }

        override fun onAdFailed() {
            isAdLoaded = false
        }
    }

    /**
     * The manifest value is in seconds, so 5 schedules the hide at 5000 ms. A value of 0 or less
     * leaves the ad up.
     */
    private fun loadAdWithAnimation() {
        binding.adView.visibility = View.VISIBLE
        val radarBannerAdFadeOutTime = ManifestUtils.getInstance().manifest.advertising.radarBannerAdFadeOutTime
        if (radarBannerAdFadeOutTime > 0) {
            adDurationHandler.postDelayed(hideAdRunnable, (radarBannerAdFadeOutTime * 1000).toLong())
        }
    }

    /**
     * When shown, the callout bottom margin is the time control height plus the ad height, for
     * example 120 + 50 = 170. The ad part is 0 on a phone in landscape or while no ad is loaded.
     */
    private fun showMapProviderLogo(show: Boolean) {
        if (!wsiMapView.isReady) {
            return
        }

        val timeControlHeight = resources.getDimensionPixelSize(R.dimen.weather_time_control_height)
        val marginBottom = if (isDevicePhone && DeviceInfo.isDeviceInLandscapeOrientation(context) || !isAdLoaded) 0 else adHeight
        wsiMapView.setCalloutDialogMargins(0, 0, 0, if (show) marginBottom + timeControlHeight else 0)
    }

    /**
     * Phones only. Joins the provider text, a space and the layer name, with the layer name
     * colored, into the radar header label.
     */
    private fun updateDataProvidedBy(layerName: String) {
        if (isDevicePhone) {
            val spannableStringBuilder = SpannableStringBuilder()
            val providedByText = SpannableString(getString(R.string.current_radar_provider))
            providedByText.setSpan(ForegroundColorSpan(getColor(R.color.local_radar_provider)), 0, providedByText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append("$providedByText ")
            val providedByLayerName = SpannableString(layerName)
            providedByLayerName.setSpan(ForegroundColorSpan(getColor(R.color.local_radar_name)), 0, providedByLayerName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append(providedByLayerName)
            binding.radarHeader?.currentLocalRadarName?.text = spannableStringBuilder
        }
    }

    /**
     * Runs once per install. The flag reads as true until it is saved as false here, so afterwards
     * the user's saved map type stays in force.
     */
    private fun setDefaultMapType() {
        val isSetDefaultMapType = sharedPreference.getBoolean(SET_DEFAULT_MAP_TYPE, true)
        if (wsiMapView.isReady && isSetDefaultMapType) {
            val defaultMapType = ManifestUtils.getInstance().manifest.weather.defaultMapType
            val mapType = MapEventViewModel.getMapType(defaultMapType)
            wsiMapView.wsiMap.setMapType(mapType)
            sharedPreference.put(MAP_TYPE, mapType.title)
            sharedPreference.put(SET_DEFAULT_MAP_TYPE, false)
        }
    }

    /**
     * Returns once any layer has been saved, so it only seeds a first choice. The layer name match
     * ignores case. The smart-radar flag saved is whatever updateRadar reports for the manifest's
     * market layer.
     */
    private fun setDefaultRadarFromManifest() {
        if (context == null || sharedPreference.contains(SELECTED_LAYER)) {
            return
        }
        if (wsiMapView.isReady) {
            val defaultLayerName = resources.getString(R.string.default_layer)
            val defaultRadar = wsiMapView.wsiMap.availableRasterLayers.firstOrNull { it.name.equals(defaultLayerName, true) }
            wsiMapView.wsiMap.setActiveRasterLayer(defaultRadar, wsiMapView)
            val isSmartRadarEnabled = wsiSmartRadar.updateRadar(wsiMapView, ManifestUtils.getInstance().manifest.wsiMarketDefaultLayer)
            sharedPreference.put(IS_SMART_RADAR_ENABLE, isSmartRadarEnabled)
            sharedPreference.put(SELECTED_LAYER, defaultLayerName)
        }
    }

    /**
     * The map view's onCreate must run before its delegates and ready callback are set, and the
     * callback is what later triggers onMapReady.
     */
    private fun initMap(content: View, delegate: WSIMapDelegate, savedInstanceState: Bundle?) {
        MapConfigInfo.updateDebugState(content.context, content.context.applicationInfo)
        wsiMapView = binding.radarMapView
        wsiMapView.onCreate(savedInstanceState)
        wsiMapView.setDelegate(NbcGeoCalloutView(binding.geoCallOut))
        wsiMapView.wsiMap.setDelegate(delegate)
        wsiMapView.setOnMapReadyCallback(this)
        wsiSmartRadar.addRadars(wsiMapView)
    }

    override fun onPause() {
        super.onPause()
        wsiMapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        wsiMapView.onSaveInstanceState(outState)
        saveOverlays()
    }

    /**
     * Reverses onStart: smart radar is disabled and event bus delivery stops before the map stops.
     */
    override fun onStop() {
        super.onStop()
        wsiSmartRadar.enableSmartRadar(wsiMapView, false)
        wsiMapView.wsiMap.eventBus.unregister(this)
        wsiMapView.onStop()
    }

    /**
     * Clearing the button click stops LiveData replaying the last click to the next view's
     * observer. The receiver registered in onCreateView is removed here. Map teardown errors are
     * printed and swallowed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapEventViewModel.setIsMapButtonClicked(null)
        mapEventViewModel.setMapReady(false)
        city = null
        context?.apply {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver)
        }

        try {
            wsiMapView.setDelegate(null)
            wsiMapView.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        wsiMapView.onLowMemory()
    }

    /**
     * The handler outlives the view, so the pending ad hide is removed here too.
     */
    override fun onDestroy() {
        super.onDestroy()
        adDurationHandler.removeCallbacks(hideAdRunnable)
    }

    /**
     * Delivered on the main thread only while registered between onStart and onStop. Any camera
     * change closes the smart radar info dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraChanged(ignored: CameraChangedEvent) {
        wsiSmartRadar.removeInfoDialogIfDisplayed()
    }

    inner class LocationUpdateReceiver : BroadcastReceiver() {
        /**
         * Every broadcast clears the searching flag. The rest runs only while the spinner is
         * showing. Only a valid current-location entry is pushed to the view model, and the
         * location service is then stopped.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            weatherViewModel.isCurrentLocationSearching = false
            if (intent != null && isShowCurrentLocationLoading) {
                showCurrentLocationLoading(false)
                val currentLocation = intent.getParcelableExtra<TwcLocation>("location")!!
                if (currentLocation.isValidLocation && currentLocation.locationType == TwcLocationType.CURRENT_LOCATION.value) {
                    weatherViewModel.setLocation(currentLocation)
                }
                activity?.apply {
                    stopLocationService(this)
                }
            }
        }
    }

    /**
     * False when detached or when the name is in the no-legend list. A null name is treated as
     * having a legend.
     */
    private fun isRasterLayerHasLegend(rasterLayer: String?): Boolean {
        return context != null && !rasterLayersWithoutLegends.contains(rasterLayer)
    }

    /**
     * The phone header is shown or hidden. A hidden legend is moved up by its own height rather
     * than set GONE.
     */
    private fun setLegendVisible(visible: Boolean) {
        if (isDevicePhone) {
            binding.radarHeader?.root?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        binding.currentLayerLegend?.translationY = if (visible) 0f else -binding.currentLayerLegend!!.height.toFloat()
    }

    companion object {
        internal val CURRENT_LOCATION_HEIGHT = DeviceInfo.getValuesInPixel(56)
        private const val RADAR_LEGEND = "legendsprecipitation4"

        private const val RADAR_OVER_SATELLITE = "RadarOverSatellite"
        /**
         * Keys used for shared preference entries.
         */
        private const val SELECTED_LAYER = "SELECTED_LAYER"
        private const val SET_DEFAULT_MAP_TYPE = "SET_DEFAULT_MAP_TYPE"
        private const val SELECTED_OVERLAYS = "SELECTED_OVERLAYS"
        private const val FADEOUT_DURATION = 3000L
        private const val RADAR_PAST_FUTURE = "radar_PastToFuture"
        private const val IS_SMART_RADAR_ENABLE = "IS_SMART_RADAR_ENABLE"
        private const val MAP_TYPE = "MAP_TYPE"
        private const val PERMISSION_ACCESS_FINE_LOCATION = 12
        private const val PERMISSION_ACCESS_COARSE_LOCATION = 13

        /**
         * Shared by every instance. hideAdRunnable sets it false, and it gates phone ad display in
         * slideObserver, onMapOpened and adListener.
         */
        internal var isAdVisible = true

        fun newInstance(): InteractiveRadarFragment {
            return InteractiveRadarFragment()
        }
    }
}
