/*
 * Runs the app's launch sequence: it checks connectivity, installs the security provider,
 * downloads the manifest, and then sends the user to onboarding, an app update screen, a
 * deep-linked screen or the home screen. Control passes through chained asynchronous callbacks:
 * onCreate starts ProviderInstaller, onProviderInstalled fetches the manifest, the RoomHandler
 * callback onUpdateFinished calls completeInit, and completeInit leads to onboarding, the location
 * permission flow or loadNavigationMenu, which ends in handleDeepLink. SplashViewModel holds state
 * shared across these steps and configuration changes, such as the first-launch flag and whether
 * the update screen is showing. A network or HTTP failure at any step ends in a non-cancelable
 * dialog whose OK button finishes the activity.
 */
package com.cylara.news.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.adobe.mobile.Config
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.gson.Gson
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.api.ApiClient
import com.cylara.news.data.repository.BreakingNewsRepository
import com.cylara.news.data.room.RoomHandler
import com.cylara.news.data.room.TwcLocationRepository
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.deeplink.DeepLinkingHelper
import com.cylara.news.enums.PushFailureType
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.feedback.EnjoyDialogHelper
import com.cylara.news.forceupdate.AppUpdateFragment
import com.cylara.news.fragment.NbcDialogFragment
import com.cylara.news.model.NavigationResponse
import com.cylara.news.model.PushResult
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.onboarding.OnBoardingActivity
import com.cylara.news.other.CPCHelper
import com.cylara.news.other.Global
import com.cylara.news.other.Launcher
import com.cylara.news.other.LocationHelper
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.splash.SplashViewModel
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.utils.VersionUtils
import com.urbanairship.UAirship

import java.io.IOException
import java.net.HttpURLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own callback target for the provider install result, the update fragment's
 * launch-home request and RoomHandler's completion events.
 */
class SplashActivity : NbcActivity(), ProviderInstaller.ProviderInstallListener, AppUpdateFragment.OnLaunchHomeListener, RoomHandler.RoomInterface {

