/*
 * Runs the onboarding flow. The activity registers observers on OnboardingViewModel LiveData in
 * onResume and reacts to them by swapping the alerts, weather and TV fragments, asking for
 * location permission, looking up weather and loading the navigation menu. Reaching tab position 2
 * turns push back on, saves alert choices, starts the navigation menu load on a background thread
 * and requests the selected location. Background results come back through the main-thread handler
 * and are dropped once a back press sets cancelThreads. Failures end in a non-cancelable error
 * dialog whose message depends on connectivity and on the response code or exception type.
 */
package com.cylara.news.onboarding

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.startLocationService
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.other.Global
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.WeatherLookUpHelper
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.utils.VersionUtils
import com.urbanairship.UAirship
import retrofit2.Response
import java.io.IOException

class OnBoardingActivity : NbcActivity(), WeatherLookUpHelper.OnWeatherUpdate, View.OnClickListener {

    /**
     * Set by launchHomeActivityObserver so that this observer calls navigateToHome at most once,
     * even if launchHomeActivity emits again.
     */
    private var homeActivityLaunched: Boolean = false

    /**
     * Main-looper handler that background callbacks use to post view model and UI work. It is
     * created on first use.
     */
    internal val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Because it is obtained through ViewModelProvider with this activity as owner, the same
     * instance survives configuration changes of the activity.
     */
    internal val onBoardingViewModel: OnboardingViewModel by lazy {
        ViewModelProvider(this).get(OnboardingViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // Push and user notifications start switched off and are turned back on only when the flow
        // reaches the TV tab.
        UAirship.shared().pushManager.setPushEnabled(false)
        UAirship.shared().pushManager.isUserNotificationsEnabled = false


        // Tracking is set up only when the manifest has a non-empty domain.
        if (!ManifestUtils.getInstance().manifest.domain.isNullOrEmpty()) {
            setUpChartBeatTracking()
        }

        if (!Global.getInstance().checkPlayServices(this)) {
            return
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing cancelThreads lets posted background results apply again once the activity is
        // in the foreground.
        onBoardingViewModel.cancelThreads = false
        onBoardingViewModel.selectedTabPosition.observe(this, onBoardingSelectedTabObserver)
        onBoardingViewModel.shouldShowPermissionRequest.observe(this, onBoardingPermissionObserver)
        onBoardingViewModel.selectedLocationLiveData.observe(this, selectedLocationObserver)
        onBoardingViewModel.launchHomeActivity.observe(this, launchHomeActivityObserver)
        onBoardingViewModel.isOnboardingFlowComplete.observe(this, onBoardingFlowCompleteObserver)
    }

    override fun onBackPressed() {
        val frameLayout = findViewById<FrameLayout>(R.id.container)
        // Back does nothing while the final loading container is visible. Otherwise pending
        // background results are told to stop and the activity finishes.
        if (frameLayout.visibility != View.VISIBLE) {
            //make sure to allow background requests to be cancelled
            onBoardingViewModel.cancelThreads = true
            finish()
        }
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.next_button) {
            // If no tab position has been set yet, the skip action is tracked before the view
            // model advances.
            if (onBoardingViewModel.selectedTabPosition.value == null)
                AnalyticsManager.getInstance().trackAction(
                    "no personalize alerts", "onboarding"
                )
            onBoardingViewModel.goToNext()
        }
    }

    @Suppress("NON_EXHAUSTIVE_WHEN")
    private val onBoardingSelectedTabObserver = Observer<Int> {
        // Tab positions map to fragments as 0 alerts, 1 weather and 2 TV. Any other value marks
        // the onboarding flow complete.
        when (it) {
            NEWS_TAB_POSITION -> replaceFragment(OnboardingAlertsFragment.newInstance() as OnboardingFragment)
            WEATHER_TAB_POSITION -> replaceFragment(OnboardingWeatherFragment.newInstance() as OnboardingFragment)
            TV_TAB_POSITION -> {
                replaceFragment(OnboardingTveFragment.newInstance() as OnboardingFragment)
                // The TV step also re-enables push, counts a user visit, saves alert preferences
                // and starts both the navigation menu load and the selected-location lookup.
                UAirship.shared().pushManager.isPushEnabled = true
                UAirship.shared().pushManager.isUserNotificationsEnabled = true
                Global.getInstance().updateUserVisitCount()
                onBoardingViewModel.saveAlertsPreferences()

                val navigationUrl = ManifestUtils.getInstance().manifest.appUrls.navigation
                loadNavigationMenu(navigationUrl)
                onBoardingViewModel.getSelectedLocation(this)
            }
            else -> onBoardingViewModel.setOnboardingFlowComplete(true)
        }
        // Every emitted position, including one that completes the flow, is forwarded to
        // shouldStartGif.
        onBoardingViewModel.shouldStartGif.value = it
    }

    private val onBoardingPermissionObserver = Observer<Boolean> {
        // If coarse location is already granted, the flow advances without asking. Otherwise the
        // request time is stored under LOCATION_PERMISSION_REQUEST_DELAY and the
        // weatherPermissionFlavor overlay stays visible until onRequestPermissionsResult hides it.
        if (checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            onBoardingViewModel.goToNext()
        } else {
            SharedPreferences.getInstance().put("LOCATION_PERMISSION_REQUEST_DELAY", System.currentTimeMillis())
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST_LOCATION)
            findViewById<FrameLayout>(R.id.weatherPermissionFlavor).visibility = View.VISIBLE
        }
    }

