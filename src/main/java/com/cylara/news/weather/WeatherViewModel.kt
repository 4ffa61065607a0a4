/*
 * Picks which weather location to show, loads its forecast through WeatherLookUpHelper and
 * publishes results in LiveData fields for the UI to observe. A location can come from a
 * broadcast, the database, the default locations or arrow switching. It passes through setLocation
 * into updateLocation, which starts the weather load. A successful load records the location as
 * user-selected and sets the title, which also overwrites the private location field. That field
 * is read by locationLiveData, the receiver and the previous/next helpers. Receivers registered in
 * init are unregistered in onCleared.
 */
package com.cylara.news.weather

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mapbox.mapboxsdk.geometry.LatLng
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.TwcLocationRepository
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.extensions.observeOnce
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.WeatherLookUpHelper
import com.cylara.news.receiver.GpsLocationReceiver
import com.cylara.news.utils.LocationUtils
import com.cylara.news.viewmodel.NbcAndroidViewModel
import com.cylara.news.weather.forecast.WeatherAdapter
import com.weather.pangea.model.overlay.Anchor
import com.weather.pangea.model.overlay.IconBuilder
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView
import com.wsi.mapsdk.markers.WSIMarkerViewOptions
import com.wsi.mapsdk.utils.WLatLng

class WeatherViewModel(application: Application) : NbcAndroidViewModel(application) {
    private val currentSelectedLocation = MutableLiveData<TwcLocation?>()
    val locationTitle = MutableLiveData<String?>()
    val weatherData = MutableLiveData<City?>()
    val currentLocation = MutableLiveData<TwcLocation?>()
    val locations = MutableLiveData<List<TwcLocation>?>()
    val onLocationSwitch = MutableLiveData<Boolean>()
    /**
     * Tracked location. It is replaced by updateLocation or by any successful load, and read
     * through locationLiveData and by the receiver.
     */
    private var location: TwcLocation? = null
    private val weatherLookUpHelper = WeatherLookUpHelper()
    private val locationDao = NbcRoomDatabase.getInstance().locationDao()

    private val locationUtils: LocationUtils = LocationUtils.getInstance()

    /**
     * Must be set by the caller before arrow switching; while it is null, switchToPreviousLocation
     * and switchToNextLocation do nothing.
     */
    var sortedLocations: List<TwcLocation>? = null
    /**
     * Fallback returned by locationLiveData when the tracked location is missing or unusable.
     */
    var selectedLocation: TwcLocation? = null
    private val gpsLocationReceiver = GpsLocationReceiver()

    // region Use this to store UI state
    // check if hourly is fired
    var hourlyPvFired = false

    // check if 7 day is fired
    var sevenDayPvFired = false

    // endregion
    // isCurrentLocationSearching is to notify when current location is being searched
    var isCurrentLocationSearching = false

