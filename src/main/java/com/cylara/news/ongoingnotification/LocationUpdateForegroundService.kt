/*
 * Runs a short-lived foreground service that takes a location fix from its start intent, looks up
 * weather for it, then saves or selects the updated location and broadcasts it within the app.
 * onStartCommand posts a foreground notification on API 26 and later, then picks one of three
 * paths: fetch the manifest first when none is cached, go straight to the location update, or stop
 * when the intent is null. updateCurrentLocation waits for one value from the shared
 * current-location LiveData and passes the intent's first fix to WeatherLookUpHelper. The failed
 * manifest download and every branch inside the LiveData observer end in stop(), which removes the
 * notification and ends the service.
 */
package com.cylara.news.ongoingnotification

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.LocationResult
import com.cylara.news.R
import com.cylara.news.activity.SplashActivity
import com.cylara.news.api.ApiClient
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.WeatherLookUpHelper
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Extends LifecycleService so the service itself can be the LifecycleOwner for the LiveData
 * observer in updateCurrentLocation.
 */
class LocationUpdateForegroundService : LifecycleService() {

    companion object {
        /**
         * A fixed id means each new start replaces the same foreground notification instead of
         * adding another one.
         */
        private const val WEATHER_UPDATING_NOTIFICATION_ID: Int = 329
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The super call lets LifecycleService mark its lifecycle as started, and the LiveData
        // observer only receives values once that has happened.
        super.onStartCommand(intent, flags, startId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Tapping the notification opens SplashActivity with the ongoing flag set; SINGLE_TOP
            // reuses that activity if it is already on top.
            val notificationIntent = Intent(this, SplashActivity::class.java)
            notificationIntent.putExtra("isOngoing", true)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 0 means repeated starts reuse the same PendingIntent; Android 12+
            // requires it to be marked immutable.
            val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

            // Foreground notification shown while the update runs; stop() removes it again.
            startForeground(
                WEATHER_UPDATING_NOTIFICATION_ID, NotificationCompat.Builder(this, packageName)
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setContentTitle(getString(R.string.ongoing_notify_temp_title))
                    .setContentText(getString(R.string.ongoing_notify_temp_message))
                    .setGroup("com.cylara.news.ONGOING_NOTIFICATION")
                    .setColor(ContextCompat.getColor(this, R.color.notification_text_color))
                    .setContentIntent(pendingIntent)
                    .build()
            )
        }

        val manifestUtils = ManifestUtils.getInstance()

        // The order of the branches matters: with no cached manifest, the download runs first and
        // then continues into updateCurrentLocation. A null intent means the system restarted the
        // service after a START_STICKY return, so there is no fix to handle. The service stops and
        // returns START_NOT_STICKY so it is not restarted again.
        return when {
            manifestUtils.manifest == null && intent != null -> {
                downloadManifest(intent)
                Service.START_STICKY
            }
            intent != null -> {
                updateCurrentLocation(intent)
                Service.START_STICKY
            }
            else -> {
                stop()
                Service.START_NOT_STICKY
            }
        }
    }

