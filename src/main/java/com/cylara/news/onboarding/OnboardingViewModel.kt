/*
 * Holds the onboarding pager's shared state as LiveData: tab position, the permission prompt flag,
 * the selected weather location and the GIF start signal. getSelectedLocation resolves a location
 * in one of two ways. It takes the device's last fix, runs a weather lookup on it and, if needed,
 * fills in a geocoder address before handing it to LocationUtils. Any failure or missing value
 * along that path falls back to the selection already held by LocationUtils. Both ways end in
 * selectedLocationListener, which publishes to selectedLocationLiveData or seeds default locations
 * when nothing is selected. Launching the home screen waits on four flags: navigation menu loaded,
 * weather loaded, alerts saved and flow complete; each setter checks all of them again, so
 * whichever finishes last triggers launchHomeActivity.
 */
package com.cylara.news.onboarding

import android.app.Application
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.location.LocationServices
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.data.room.model.weather.WeatherData
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.LocationHelper
import com.cylara.news.other.WeatherLookUpHelper
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.TagItemViewModel
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Written only by setOnboardingFlowComplete, and only when the other three launch flags are
     * not all true yet.
     */
    val isOnboardingFlowComplete = MutableLiveData<Boolean>()
    /**
     * Stays false until saveAlertsPreferences runs, so the home launch cannot fire before then.
     */
    var isAlertsPreferencesSaved: Boolean = false
    /**
     * Starts at 0 in init; goToNext advances it by one page.
     */
    val selectedTabPosition = MutableLiveData<Int>()
    val shouldShowPermissionRequest = MutableLiveData<Boolean>()
    val selectedLocationLiveData = MutableLiveData<TwcLocation>()
    val shouldStartGif = MutableLiveData<Int>()
    val manifest: Manifest?
    val changedAlertsMap: HashMap<TagItemViewModel, Boolean>
    var cancelThreads: Boolean = false


    init {
        manifest = ManifestUtils.getInstance().manifest
        changedAlertsMap = HashMap()
        selectedTabPosition.value = 0;
        AlertUtils(application).enableTwcAlerts()
    }

    fun goToNext() {
        // An unset value counts as page 0, so the first call moves to page 1.
        val position = selectedTabPosition.value ?: 0
        selectedTabPosition.value = position + 1
    }


    /**
     * The activity is both the context for the fused location client and the lifecycle owner of
     * every observer registered here.
     */
    fun getSelectedLocation(activity: NbcActivity) {
        try {

            val context = getApplication<Application>()
            if (!LocationHelper.isLocationServicesEnabled(context)) {
                //Location services off, show Default location
                continueWithSelectedLocation(activity)

                return
            } else {
                //Location services on, get users location and find twclocation for those coordinates
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                // A null fix, for example when the device has no recent location, takes the same
                // fallback as a failed request.
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        val weatherLookUpHelper = WeatherLookUpHelper()
                        weatherLookUpHelper.getWeatherReport(context, location, false, object : WeatherLookUpHelper.OnWeatherUpdate {
                            override fun onWeatherDowloaded(weatherData: WeatherData?) {
                                if (weatherData != null) {
                                    //We found a location
                                    val locationUtils = LocationUtils.getInstance()
                                    // Only the first location returned by the weather lookup is
                                    // used.
                                    val twcLocation = weatherData.locations.get(0)
                                    // A blank name from the weather lookup falls back to the
                                    // geocoder's locality; the location then goes to the database
                                    // and is picked up by the observer.
                                    if (twcLocation.name == null || twcLocation.name.length == 0) {
                                        val geocoder = Geocoder(context);
                                        // The synchronous getFromLocation overload is deprecated
                                        // on newer API levels, hence the suppression.
                                        @Suppress("DEPRECATION")
                                        val locations = try {
                                            geocoder.getFromLocation(location.latitude, location.longitude, 1)
                                        } catch (e: IOException) {
                                            // This return leaves onWeatherDowloaded, so nothing
                                            // further runs for this fix.
                                            continueWithSelectedLocation(activity)
                                            return
                                        }
                                        // With a maximum of one result, this is either empty or a
                                        // single address.
                                        if (locations.size > 0) {
                                            val loc = locations.get(0)
                                            twcLocation.name = loc.locality
                                            // An invalid locality falls back to the stored or
                                            // default selection.
                                            if (!locationUtils.isValidLocation(twcLocation)) {
                                                Toast.makeText(context, context.getString(R.string.weatherNoBroadcasterData), Toast.LENGTH_SHORT).show()
                                                continueWithSelectedLocation(activity)
                                                return
                                            }
                                            // The address fields overwrite the lookup's, but time
                                            // zone and locale come from the device, not from the
                                            // coordinates.
                                            twcLocation.administrativeArea = loc.adminArea
                                            twcLocation.subAdminDistrict = loc.subAdminArea
                                            twcLocation.subLocality = loc.locality
                                            twcLocation.postCode = loc.postalCode
                                            twcLocation.country = loc.countryName
                                            twcLocation.latitude = loc.latitude.toString()
                                            twcLocation.longitude = loc.longitude.toString()
                                            twcLocation.timeZone = TimeZone.getDefault().getID()
                                            twcLocation.locale = Locale.getDefault().toString()
                                            // Registering before the save means the observer
                                            // receives the row that
                                            // setAccurateLocationForCoordinates stores for these
                                            // coordinates.
                                            LocationUtils.getInstance().getSelectedLocationLiveData()
                                                    .observe(activity, selectedLocationListener)
                                            locationUtils.setAccurateLocationForCoordinates(context, location, twcLocation)

                                        } else {
                                            continueWithSelectedLocation(activity)
                                        }
                                    } else {
                                        //Observe selected location so it can be set when it is changed/set in database for these coordinates
                                        LocationUtils.getInstance().getSelectedLocationLiveData()
                                                .observe(activity, selectedLocationListener)
                                        locationUtils.setAccurateLocationForCoordinates(context, location, twcLocation)

                                    }
                                } else {
                                    continueWithSelectedLocation(activity)
                                }
                            }

                        })
                    } else {
                        continueWithSelectedLocation(activity)
                    }
                }.addOnFailureListener({
                    continueWithSelectedLocation(activity)
                })

            }

        } catch (e: SecurityException) {
            // Thrown when location permission is missing; the stored or default selection is used
            // instead.
            continueWithSelectedLocation(activity)
        }
    }

    /**
     * Repeated calls attach this same instance with the same activity, which LiveData counts as
     * one registration, so the listener does not fire twice per change.
     */
    private val selectedLocationListener = Observer<TwcLocation> { twcLocation ->
        val locationUtils = LocationUtils.getInstance()
        // Passed on even when null, before the null check below.
        locationUtils.setUserSelectedLocation(twcLocation);
        if (twcLocation != null) {
            selectedLocationLiveData.value = twcLocation

        } else {
            // A null value means nothing is selected yet, so default locations are created and
            // inserted first.
            val twcLocations = LocationUtils.getInstance().createDefaultTwcLocations()
            val db = NbcRoomDatabase.getInstance();
            db.locationDao().getInsertTask(twcLocations, object : LocationDao.OnInsert {
                override fun onInserted() {

                    // Published only after the insert finishes; if no default carries
                    // isSelectedLocation, selectedLocationLiveData is left unchanged.
                    var location = twcLocations.filter { it.isSelectedLocation }.firstOrNull()
                    location?.let {
                        selectedLocationLiveData.value = location
                    }
                }

            }).execute()
        }
    }

    private fun continueWithSelectedLocation(activity: NbcActivity) {
        LocationUtils.getInstance().getSelectedLocationLiveData()
                .observe(activity, selectedLocationListener)
    }

    /**
     * An empty map means there is nothing to save, so the flag becomes true at once; otherwise
     * AlertsPreferencesSaver runs on a new thread and receives this model and a main-looper
     * Handler.
     */
    fun saveAlertsPreferences() {
        isAlertsPreferencesSaved = changedAlertsMap.isEmpty()
        if (!isAlertsPreferencesSaved) {
            var handler = Handler(Looper.getMainLooper())
            var thread = Thread(AlertsPreferencesSaver(this, handler))
            thread.start()
        }
    }

    internal var isNavigationMenuLoaded =false
    internal var isWeatherLoaded =false
    val launchHomeActivity = MutableLiveData<Boolean>()

    fun setNavigationMenuLoaded(loaded: Boolean){
        isNavigationMenuLoaded = loaded
        // For example, if the menu, alerts and flow are already done, this call with true from the
        // weather load sets launchHomeActivity.
        if(isNavigationMenuLoaded && isWeatherLoaded && isAlertsPreferencesSaved
                && isOnboardingFlowComplete.value == true){
            launchHomeActivity.value =true
        }

    }
    fun setWeatherUpdateComplete(complete: Boolean){
        isWeatherLoaded = complete
        if(isNavigationMenuLoaded && isWeatherLoaded && isAlertsPreferencesSaved
                && isOnboardingFlowComplete.value == true){
            launchHomeActivity.value =true
        }
    }
    fun setOnboardingFlowComplete(complete: Boolean){
        // When the other three flags already hold, the launch is signaled directly and the
        // argument is not stored; otherwise it is kept for the other two setters to check.
        if(isNavigationMenuLoaded && isWeatherLoaded && isAlertsPreferencesSaved){
            launchHomeActivity.value =true
        }else {
            isOnboardingFlowComplete.value = complete
        }
    }

    /**
     * Page numbers are fixed by fragment type, alerts 1, weather 2, TV 3; for the weather fragment
     * with pagesTotal 4 the onboarding_paging format gets 2 and 4. Any other fragment, or null,
     * returns null, and context is needed only when a number is found.
     */
    fun getOnboardingPaging(context: Context?, fragment: Fragment?, pagesTotal: Int): String? {
        var position: Int? =
                when (fragment) {
                    is OnboardingAlertsFragment -> 1
                    is OnboardingWeatherFragment -> 2
                    is OnboardingTveFragment -> 3
                    else -> null;

                }

        position?.let {
            return String.format(context!!.getString(R.string.onboarding_paging), position, pagesTotal)
        }

        return null
    }


}