    /**
     * Current Location Receiver
     */
    private val mLocationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The refresh branch is taken only for the update action while no search is running,
            // and it reloads only when the tracked location is of current-location type, taking
            // one value from currentLocationLiveData. The WeatherAdapter action, or the update
            // action during a search, falls to the else branch and reloads the stored selected
            // location.
            if (intent.action == "com.cylara.news.LocationUpdateUtils_RECEIVER_NAME" && !isCurrentLocationSearching) {
                if (location != null && isCurrentLocation(location!!)) {
                    locationUtils.currentLocationLiveData.observeOnce {
                        setLocation(it)
                    }
                }
            } else {
                setLocation(null)
            }
        }
    }

    /**
     * One receiver is registered for two actions. The GPS provider receiver is registered only on
     * API 26+, the same condition used for unregistering in onCleared.
     */
    init {
        LocalBroadcastManager.getInstance(application).registerReceiver(mLocationReceiver,
                IntentFilter("com.cylara.news.LocationUpdateUtils_RECEIVER_NAME")
        )
        LocalBroadcastManager.getInstance(application).registerReceiver(mLocationReceiver,
                IntentFilter(WeatherAdapter::class.java.name)
        )
        if (Build.VERSION.SDK_INT >= 26) {
            application.registerReceiver(gpsLocationReceiver,
                    IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        }
    }


    /**
     * Gets Current Selected Location From DB if it was
     * null, falling back to the default selected location
     */
    fun setLocation(loc: TwcLocation?) {
        // With null, reads the database's selected location once. If there is none, it uses the
        // first default location flagged as selected, stores it in locationUtils and starts the
        // ongoing notification. If both are null, updateLocation returns false and nothing loads.
        if (loc == null) {
            locationDao.findSelectedLocationLiveData().observeOnce {
                var selectedLocation: TwcLocation? = null
                if (it == null) {
                    val defaultLocations = locationUtils.createDefaultTwcLocations()
                    selectedLocation = defaultLocations.firstOrNull { it.isSelectedLocation }
                    selectedLocation?.let {
                        locationUtils.selectedLocation = it
                        getApplication<Application>().startOngoingNotification()
                    }
                }
                updateLocation(it ?: selectedLocation)
                currentSelectedLocation.postValue(it ?: selectedLocation)
            }
        } else {
            currentSelectedLocation.postValue(loc)
            updateLocation(loc)
        }
    }


    fun fetchAllLocations() {
        // sorted() applies TwcLocation's natural ordering to the list read once from the database;
        // a null result is posted as null.
        locationDao.allSortedLocationLiveData.observeOnce {
            locations.postValue(it?.sorted())
        }
    }

    fun fetchCurrentLocation() {
        TwcLocationRepository().getCurrentLocation().observeOnce {
            currentLocation.postValue(it)
        }
    }

    fun loadWeatherData() {
        // Loads for the tracked location, or for selectedLocation when the tracked one is missing
        // or has zip "00000".
        loadWeatherData(locationLiveData)
    }

    private fun loadWeatherData(twcLocation: TwcLocation?) {
        // Success records userSelectedLocation, posts the city and sets the title. Failure logs
        // the URL and error and posts null, leaving the title and the tracked location unchanged.
        weatherLookUpHelper.getWeatherReportForLocation(getApplication(), twcLocation, object : WeatherLookUpHelper.OnWeatherUpdate {
            override fun onWeatherUpdateSuccess(city: City) {
                locationUtils.userSelectedLocation = twcLocation
                weatherData.postValue(city)
                setLocationTitle(twcLocation)
            }

            override fun onWeatherUpdateFailure(url: String, error: Throwable) {
                NbcErrorResponseCaller.logError(url, error)
                weatherData.postValue(null)
            }
        })
    }

    private fun setLocationTitle(twcLocation: TwcLocation?) {
        location = twcLocation
        // Title is set with setValue rather than postValue, unlike the other fields.
        locationTitle.value = weatherLookUpHelper.getWeatherForecastTitle(getApplication(), twcLocation)
    }

    // "00000" zip code is not treated as a usable location
    val locationLiveData: TwcLocation?
        get() {
            val current = location
            // The zip comparison ignores case. A tracked location with zip "00000" yields
            // selectedLocation, which may itself be null.
            return if (current != null && !current.preferredZipCode.equals("00000", true)) {
                current
            } else selectedLocation
        }

    fun isLocationChange(): Boolean {
        // False whenever either side is null. Otherwise it is true only when the location names
        // differ.
        return selectedLocation != null && locationUtils.userSelectedLocation != null &&
                selectedLocation!!.locationName != locationUtils.userSelectedLocation!!.locationName
    }

    /**
     * Loads weather for the new location. The tracked location is only replaced
     * when there is no valid tracked location or the location type changes.
     *
     * @param newLocation
     * @return true if the tracked location was replaced
     */
    fun updateLocation(newLocation: TwcLocation?) = when {
        newLocation == null -> false

        // A valid tracked location of the same type is kept here and only userSelectedLocation
        // changes. A successful load still replaces it through setLocationTitle, so a false result
        // does not mean location stays unchanged.
        location?.isValidLocation == true && location?.locationType == newLocation.locationType -> {
            locationUtils.userSelectedLocation = newLocation
            loadWeatherData(newLocation)
            false
        }

        else -> {
            // Reached when nothing valid is tracked or the type differs. For example, going from a
            // zip-based city to a current-location entry replaces the tracked location and returns
            // true.
            location = newLocation
            loadWeatherData(newLocation)
            true
        }
    }


    override fun onCleared() {
        super.onCleared()

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is swallowed so clearing finishes.
        try {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(mLocationReceiver)
            if (Build.VERSION.SDK_INT >= 26) {
                getApplication<Application>().unregisterReceiver(gpsLocationReceiver)
            }
        } catch (e: IllegalArgumentException) {
        }
    }

    fun switchToPreviousLocation() {
        // Captured before switching so the comparison in switchLocation uses the location being
        // left.
        val twcLocation = locationLiveData
        sortedLocations?.let {
            // With no list, no match, no neighbour or a rejected neighbour, nothing happens:
            // onLocationSwitch is not set and no analytics are sent.
            previousLocation(it, twcLocation)?.let { location ->
                onLocationSwitch.value = true
                switchLocation(twcLocation, location)
                AnalyticsManager.getInstance().trackAction("Left Arrow Click", "weather select cities")
            }
        }
    }

    fun switchToNextLocation() {
        val twcLocation = locationLiveData
        sortedLocations?.let {
            nextLocation(it, twcLocation)?.let { location ->
                onLocationSwitch.value = true
                switchLocation(twcLocation, location)
                AnalyticsManager.getInstance().trackAction("Right Arrow Click", "weather select cities")
            }
        }
    }

    private fun switchLocation(oldLocation: TwcLocation?, newLocation: TwcLocation?) {
        newLocation?.let {
            // oldLocation is non-null here because a neighbour is found only when
            // findLocationIndex matched a non-null location. A reload happens only when the id or
            // the zip differs.
            if (oldLocation!!.id != newLocation.id || oldLocation.preferredZipCode != newLocation.preferredZipCode) {
                setLocation(it)
            }
        }
    }

    /**
     * With list [A, B, C] and current B at index 1, the result is A; with current A, getOrNull(-1)
     * gives null. A neighbour is rejected only when it is a current-location entry that is not
     * valid.
     */
    fun previousLocation(locations: List<TwcLocation>, selectedLocation: TwcLocation?) =
            findLocationIndex(locations, selectedLocation)
                    .takeIf { it != -1 }
                    ?.let { locations.getOrNull(it - 1) }
                    ?.takeIf { it.isValidLocation || !isCurrentLocation(it) }

    /**
     * Mirror of previousLocation. With current C at the last index, getOrNull(3) returns null.
     */
    fun nextLocation(locations: List<TwcLocation>, selectedLocation: TwcLocation?) =
            findLocationIndex(locations, selectedLocation)
                    .takeIf { it != -1 }
                    ?.let { locations.getOrNull(it + 1) }
                    ?.takeIf { it.isValidLocation || !isCurrentLocation(it) }

    /**
     * A match needs both id and locationType equal, and the first match wins. A null location, or
     * one not in the list, gives -1.
     */
    private fun findLocationIndex(locations: List<TwcLocation>, currentLocation: TwcLocation?): Int {
        currentLocation?.let {
            locations.forEachIndexed { index, location ->
                if (location.id == currentLocation.id && location.locationType == currentLocation.locationType) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Add marker to marker view which indicates the location which is opened on the map
     *
     * @param wsiMapView        map view.
     * @param oldMarker         previously added marker, removed if present.
     * @param twcLocation       location.
     *
     * @return marker view
     */
    fun setSelectedLocationMarker(wsiMapView: WSIMapView, oldMarker: WSIMarkerView?,
                                  twcLocation: TwcLocation?): WSIMarkerView? {
        // Stays null when twcLocation is null or the drawable is missing. When twcLocation is null
        // the old marker is also left on the map.
        var marker: WSIMarkerView? = null
        twcLocation?.also {
            // remove old marker if valid.
            oldMarker?.run { wsiMapView.wsiMap.removeMarker(this) }
            // Add as an Pin with Icon
            ContextCompat.getDrawable(
                    wsiMapView.context,
                    if (isCurrentLocation(it)) R.drawable.current_location_marker else R.drawable.current_location_pin_icon
            )?.run {
                val iconBuilder = IconBuilder(this)
                // Current-location markers are centred on the point; the pin keeps the builder's
                // default anchor.
                if (isCurrentLocation(it)) iconBuilder.setAnchor(Anchor.CENTER)
                marker = wsiMapView.wsiMap.addMarker(WSIMarkerViewOptions()
                        .position(WLatLng(LatLng(it.latitude.toDouble(), it.longitude.toDouble())))
                        .icon(iconBuilder.build())
                )
            }
        }
        return marker
    }

    fun isCurrentLocation(twcLocation: TwcLocation): Boolean {
        // Compares the stored type with the enum's value, not with the enum itself.
        return twcLocation.locationType == TwcLocationType.CURRENT_LOCATION.value
    }
}