    /**
     * Makes sure the foreground notification is removed however the service is destroyed.
     */
    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private fun updateCurrentLocation(intent: Intent) {

        val locationUtils = LocationUtils.getInstance()
        val currentLocationLiveData = locationUtils.currentLocationLiveData
        // Observing with the service as owner ties the observer to the service lifecycle.
        currentLocationLiveData.observe(this, object : Observer<TwcLocation> {

            override fun onChanged(twcLocation: TwcLocation?) {

                // Removed on the first value so each call handles a single value; otherwise later
                // emissions would start more weather lookups and more stop() calls.
                currentLocationLiveData.removeObserver(this)

                // When no current location exists yet, a placeholder "unknown" location is filled
                // in and saved instead.
                val currentLocation: TwcLocation = twcLocation ?: locationUtils.createUnknownCurrentLocation()
                // Returns null when the intent carries no LocationResult; in that case only the
                // existing location is stored.
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    // Only the first fix is used. An empty or null list gives null and goes to the
                    // store-and-stop branch.
                    val location = result.locations?.firstOrNull()
                    if (location != null) {
                        WeatherLookUpHelper().getWeatherReport(
                            this@LocationUpdateForegroundService, location,
                            currentLocation.isSelectedLocation,
                            object : WeatherLookUpHelper.OnWeatherUpdate {
                                override fun onWeatherUpdateSuccess(city: City) {
                                    if (city == null) {
                                        // don't clear the location if weather download failed,
                                        // just update the location details
                                        locationUtils.storeLocation(currentLocation)
                                        stop()
                                    } else {
                                        // Coordinates are kept as strings on the location, copied
                                        // from the fix that the weather was looked up for.
                                        currentLocation.city = city
                                        currentLocation.latitude = location.latitude.toString()
                                        currentLocation.longitude = location.longitude.toString()
                                        // A selected location goes through setSelectedLocation,
                                        // refreshes the ongoing notification and is broadcast at
                                        // once. Any other location is broadcast only from the
                                        // insert callback, after storeLocation reports the row
                                        // inserted.
                                        if (currentLocation.isSelectedLocation) {
                                            locationUtils.setSelectedLocation(currentLocation)
                                            startOngoingNotification()
                                            broadcastLocation(currentLocation)
                                        } else {
                                            locationUtils.storeLocation(currentLocation, object : LocationDao.OnInsert {
                                                override fun onInserted() {
                                                    broadcastLocation(currentLocation)
                                                }
                                            })
                                        }
                                        AlertUtils(this@LocationUpdateForegroundService).registerTwcAlerts()
                                        stop()
                                    }
                                }

                                private fun broadcastLocation(location: TwcLocation) {
                                    // Receivers must listen for this exact action and read the
                                    // "location" extra; LocalBroadcastManager keeps the broadcast
                                    // inside this app's process.
                                    val localIntent = Intent("com.cylara.news.LocationUpdateUtils_CURRENT_LOCATION_UPDATE")
                                    localIntent.putExtra("location", location)
                                    val localBroadcastManager = LocalBroadcastManager.getInstance(this@LocationUpdateForegroundService)
                                    localBroadcastManager.sendBroadcast(localIntent)
                                }

                                override fun onWeatherUpdateFailure(message: String, throwable: Throwable) {
                                    // don't clear the location if weather download failed,
                                    // just update the location details
                                    locationUtils.storeLocation(currentLocation)
                                    stop()
                                }
                            }
                        )
                    } else {
                        // The result held no usable fix, so the current location is stored
                        // unchanged.
                        locationUtils.storeLocation(currentLocation)
                        stop()
                    }
                } else {
                    locationUtils.storeLocation(currentLocation)
                    stop()
                }
            }
        })
    }

    /**
     * stopForeground is only called on API 26 and later, the same condition under which
     * startForeground ran. Passing true also removes the notification.
     */
    fun stop() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }

        stopSelf()
    }

    private fun downloadManifest(intent: Intent) {

        // The request runs asynchronously, so onStartCommand returns before either callback runs.
        ApiClient.nbcApiService.getManifest().enqueue(object : Callback<Manifest> {

            override fun onResponse(call: Call<Manifest>, response: Response<Manifest>) {

                // A successful response with a body caches the manifest and continues into the
                // location update. A null body or an error status clears the cached manifest, so
                // the next start tries the download again.
                if (response.isSuccessful) {
                    val manifest = response.body()
                    if (manifest != null) {
                        ManifestUtils.getInstance().storeManifest(manifest)
                        updateCurrentLocation(intent)
                    } else {
                        ManifestUtils.getInstance().clearManifest()
                        NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                        stop()
                    }
                } else {
                    ManifestUtils.getInstance().clearManifest()
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                    stop()
                }
            }

            // Network or conversion failures are handled the same way as a bad response: the
            // manifest is cleared, the error is logged and the service stops.
            override fun onFailure(call: Call<Manifest>, t: Throwable) {
                ManifestUtils.getInstance().clearManifest()
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                stop()
            }
        })
    }
}
