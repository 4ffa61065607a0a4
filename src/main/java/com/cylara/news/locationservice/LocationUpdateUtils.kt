package com.cylara.news.locationservice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.cylara.news.other.LocationHelper
import com.cylara.news.settings.AppSettings

/**
 * Fused location updates delivered by PendingIntent to LocationUpdatesBroadcastReceiver: periodic
 * updates for the stored current location, and one-off updates when the user asks for the
 * current location.
 */
class LocationUpdateUtils(context: Context) {

    /**
     * Uses the application context, so holding it does not keep an activity alive.
     */
    private val context: Context = context.applicationContext
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(this.context)

    /**
     * Periodic updates at the app's location refresh interval. With an activity and
     * showUserPrompt, the user is asked to turn location on when it is off.
     */
    fun requestLocationUpdates(activity: Activity?, showUserPrompt: Boolean) {
        // The fastest interval is half the refresh interval, e.g. 600000 ms gives 300000 ms.
        val interval = AppSettings(context).locationRefreshInterval
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(interval)
            .setFastestInterval(interval / 2)
        // Request code 0 keeps this PendingIntent separate from the one-off request, so each can
        // be removed on its own.
        requestUpdates(activity, showUserPrompt, locationRequest, getPendingIntent(REQUEST_CODE_LOCATION_UPDATES))
    }

    /**
     * A single accurate fix for the current location.
     */
    fun requestCurrentLocationUpdates(activity: Activity, showUserPrompt: Boolean) {
        // Stops after one fix, with a 10 s interval and a 5 s fastest interval.
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(CURRENT_LOCATION_INTERVAL)
            .setFastestInterval(CURRENT_LOCATION_INTERVAL / 2)
            .setNumUpdates(1)
        requestUpdates(activity, showUserPrompt, locationRequest, getPendingIntent(REQUEST_CODE_CURRENT_LOCATION))
    }

    fun removeLocationUpdates() {
        // Builds the same PendingIntent (same request code and action) as the request did; a
        // different one would remove nothing.
        fusedLocationClient.removeLocationUpdates(getPendingIntent(REQUEST_CODE_LOCATION_UPDATES))
    }

    fun removeCurrentLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(getPendingIntent(REQUEST_CODE_CURRENT_LOCATION))
    }

    /**
     * Nothing is requested without the location permission. When location settings do not meet
     * the request, the settings prompt comes back to the activity's onActivityResult with request
     * code 1212.
     */
    private fun requestUpdates(
        activity: Activity?,
        showUserPrompt: Boolean,
        locationRequest: LocationRequest,
        pendingIntent: PendingIntent
    ) {
        // Without the permission this returns silently, and the caller gets no signal.
        if (!LocationHelper.hasLocationPermission(context)) return
        // Without an activity or a prompt, the settings check is skipped and updates start at
        // once.
        if (activity == null || !showUserPrompt) {
            startUpdates(locationRequest, pendingIntent)
            return
        }
        val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
        LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
            .addOnSuccessListener { startUpdates(locationRequest, pendingIntent) }
            .addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    try {
                        // Only resolvable failures prompt the user; any other failure leaves
                        // updates unstarted.
                        exception.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                }
            }
    }

    /**
     * requestUpdates checks the permission before any path reaches here.
     */
    @SuppressLint("MissingPermission")
    private fun startUpdates(locationRequest: LocationRequest, pendingIntent: PendingIntent) {
        fusedLocationClient.requestLocationUpdates(locationRequest, pendingIntent)
    }

    private fun getPendingIntent(requestCode: Int): PendingIntent {
        val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
        // The location service adds the result to the intent, so it must stay mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same request code.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    companion object {
        private const val REQUEST_CODE_LOCATION_UPDATES = 0
        private const val REQUEST_CODE_CURRENT_LOCATION = 1
        /**
         * Activities that call with a prompt must handle this code in onActivityResult.
         */
        private const val REQUEST_CHECK_SETTINGS = 1212
        private const val CURRENT_LOCATION_INTERVAL = 10 * 1000L
    }
}
