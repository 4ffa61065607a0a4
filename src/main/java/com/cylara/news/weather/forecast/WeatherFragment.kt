/*
 * Hosts the weather screen, stacking a radar child, a forecast list child and, on demand, a
 * layer-settings child in weather_fragment_container, and feeds them from activity-scoped view
 * models. Weather results flow from viewModel.weatherData through updateFragments to both
 * children, and failures fall back to the progressive layout's error state. Location rows come
 * from the Room location DAO into cached fields and the view model. Edits made elsewhere arrive as
 * a "LOCATION_CHANGE" shared-preference value and are checked 250 ms later against the user's
 * selection. The view-model observers are registered before the children and settings fragment are
 * assigned; LiveData delivers only to started owners, so those lateinit fields are set before any
 * callback runs.
 */
package com.cylara.news.weather.forecast

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.TranslateAnimation
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayState
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.WeatherFragmentContainerBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.newnav.section.RefreshableFragment
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.SharedPreferences as NbcSharedPreferences
import com.cylara.news.view.ProgressiveFrameLayout
import com.cylara.news.weather.MapEventViewModel
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.interactiveradar.InteractiveRadarFragment
import com.cylara.news.weather.interactiveradar.settings.MapLayerSettingsFragment

class WeatherFragment : RefreshableFragment(), ProgressiveFrameLayout.OnRetryListener,
    OnSharedPreferenceChangeListener {

    internal lateinit var viewModel: WeatherViewModel
    private lateinit var mapEventViewModel: MapEventViewModel
    internal lateinit var interactiveRadarFragment: InteractiveRadarFragment
    internal var weatherListFragment: WeatherListFragment? = null
    private lateinit var mapLayerSettingsFragment: MapLayerSettingsFragment
    private val locationDao: LocationDao
    private var selectedLocation: TwcLocation? = null
    private lateinit var binding: WeatherFragmentContainerBinding
    private var isRefreshing = false
    private var currentLocation: TwcLocation? = null
    private var marketLocation: TwcLocation? = null
    private var currentCityWeather: City? = null
    /**
     * These cache the DAO's current-location and market-location rows; currentLocation is what
     * currentLocationObserver applies when the current-location entry is chosen.
     */
    private val currentLocationLiveData = Observer<TwcLocation> { twcLocation -> currentLocation = twcLocation }
    private val marketLocationLiveData = Observer<TwcLocation> { twcLocation -> marketLocation = twcLocation }
    /**
     * Each emitted list is re-sorted with TwcLocation's own ordering before being stored on the
     * view model.
     */
    private val allSortedLocationLiveData = Observer<List<TwcLocation>> { viewModel.sortedLocations = it.sorted() }
    /**
     * Keeps this fragment's copy and the view model's copy of the database-selected location in
     * step.
     */
    private val findSelectedLocationLiveData = Observer<TwcLocation> {
        selectedLocation = it
        viewModel.selectedLocation = selectedLocation
    }

    /**
     * True while the settings slide-out runs; removeFragment ignores further close requests until
     * the animation ends.
     */
    var isLayerAnimating = false

    /**
     * Opening adds the settings fragment with slide animations and wires it to the radar's
     * settings listener. Closing slides it out and reports the radar overlay together with the
     * current orientation.
     */
    private val layerOpenObserver = Observer<Boolean> { isLayerOpen ->
        if (isLayerOpen == true) {
            addFragment(mapLayerSettingsFragment, true, MapLayerSettingsFragment::class.java.simpleName)
            mapLayerSettingsFragment.setListener(interactiveRadarFragment.settingsListener)
        } else {
            removeFragment()
            val orientation = if (DeviceInfo.isDeviceInLandscapeOrientation()) "landscape" else "portrait"
            AnalyticsManager.instance.trackOverlayAsState(OverlayState("Interactive Radar").apply { setOrientation(orientation) })
        }
    }

    private val currentLocationObserver = Observer<Boolean> { isSelected ->
        if (isSelected == true) {
            val userSelectedLocation = LocationUtils.getInstance().userSelectedLocation
            // The location changes only when there is no selection or the names differ. If the
            // same name is already selected, the map is only recentred, and the flag tells the
            // radar whether this entry is of the CURRENT_LOCATION type.
            if (userSelectedLocation == null || userSelectedLocation.locationName != currentLocation?.locationName) {
                LocationUtils.getInstance().userSelectedLocation = currentLocation
                viewModel.updateLocation(currentLocation)
            } else {
                // Same location is already selected, only recenter the map
                interactiveRadarFragment.updateMapCenterPoint(currentLocation?.locationType == TwcLocationType.CURRENT_LOCATION.value)
            }
        }
    }
    /**
     * Rebuilds the activity's options menu each time the map opens or closes.
     */
    private val mapOpenedObserver = Observer<Boolean> { activity?.invalidateOptionsMenu() }
    private val weatherDataObserver = Observer<City?> { updateFragments(it) }

    init {
        locationDao = NbcRoomDatabase.instance.locationDao()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment itself is the owner here, so these observers follow the fragment's lifetime
        // rather than its view's.
        var liveData = locationDao.findCurrentLocationLiveData()
        liveData.observe(this, currentLocationLiveData)
        liveData = locationDao.findMarketLocationLiveData()
        liveData.observe(this, marketLocationLiveData)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.weather_fragment_container, container, false)
        return binding.getRoot()
    }

    public override fun track() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        binding.progressiveLayout.setOnRetryListener(this)
        // Loading stays visible until restoreSavedState switches the layout to content.
        binding.progressiveLayout.showLoading()
        NbcSharedPreferences.getInstance().preference.registerOnSharedPreferenceChangeListener(this)
        // The radar fragment must be assigned first, because addWeatherListFragment reads its
        // settingsListener.
        addInteractiveRadarFragment()
        addWeatherListFragment()
        // A settings fragment already held by the child manager after recreation is reused; it is
        // only added to the container when the layer panel opens.
        var fragment: MapLayerSettingsFragment? = childFragmentManager.findFragmentByTag(MapLayerSettingsFragment::class.java.simpleName) as MapLayerSettingsFragment?

        if (fragment == null) {
            fragment = MapLayerSettingsFragment.getInstance()
        }
        mapLayerSettingsFragment = fragment
        // Posted to the view so restoring runs after onViewCreated returns rather than inside it.
        view.post { restoreSavedState(savedInstanceState) }
    }

    private fun restoreSavedState(savedInstanceState: Bundle?) {
        // With saved state and a pending "LOCATION_SELECT" or "LOCATION_ADD", the saved city is
        // reused only if its name matches the view model's location. For example, a saved "Denver"
        // against a view model at "Boston" triggers a reload. Any other preference value reuses
        // the saved city as is, and a null city then takes the failure path in updateFragments.
        if (savedInstanceState != null) {
            val city = savedInstanceState.getParcelable<City>("CITY")
            val value = NbcSharedPreferences.getInstance().getString("LOCATION_CHANGE")
            if ("LOCATION_SELECT" == value || "LOCATION_ADD" == value) {
                if (city == null || viewModel.locationLiveData?.locationName != city.name) {
                    viewModel.loadWeatherData()
                } else {
                    updateFragments(city)
                }
            } else {
                updateFragments(city)
            }
        } else {
            viewModel.loadWeatherData()
        }
        // Content is shown even while a reload is still running; its result arrives later through
        // weatherDataObserver.
        binding.progressiveLayout.showContent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves only the last successful city, which stays null until updateFragments receives
        // data.
        outState.putParcelable("CITY", currentCityWeather)
    }

    private fun initViewModel() {
        // Both view models are scoped to the activity, so they outlive this fragment's view and
        // are shared with anything else using the same activity scope.
        viewModel = ViewModelProvider(activity!!).get(WeatherViewModel::class.java)
        mapEventViewModel = ViewModelProvider(activity!!).get(MapEventViewModel::class.java)
        // Using viewLifecycleOwner detaches these observers when the view is destroyed and
        // attaches them afresh on each onViewCreated.
        mapEventViewModel.isLayerOpen.observe(viewLifecycleOwner, layerOpenObserver)
        mapEventViewModel.isMapOpen.observe(viewLifecycleOwner, mapOpenedObserver)
        mapEventViewModel.isCurrentLocationSelected.observe(viewLifecycleOwner, currentLocationObserver)
        viewModel.weatherData.observe(viewLifecycleOwner, weatherDataObserver)
        val liveData = locationDao.getAllSortedLocationLiveData()
        // These two use the fragment as owner. On a recreated view, LiveData ignores the repeat
        // registration of the same observer with the same owner, so the observers are not doubled.
        liveData.observe(this, allSortedLocationLiveData)
        locationDao.findSelectedLocationLiveData().observe(this, findSelectedLocationLiveData)
    }

    private fun addWeatherListFragment() {
        // After recreation the child manager already holds the list fragment under its tag, and
        // addFragment then skips it because it is already added.
        weatherListFragment = childFragmentManager.findFragmentByTag(WeatherListFragment::class.java.simpleName) as WeatherListFragment?
        if (weatherListFragment == null) {
            weatherListFragment = WeatherListFragment.newInstance()
        }
        weatherListFragment?.apply {
            // Copies this container's visibility hint and menu visibility so the child starts in
            // the same state.
            userVisibleHint = this@WeatherFragment.getUserVisibleHint()
            setMenuVisibility(this@WeatherFragment.getMenuVisibility())
            setListener(interactiveRadarFragment.settingsListener)
            addFragment(this, false, WeatherListFragment::class.java.simpleName)
        }
    }

    private fun addInteractiveRadarFragment() {
        interactiveRadarFragment = childFragmentManager.findFragmentByTag(InteractiveRadarFragment::class.java.simpleName) as InteractiveRadarFragment?
                ?: InteractiveRadarFragment.newInstance()
        interactiveRadarFragment.apply {
            userVisibleHint = this@WeatherFragment.getUserVisibleHint()
            setMenuVisibility(this@WeatherFragment.getMenuVisibility())
            addFragment(this, false, InteractiveRadarFragment::class.java.simpleName)
        }
    }

    /**
     * Reads the database-selected location once through a self-removing forever observer. It
     * switches the view model when there is no user selection, when the names differ, or when the
     * names match but the location types differ. Because && binds tighter than ||, a matching name
     * and type leaves the location unchanged.
     */
    private fun isSameLocation() {
        val liveData = NbcRoomDatabase.instance.locationDao().findSelectedLocationLiveData()
        liveData.observeForever(object : Observer<TwcLocation?> {
            override fun onChanged(location: TwcLocation?) {
                liveData.removeObserver(this)
                val selectedWeatherLocation = LocationUtils.getInstance().userSelectedLocation
                if (selectedWeatherLocation == null || selectedWeatherLocation.locationName != location?.locationName || selectedWeatherLocation.locationName == location?.locationName && selectedWeatherLocation.locationTypeEnum != location?.locationTypeEnum) {
                    viewModel.updateLocation(location)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 1212 fetches the user's location only on RESULT_OK and otherwise hides the
        // radar's loading indicator; request 8340 fetches it whatever the result code.
        when (requestCode) {
            1212 -> if (resultCode == Activity.RESULT_OK) {
                interactiveRadarFragment.getUserCurrentLocation(true)
            } else {
                interactiveRadarFragment.showCurrentLocationLoading(false)
            }
            8340 -> interactiveRadarFragment.getUserCurrentLocation(true)
        }
    }

    override fun refresh() {
        // The flag is consumed by the next successful updateFragments, which passes it to the
        // radar fragment and resets it; a failed update leaves it set.
        isRefreshing = true
        weatherListFragment?.onRefresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The isAdded checks keep these calls from reaching the children or mapEventViewModel
        // before this fragment is attached. Becoming visible also closes a map that was left open.
        if (isAdded()) {
            weatherListFragment?.userVisibleHint = isVisibleToUser
            interactiveRadarFragment.setUserVisibleHint(isVisibleToUser)
        }
        if (isAdded() && isVisibleToUser) {
            if (mapEventViewModel.isMapOpen.value == true) {
                mapEventViewModel.setIsMapOpen(false)
            }
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (isAdded) {
            weatherListFragment?.setMenuVisibility(menuVisible)
            interactiveRadarFragment.setMenuVisibility(menuVisible)
        }
    }

    private fun addFragment(fragment: NbcFragment, isAnimate: Boolean, tag: String) {
        // Fragments that are already added are skipped, so children found by tag after recreation
        // are not added twice. Animations apply only when requested, which here is only for the
        // settings panel.
        if (!fragment.isAdded) {
            val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
            if (isAnimate) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
            }
            fragmentTransaction.add(R.id.weather_fragment_container, fragment, tag)
            fragmentTransaction.commit()
        }
    }

    private fun updateFragments(weatherData: City?) {

        // On success, stores the city for onSaveInstanceState and updates both children; a null
        // value signals failure to both.
        weatherData?.let {

            currentCityWeather = it
            interactiveRadarFragment.onWeatherUpdateSuccess(isRefreshing, weatherData)
            weatherListFragment?.onWeatherUpdateSuccess(weatherData)
            isRefreshing = false
        } ?: run {
            interactiveRadarFragment.onWeatherUpdateFailure()
            weatherListFragment?.onWeatherUpdateFailure()

            // The full error message is shown only when the container is not visible, so a failed
            // refresh over content that is already shown keeps that content.
            if (binding.weatherFragmentContainer.visibility != View.VISIBLE)
                binding.progressiveLayout.showErrorMessage("")
        }
    }

    override fun onBackPressed(): Boolean {
        var backPressed = false
        val childFragments = childFragmentManager.fragments
        // Every child is offered the back press, even after one has handled it; the parent's
        // handling runs only when no child did.
        for (fragment in childFragments) {
            if ((fragment as NbcFragment).onBackPressed()) {
                backPressed = true
            }
        }
        return if (backPressed) {
            true
        } else super.onBackPressed()
    }

    private fun removeFragment() {
        if (isLayerAnimating) {
            return
        }
        // The slide distance is 500 dp converted to pixels (for example, 1000 px at density 2.0),
        // moved downwards over 450 ms.
        val endPosition =
            500 * resources.displayMetrics.density
        val translateAnimation =
            TranslateAnimation(0.0f, 0.0f, 0.0f, endPosition)
        translateAnimation.duration = 450
        translateAnimation.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                isLayerAnimating = true
            }

            override fun onAnimationEnd(animation: Animation) {
                // The settings fragment is removed only once the slide ends, so its view stays on
                // screen for the whole animation.
                childFragmentManager.beginTransaction().remove(mapLayerSettingsFragment)
                    .commit()
                isLayerAnimating = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        mapLayerSettingsFragment.view?.startAnimation(translateAnimation)
    }

    override fun onRetry() {
        // The outcome of the reload comes back through weatherDataObserver into updateFragments.
        binding.progressiveLayout.showLoading()
        viewModel.loadWeatherData()
    }

    private fun isLocationDeleted() {
        // Watches the list adapter's selected location by its id and leaves the reaction to
        // LocationDeletedObserver; with no selection, nothing is observed.
        val selectedLocation = weatherListFragment?.adapter?.selectedLocation
        if (selectedLocation != null) {
            val dao = NbcRoomDatabase.instance.locationDao()
            val liveData = dao.findByIdLiveData(
                selectedLocation.id
            )
            liveData.observeForever(LocationDeletedObserver(this, liveData, dao))
        }
    }

    /**
     * Tells RefreshableFragment that this fragment may be refreshed while it is invisible.
     */
    override fun isRefreshableWhenInvisible(): Boolean {
        return true
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Only the "LOCATION_CHANGE" key is handled, and null, empty or unknown values are
        // ignored. Adds and selections re-check the selected location, while removals and updates
        // re-check for deletion, each 250 ms later on the main looper.
        val isChanged = "LOCATION_CHANGE" == key
        if (isChanged) {
            val value = NbcSharedPreferences.getInstance().getString(key)
            if (value != null && !value.isEmpty()) {
                when (value) {
                    "LOCATION_ADD", "LOCATION_SELECT" -> Handler(
                        Looper.getMainLooper()
                    ).postDelayed({ isSameLocation() }, 250)
                    "LOCATION_REMOVE", "LOCATION_UPDATE" -> Handler(
                        Looper.getMainLooper()
                    ).postDelayed({ isLocationDeleted() }, 250)
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): WeatherFragment {
            return WeatherFragment()
        }
    }
}
