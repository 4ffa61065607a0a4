/*
 * Starts and stops location updates from an Activity, building a new LocationUpdateUtils on each
 * call; both start paths reset the receiver's prevent-duplicate flag to false before requesting.
 */
package com.cylara.news.extensions

import android.app.Activity
import com.cylara.news.locationservice.LocationUpdateUtils
import com.cylara.news.locationservice.LocationUpdatesBroadcastReceiver

fun Activity.startLocationService(showUserPrompt: Boolean) {
    LocationUpdatesBroadcastReceiver.setPreventDuplicate(false)
    LocationUpdateUtils(this).requestLocationUpdates(this, showUserPrompt)
}

fun Activity.startCurrentLocationService(showUserPrompt: Boolean) {
    LocationUpdatesBroadcastReceiver.setPreventDuplicate(false)
    LocationUpdateUtils(this).requestCurrentLocationUpdates(this, showUserPrompt)
}

fun Activity.stopCurrentLocationService() {
    // Stopping leaves the prevent-duplicate flag unchanged.
    LocationUpdateUtils(this).removeCurrentLocationUpdates()
}