    /**
     * Assigned in onCreate before any callback that reads it can run.
     */
    private lateinit var splashViewModel: SplashViewModel
    private val sharedPreferences = SharedPreferences.getInstance()
    /**
     * Created on first use, in the manifest callback, with this activity as its RoomInterface
     * listener.
     */
    private val roomHandler: RoomHandler by lazy { RoomHandler(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        splashViewModel = ViewModelProvider(this).get(SplashViewModel::class.java)
        // With no connection, startup stops before the provider install; the two nulls resolve to
        // the Throwable overload of finishActivity, since the Response overload takes a non-null
        // url.
        if (!NetworkUtils.isNetworkConnected(this)) {
            finishActivity(null, null)
            return
        }
        sharedPreferences.put(BreakingNewsRepository.IS_TIME_ELAPSED, false)
        EnjoyDialogHelper.initEnjoyingPopUpSetUp(sharedPreferences)
        // Asynchronous: the result arrives in onProviderInstalled or onProviderInstallFailed, and
        // the manifest request waits for it.
        ProviderInstaller.installIfNeededAsync(this, this)
    }

    override fun onProviderInstalled() {
        ApiClient.nbcApiService.getManifest().enqueue(object : Callback<Manifest> {

            override fun onResponse(call: Call<Manifest>, response: Response<Manifest>) {
                if (response.isSuccessful) {
                    val manifest = response.body()
                    // A successful call with an empty body is treated like a failed one and ends
                    // in the error dialog.
                    if (manifest == null) {
                        Log.e(LOG_TAG, "Manifest Object null")
                        finishActivity(call.request().url().toString(), response)
                    } else {
                        ManifestUtils.getInstance().storeManifest(manifest)
                        // Startup continues only after this: RoomHandler reports back through
                        // onUpdateFinished, which runs completeInit with the stored manifest.
                        LocationUtils.getInstance().updateMarketLocation(roomHandler)
                    }
                } else {
                    finishActivity(call.request().url().toString(), response)
                    return
                }
            }

            override fun onFailure(call: Call<Manifest>, t: Throwable) {
                finishActivity(call.request().url().toString(), t)
            }
        })
    }

    /**
     * Splits startup by launch count: a visitorCount of 0 marks a first launch, which goes to
     * onboarding or the update check, while later launches report a location snapshot and may ask
     * for location permission before loading navigation.
     */
    private fun completeInit(manifest: Manifest) {
        val airship = UAirship.shared()
        airship.inbox.fetchMessages()
        /*configure CPC           */
        if (ManifestUtils.getInstance().isWatchLiveTvEnabled) {
            CPCHelper.instance.loadCPCConfig(this, null)
        } else {
            val appName = manifest.comScoreAppName
            if (appName != null && appName.isNotEmpty()) {
                configureComScore(appName)
            }
        }

        val visitorCount: Int = SharedPreferences.getInstance().getInt("visitorCount", 0)
        splashViewModel.isFirstLaunch = (visitorCount == 0)
        if (splashViewModel.isFirstLaunch) {
            val updateScreen = ManifestUtils.getInstance().manifest.updateScreen
            val navigationResponseUrl = ManifestUtils.getInstance().manifest
                    .appUrls.navigation
            // On a first launch, navigation is loaded only when an update screen applies;
            // loadNavigationMenu then shows the update fragment, and its launch-home callback
            // reaches handleDeepLink, which sends first launches to onboarding.
            if (splashViewModel.showUpdateScreen(updateScreen,
                    VersionUtils.isNewVersionAvailable("6.15", updateScreen.androidLatestVersion))) {
                loadNavigationMenu(navigationResponseUrl)
            } else {
                launchOnBoardingActivity()
            }
        } else {
            reportDatabaseSnapShot(manifest)
            if (shouldAskPermission(manifest)) { //show location permission dialog
                checkLocationPermission()
            } else {
                completeStartUp()
            }
        }
    }

    private fun launchOnBoardingActivity() {
        val weather = ManifestUtils.getInstance().manifest.weather
        // Storing the manifest's current counter means the next launch finds it unchanged, so
        // shouldReportLocationSnapshot returns false and no snapshot is reported until the
        // manifest's counter changes.
        sharedPreferences.put(DATABASE_SNAPSHOT_COUNTER, weather.databaseSnapshotCounter)
        val intent = Intent(this@SplashActivity, OnBoardingActivity::class.java)
        startActivity(intent)
        // The splash is finished so back from onboarding does not return to it.
        finish()
    }
    // this is checking playServices status and showing an error dialog if playservices
// return an error code that can be resolved or disabled by the user. If not, just show a
// dialog saying ssl update error
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        // A resolvable error shows Play Services' own dialog; its result comes back to
        // onActivityResult under ERROR_DIALOG_REQUEST_CODE, and cancelling it falls through to the
        // SSL error dialog.
        if (availability.isUserResolvableError(errorCode)) { //show the users an error dialog that can be resolved
            if (isFinishing) {
                return
            }
            availability.showErrorDialogFragment(this, errorCode, ERROR_DIALOG_REQUEST_CODE
            ) { onProviderInstallerNotAvailable() }
        } else if (Global.getInstance().checkPlayServices(this)) {
            onProviderInstallerNotAvailable()
        }
    }