    private fun replaceFragment(fragment: OnboardingFragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // Every fragment except the alerts fragment slides in with the enter animation.
        if (fragment !is OnboardingAlertsFragment) {
            transaction.setCustomAnimations(R.anim.onboarding_enter_slide, 0)
        }
        // commitAllowingStateLoss lets the swap go through even after state has been saved, and
        // executePendingTransactions applies it at once instead of on a later pass.
        transaction.replace(R.id.onboardingViewPager, fragment).commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Each emitted location starts a new weather lookup, with this activity receiving
     * onWeatherUpdateSuccess or onWeatherUpdateFailure.
     */
    private val selectedLocationObserver = Observer<TwcLocation> { location ->
        with(WeatherLookUpHelper()) {
            getWeatherReportForLocation(this@OnBoardingActivity, location, this@OnBoardingActivity,)
        }
    }

    override fun onWeatherUpdateSuccess(city: City) {
        // Success is ignored while the activity is finishing. Failure still posts and sets the
        // same completion flag as success, so both outcomes end the weather step.
        if (!isFinishing)
        {
            handler.post {
                if (onBoardingViewModel.cancelThreads) return@post

                onBoardingViewModel.setWeatherUpdateComplete(true)
            }
        }
    }

    override fun onWeatherUpdateFailure(url: String, error: Throwable) {
        handler.post {
            if (onBoardingViewModel.cancelThreads) return@post

            onBoardingViewModel.setWeatherUpdateComplete(true)
            NbcErrorResponseCaller.logError(url, error)
        }
    }

    private fun loadNavigationMenu(url: String) {
        // With no network, the Throwable overload runs with both arguments null and shows the
        // connection error. Otherwise LoadNavigationMenuTask runs on a new plain thread.
        if (!NetworkUtils.isNetworkConnected(this)) {
            finishActivity(null, null)
            return
        }
        Thread(LoadNavigationMenuTask(this, url)).start()
    }

    private val onBoardingFlowCompleteObserver = Observer<Boolean> {
        // The final load fragment is added only once. The container must still be GONE and no
        // fragment may carry its class-name tag, so repeated true emissions do nothing. Adding it
        // also switches the window to immersive full screen.
        if (it == true) {
            val frameLayout = findViewById<FrameLayout>(R.id.container)
            if (frameLayout.visibility == View.GONE) {
                val fragmentTag = OnboardingFinalLoadFragment::class.java.simpleName
                if (supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    frameLayout.visibility = View.VISIBLE
                    val fragment = OnboardingFinalLoadFragment()
                    transaction.setCustomAnimations(R.anim.onboarding_enter_up, 0)
                    transaction.add(R.id.container, fragment, fragmentTag).commit()
                    supportFragmentManager.executePendingTransactions()
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                }
            }
        }
    }

    /**
     * Handles the location request made in onBoardingPermissionObserver. An empty result array
     * only hides the overlay and leaves the flow where it is.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            findViewById<FrameLayout>(R.id.weatherPermissionFlavor).visibility = View.GONE
            if (grantResults.isNotEmpty()) {
                // Only the first result is read, matching the single permission that was
                // requested.
                val trackingValue = if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    "allow location permission" else "no location permission"
                AnalyticsManager.getInstance().trackAction(trackingValue, "onboarding")

                val defaultLocations = LocationUtils.getInstance().createDefaultLocations()
                // Alert flags on the default locations change only when notifications are enabled
                // for the app. A grant turns the current-location alert on, turns the market alert
                // off and starts the location service. A denial does the reverse. With
                // notifications disabled the defaults are saved as created.
                if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    if (trackingValue == "allow location permission") {
                        for (location in defaultLocations) {
                            val type = location.locationType
                            if (type == TwcLocationType.CURRENT_LOCATION.value) {
                                SharedPreferences.getInstance().put("isCurrentAlertOn", true)
                                location.isAlertOn = true
                            }
                            if (type == TwcLocationType.MARKET.value) location.isAlertOn = false
                        }
                        startLocationService(false)
                    } else {
                        for (location in defaultLocations) {
                            val type = location.locationType
                            if (type == TwcLocationType.MARKET.value) location.isAlertOn = true
                            if (type == TwcLocationType.CURRENT_LOCATION.value) {
                                SharedPreferences.getInstance().put("isCurrentAlertOn", false)
                                location.isAlertOn = false
                            }
                        }
                    }
                }

                // Once the defaults are inserted, the tab position goes up by one, for example
                // from 1 (weather) to 2, which triggers the TV step. The position must already be
                // non-null here.
                val dao = NbcRoomDatabase.instance.locationDao()
                dao.getInsertTask(defaultLocations, object : LocationDao.OnInsert {
                    override fun onInserted() {
                        onBoardingViewModel.selectedTabPosition.value = onBoardingViewModel.selectedTabPosition.value!! + 1
                    }
                }).execute()
            }
        }
    }

    private val launchHomeActivityObserver = Observer<Boolean> {
        //This will ensure that the home activity is only launched once
        if (homeActivityLaunched) return@Observer
        homeActivityLaunched = true
        navigateToHome()
    }

    internal fun navigateToHome() {
        // After 500 ms on the main thread, this starts the ongoing notification, records the
        // version name and finishes this activity. It then opens HomeActivity with NEW_TASK and
        // CLEAR_TOP flags.
        handler.postDelayed({
            startOngoingNotification()
            VersionUtils.setVersionName("6.15")
            finish()
            val intent = HomeActivity.getIntent(this, null,
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }, 500)
    }

    /**
     * The message starts as the generic data error and is narrowed by the result. Offline gives
     * the connection error, 401 and 503 give the server error, and 408, 504, 522 and 524 give the
     * timeout error. Any other code keeps the generic message, so a 404 while online shows
     * data_error_msg.
     */
    fun finishActivity(url: String, response: Response<*>?) {
        val isNetConnected = NetworkUtils.isNetworkConnected(this)
        var message = R.string.data_error_msg
        if (!isNetConnected) {
            message = R.string.error_connecting_to_nbc
        } else if (response != null) {
            val code = response.code()
            //Handle client errors (400-499 codes).
            if (code in 400..499) {
                if (response.code() == 401) {
                    message = R.string.server_error_msg
                } else if (response.code() == 408) {
                    message = R.string.timeout_error_msg
                }
                // Handle server errors (500-599 codes).
            } else if (code >= 500) {
                if (response.code() == 503) {
                    message = R.string.server_error_msg
                } else if (response.code() == 504 || response.code() == 522 || response.code() == 524) {
                    message = R.string.timeout_error_msg
                }
            }
        }
        val errorMsg = getString(message)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(errorMsg)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, FinishErrorDialogListener(this))

        val alert = builder.create()
        // The error is logged and the dialog shown only while the activity is not finishing. The
        // OK button is handled by FinishErrorDialogListener.
        if (!isFinishing) {
            NbcErrorResponseCaller.logError(url, response!!)
            alert.show()
        }
    }

    /**
     * Handles thrown errors and the offline call, where both arguments are null. An IOException
     * while online maps to the timeout message, and any other throwable or a null keeps the
     * generic data error.
     */
    fun finishActivity(url: String?, response: Throwable?) {
        val isNetConnected = NetworkUtils.isNetworkConnected(this)
        var message = R.string.data_error_msg
        if (!isNetConnected) {
            message = R.string.error_connecting_to_nbc
        } else if (response != null) {
            if (response is IOException) {
                message = R.string.timeout_error_msg
            }
        }
        val errorMsg = getString(message)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(errorMsg)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, FinishErrorDialogListener(this))
        val alert = builder.create()
        if (!isFinishing) {
            NbcErrorResponseCaller.logError(url, response)
            alert.show()
        }
    }

    companion object {
        private const val WEATHER_TAB_POSITION = 1
        private const val NEWS_TAB_POSITION = 0
        private const val TV_TAB_POSITION = 2
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
         * other permission results are ignored.
         */
        private const val PERMISSIONS_REQUEST_LOCATION = 8329
    }
}