    private fun onProviderInstallerNotAvailable() {
        if (isFinishing) {
            return
        }
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be dismissed except through OK, which finishes the activity, so
        // startup ends here.
        builder.setMessage(R.string.ssl_update_error).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
        val alert = builder.create()
        if (!isFinishing) {
            alert.show()
            val button = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(this, R.color.blue))
        }
    }

    private fun reportDatabaseSnapShot(manifest: Manifest) {
        // Reports at most once per manifest counter value: the stored counter defaults to 0 and is
        // compared with the manifest's.
        if (!shouldReportLocationSnapshot(manifest)) {
            return
        }
        // Both statuses are stored on the view model before the snapshot is built, so
        // createLocationSnapshot can read them.
        splashViewModel.locationPermissionStatus = hasLocationPermission()
        splashViewModel.notificationsStatus = areNotificationsEnabled()
        val allData: LiveData<List<TwcLocation>> = TwcLocationRepository().getAllLocations()
        allData.observe(this, object : Observer<List<TwcLocation>?> {
            override fun onChanged(locationList: List<TwcLocation>?) {
                // The observer removes itself on the first emission, so the snapshot is tracked
                // once even if the locations change later.
                allData.removeObserver(this)
                if (locationList != null) {
                    val snapShotInfo = splashViewModel.createLocationSnapshot(locationList)
                    AnalyticsManager.getInstance().trackAction(snapShotInfo.first, snapShotInfo.second)
                    // The counter is saved only when a list arrives; a null list leaves it
                    // unchanged, so the snapshot is tried again on the next launch.
                    sharedPreferences.put(DATABASE_SNAPSHOT_COUNTER, manifest.weather.databaseSnapshotCounter)
                }
            }
        })
    }

    private fun shouldReportLocationSnapshot(manifest: Manifest): Boolean {
        return sharedPreferences.getInt(DATABASE_SNAPSHOT_COUNTER, 0) != manifest.weather.databaseSnapshotCounter
    }

    private fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    private fun hasLocationPermission(): Boolean {
        // Checks coarse location, whereas checkLocationPermission checks fine location.
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun onPostResume() {
        super.onPostResume()
        // The retry flag is set only when the Play Services error dialog returns through
        // onActivityResult; it is cleared after every resume so the install is retried once.
        if (splashViewModel.shouldRetryProviderInstall()) {
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        splashViewModel.setRetryProviderInstall(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DeviceInfo.isDeviceATablet(this)) {
            // Re-inflating replaces the view hierarchy, so an update fragment that was showing is
            // put back into the new container.
            setContentView(R.layout.activity_splash)
            if (splashViewModel.showAppUpdateScreen) {
                launchAppUpdateFragment()
            }
        }
    }

    private fun launchAppUpdateFragment() {
        val fragmentContainer = findViewById<FrameLayout>(R.id.fragmentContainer)
        fragmentContainer.visibility = View.VISIBLE
        val appUpdateFragment = AppUpdateFragment.newInstance()
        appUpdateFragment.setOnLaunchHomeListener(this)
        // commitAllowingStateLoss lets this run from a network callback after the state has been
        // saved without throwing.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, appUpdateFragment)
                .commitAllowingStateLoss()
    }

    private fun loadHomePageSavedPreferences() {
        val sharedPreferences = sharedPreferences
        // Defaults to 1 when no home page has been chosen.
        var homeSection = sharedPreferences.getInt("selected_home_page", 1)
        homeSection = updateInvestigationAsHomeUserPreference(homeSection)
        val navigationManager = NavigationManager.getInstance()
        navigationManager.findHomeSection()
        // Only this saved selection needs the weather forecast module; a failed lookup restarts
        // the application with the exception message.
        if (homeSection == 24) {
            try {
                navigationManager.findWeatherForecastModule()
            } catch (e: Exception) {
                restartApplication(e.message)
            }
        }
    }

    @Deprecated("""this method is to handle the upgrade scenario while removing
      set investigation unit as homepage option
      We can remove this later""")
    fun updateInvestigationAsHomeUserPreference(homePageSelection: Int): Int {
        if ("telemundochicago".equals("bayarea", ignoreCase = true)
                && homePageSelection == 22) {
            sharedPreferences.put("selected_home_page", 1)
            return 1
        }
        return homePageSelection
    }

    /**
     * Caches the navigation menu, resolves home-page preferences, and then shows the update
     * fragment or goes on to deep-link routing.
     */
    private fun loadNavigationMenu(navigationUrl: String) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            finishActivity(null, null)
            return
        }
        val navigationResponseCall = ApiClient.nbcApiService.getNavigationResponse(navigationUrl)
        navigationResponseCall.enqueue(object : Callback<NavigationResponse> {
            override fun onResponse(call: Call<NavigationResponse>, response: Response<NavigationResponse>) {
                if (response.isSuccessful) {
                    val navigationResponse = response.body()
                    if (navigationResponse != null) {
                        NavigationManager.getInstance().setNavigationMenus(navigationResponse)
                        // The response is also saved as JSON under "navigation_response".
                        sharedPreferences.put("navigation_response", Gson().toJson(response.body()))
                    } else {
                        // A successful response with no body returns here with no dialog and no
                        // navigation.
                        return
                    }
                    loadHomePageSavedPreferences()
                    val updateScreen = ManifestUtils.getInstance().manifest.updateScreen
                    if (splashViewModel.showUpdateScreen(updateScreen,
                            VersionUtils.isNewVersionAvailable("6.15", updateScreen.androidLatestVersion))) {
                        // The flag lets onConfigurationChanged re-add the fragment on tablets.
                        splashViewModel.showAppUpdateScreen = true
                        launchAppUpdateFragment()
                    } else {
                        handleDeepLink()
                    }
                } else {
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                    finishActivity(navigationUrl, response)
                }
            }

            override fun onFailure(call: Call<NavigationResponse>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                finishActivity(navigationUrl, t)
            }
        })
    }

    /**
     * Maps an HTTP status to a message. For example, 401 gives server_error_msg, 408
     * timeout_error_msg, 404 data_error_msg, 503 server_error_msg, 504, 522 or 524
     * timeout_error_msg, and 500 data_error_msg. Any status below 400 also gives data_error_msg.
     * Lack of connectivity takes precedence over the status.
     */
    fun finishActivity(url: String, response: Response<*>?) {
        var messageId: Int
        if (!NetworkUtils.isNetworkConnected(this)) { //display no network connection message
            messageId = R.string.error_connecting_to_nbc
        } else if (response != null) {
            val errorCode = response.code()
            messageId = if (HttpURLConnection.HTTP_BAD_REQUEST <= errorCode && 499 >= errorCode) {
                when (errorCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> R.string.server_error_msg
                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> R.string.timeout_error_msg
                    else -> R.string.data_error_msg
                }
            } else if (HttpURLConnection.HTTP_INTERNAL_ERROR <= errorCode) { //server is unreachable or we hit timeout
                when (errorCode) {
                    HttpURLConnection.HTTP_UNAVAILABLE -> R.string.server_error_msg
                    HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
                    522,
                    524 -> R.string.timeout_error_msg
                    else -> R.string.data_error_msg
                }
            } else {
                R.string.data_error_msg
            }
        } else {
            messageId = R.string.data_error_msg
        }
        val message = getString(messageId)
        // Unlike the Throwable overload, this dialog uses the Material light alert theme.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
        val alert = builder.create()
        // The error is logged and the dialog shown only while the activity is not finishing.
        if (!isFinishing) {
            NbcErrorResponseCaller.logError(url, response)
            alert.show()
            val button = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(this, R.color.blue))
        }
    }

    /**
     * An IOException is reported as a timeout; a null or any other throwable gives the generic
     * data error message, unless there is no connection.
     */
    fun finishActivity(url: String?, response: Throwable?) {
        var messageId: Int
        if (!NetworkUtils.isNetworkConnected(this)) { //display no network connection message
            messageId = R.string.error_connecting_to_nbc
        } else if (response != null && response is IOException) {
            messageId = R.string.timeout_error_msg
        } else {
            messageId = R.string.data_error_msg
        }
        val message = getString(messageId)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
        val alert = builder.create()
        if (!isFinishing) {
            NbcErrorResponseCaller.logError(url, response)
            alert.show()
            val button = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            button.setTextColor(ContextCompat.getColor(this, R.color.blue))
        }
    }

    private fun handleDeepLink() {
        // First launches always go to onboarding, even with a deep link or push payload.
        if (splashViewModel.isFirstLaunch) { //launch onboard first
            launchOnBoardingActivity()
        } else { //let's go ahead and load the home screen first and pass in any parameters that will allow us to launch to another
//screen.  Currently just handling deep-linking
            val intent = intent
            // Intent data is checked before the push and web extras, so a URI wins over both.
            val deepLink = intent.data
            if (deepLink != null) {
                val scheme = deepLink.scheme
                val host = deepLink.host
                val params = deepLink.pathSegments
                val firstParam = params?.firstOrNull()
                // Only a URI whose scheme, host and first path segment all match the resources,
                // ignoring case, launches live TV; any other URI leads to no further navigation
                // here.
                if (scheme.equals(getString(R.string.market_scheme), ignoreCase = true)
                        && host.equals(getString(R.string.tve_host), ignoreCase = true)
                        && firstParam.equals(getString(R.string.tve_param), ignoreCase = true)) {
                    Launcher.launchLiveTv(this)
                }
            } else if (getIntent().hasExtra("push_notification_content")) {
                val pushNotificationContent = getIntent().getBundleExtra("push_notification_content")
                // hasExtra guarantees the key is present; the !! fails only if the value stored
                // under it is not a Bundle.
                handlePushNotification(pushNotificationContent!!)
            } else if (getIntent().hasExtra("external_web_content")) {
                val pushNotificationContent = getIntent().getBundleExtra("external_web_content")
                handlePushNotification(pushNotificationContent!!)
            } else {
                loadHomeActivity()
            }
        }
    }

    private fun handlePushNotification(pushNotificationContent: Bundle) {
        // The helper's result is nullable: true finishes the splash, false falls back to home page
        // 1, and null runs neither branch.
        val wasHandled = DeepLinkingHelper.handlePushNotification(this, pushNotificationContent)
        val manifest = ManifestUtils.getInstance().manifest
        // The URL is sent to Adobe deep-link tracking only when the manifest yields a key that is
        // actually present in the payload.
        val key = DeepLinkingHelper.getPushNotificationUrlKey(manifest, pushNotificationContent.keySet())
        if (key != null && pushNotificationContent.containsKey(key)) {
            val url = pushNotificationContent.getString(key)
            Config.trackAdobeDeepLink(Uri.parse(url))
        }
        wasHandled?.let {
            if (wasHandled) {
                finish()
            } else { //we weren't able to deep link through the push notification; so load the home screen
                sharedPreferences.put("selected_home_page", 1)
                loadHomeActivity()
            }
        }
    }

    override fun onSuccess(pushResult: PushResult) {
        super.onSuccess(pushResult)
        // Stays open only for an ARTICLE result whose content ID equals the literal; every other
        // result finishes the splash.
        if (pushResult.resultType != PushResult.Type.ARTICLE || pushResult.article.contentID != "12345") {
            finish()
        }
    }

    override fun onFailure(type: PushFailureType, contentId: String?) {
        if (!isFinishing) {
            val dialog = showErrorDialog(type, contentId)
            // If showErrorDialog returns null, no listener is attached and home is not loaded from
            // here.
            dialog?.setOnDismissListener { loadHomeActivity() }
        }
    }

    private fun loadHomeActivity() {
        Global.getInstance().updateUserVisitCount()
        val previousVersionName = VersionUtils.getPreviousVersionName()
        // The location opt-in state is tracked only when a previous version name exists; it is
        // "in" only if both permission and location services are on.
        if (previousVersionName != null && previousVersionName.isNotEmpty()) {
            val locationPermAction = if (LocationHelper.hasLocationPermission(this) && LocationHelper.isLocationServicesEnabled(this)) {
                "in"
            } else {
                "out"
            }
            AnalyticsManager.getInstance().trackLocationPermissionAction(locationPermAction, "location OS opt")
        }
        navigateToHome()
    }

    /**
     * Forwards notification state to HomeActivity and always finishes the splash.
     */
    internal fun navigateToHome() {
        if (getIntent().hasExtra(TwcNotificationActivity.ALERT)) {
            val homeActivityIntent = Intent(this, HomeActivity::class.java)
            homeActivityIntent.putExtra(TwcNotificationActivity.ALERT, true)
            // hasExtra returned true, so extras is non-null; every extra is copied along with the
            // ALERT flag.
            homeActivityIntent.putExtras(intent.extras!!)
            startActivity(homeActivityIntent)
        } else if (getIntent().hasExtra("isOngoing")) {
            val homeActivityIntent = Intent(this, HomeActivity::class.java)
            val bundle = intent.extras
            bundle!!.putBoolean("isOngoing", true)
            homeActivityIntent.putExtras(bundle)
            startActivity(homeActivityIntent)
        } else {
            val sharedPreferences = sharedPreferences
            val type = sharedPreferences.getInt("selected_home_page", 1)
            // The literal is recorded as the current version name before the home section is
            // resolved.
            VersionUtils.setVersionName("6.15")
            val homeSection = NavigationManager.getInstance().getHomeSection(type)
            startActivity(HomeActivity.getIntent(this, homeSection))
        }
        finish()
    }

    private fun shouldAskPermission(manifest: Manifest): Boolean {
        val previousDelay = sharedPreferences.getLong("LOCATION_PERMISSION_REQUEST_DELAY", 0L)
        // Returns true only when permission is missing and the view model says the delay has
        // passed; the timestamp is then reset so the next prompt waits a full delay again.
        return if (!LocationHelper.hasLocationPermission(this)) {
            if (splashViewModel.isTimeToRequestLocationPermission(manifest, previousDelay)) { //Re-set delay if it's time to ask again
                sharedPreferences.put("LOCATION_PERMISSION_REQUEST_DELAY", System.currentTimeMillis())
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * RoomInterface callback that continues startup after the market location update started in
     * the manifest callback.
     */
    override fun onUpdateFinished() {
        val manifest = ManifestUtils.getInstance().manifest
        completeInit(manifest)
    }


    /**
     * RoomInterface requires these callbacks; splash startup does not use them.
     */
    override fun onAddFinished() {

    }

    override fun onRemoveFinished(selectedLocationDeleted: Boolean) {

    }

    /**
     * super is not called, so the back button does nothing during the splash.
     */
    override fun onBackPressed() {

    }


    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { //permission is already granted; nothing to do; go ahead and continue onto the main activity
            completeStartUp()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            showPermissionRationale()
        } else { //request permission now without providing a rationale
// if the permission has been rejected, the shouldRequestPermRationale result will show the user a rationale telling
// why they should turn on permissions
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 12)
        }
    }

    private fun showPermissionRationale() {
        val permissionRationale = NbcDialogFragment()
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        val bundle = Bundle()
        bundle.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_LOCATION_PERMISSION_PROMPT)
        permissionRationale.arguments = bundle
        permissionRationale.setOnDialogResultListener(object : NbcDialogFragment.OnDialogResultListener {
            override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
                // Whatever the user answers, the system permission request follows.
                ActivityCompat.requestPermissions(this@SplashActivity, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 12)
            }
        })
        // commitAllowingStateLoss avoids an exception if state has already been saved.
        ft.add(permissionRationale, permissionRationale.toString())
        ft.commitAllowingStateLoss()
    }

    private fun completeStartUp() {
        val navigationResponseUrl = ManifestUtils.getInstance().manifest
                .appUrls.navigation
        val domain = ManifestUtils.getInstance().manifest.domain
        // ChartBeat tracking is set up only when the manifest has a non-empty domain.
        if (domain != null && domain.isNotEmpty()) {
            setUpChartBeatTracking()
        }
        // Without Play Services, startup stops before the ongoing notification and the navigation
        // request.
        if (!Global.getInstance().checkPlayServices(this)) { //play services not available
            return
        }
        startOngoingNotification(this)
        loadNavigationMenu(navigationResponseUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the Play Services resolution ends the splash whatever the result code.
        if (requestCode == Global.PLAY_SERVICES_RESOLUTION_REQUEST) {
            Log.e(LOG_TAG, "Google Play Service Error")
            finish()
        } else if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Consumed in onPostResume, which then retries the provider install once.
            splashViewModel.setRetryProviderInstall(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Empty results mean the request was interrupted, so nothing happens, not even the super
        // call.
        if (grantResults.isNotEmpty()) {
            when (requestCode) {
                // Both codes continue startup regardless of the grant result.
                12, 13 -> completeStartUp()
                else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onLaunchHome() {
        // Called by AppUpdateFragment when the user moves past the update screen.
        handleDeepLink()
    }

    companion object {
        private val LOG_TAG = SplashActivity::class.java.simpleName
        /**
         * Shared between the Play Services error dialog and onActivityResult so the retry can be
         * recognized.
         */
        private const val ERROR_DIALOG_REQUEST_CODE = 1
        /**
         * SharedPreferences key holding the last manifest snapshot counter for which a snapshot
         * was handled.
         */
        private const val DATABASE_SNAPSHOT_COUNTER = "DATABASE_SNAPSHOT_COUNTER"
    }
}
