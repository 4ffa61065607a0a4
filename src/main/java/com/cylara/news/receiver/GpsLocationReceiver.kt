/*
 * Responds to location-provider changes, but only after a manifest is stored and only when the
 * on/off state of location services differs from the last state it saw. If permission is missing
 * or services are off, it stops the location service and removes the stored location, then starts
 * the ongoing notification again once the removal completes. In every changed case, it also starts
 * the ongoing notification directly.
 */
package com.cylara.news.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.extensions.stopLocationService
import com.cylara.news.other.LocationHelper
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils

class GpsLocationReceiver : BroadcastReceiver() {

    companion object {
        private const val INTENT_ACTION = "android.location.PROVIDERS_CHANGED"
        /**
         * This starts as null, so the first qualifying broadcast always counts as a change, since
         * null never equals a Boolean.
         */
        private var isLocationServiceEnabled: Boolean? = null
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return

        if (intent.action?.equals(INTENT_ACTION, true) == true) {
            if (ManifestUtils.getInstance().manifest != null && isLocationServiceEnabled != LocationHelper.isLocationServicesEnabled(context)) {
                isLocationServiceEnabled = LocationHelper.isLocationServicesEnabled(context)
                val shouldEnableLocationService =
                    LocationHelper.hasLocationPermission(context) && isLocationServiceEnabled!!
                // For example, if permission is granted but services were just turned off, the
                // value is false and this branch runs.
                if (!shouldEnableLocationService) {
                    stopLocationService(context)
                    LocationUtils.getInstance()
                        .removeCurrentStoredLocation(object : LocationDao.OnInsert {
                            override fun onInserted() {
                                startOngoingNotification(context)
                            }
                        })
                }
                // On the stop path this also runs, so the notification is started here and again
                // in onInserted.
                startOngoingNotification(context)
            }
        }
    }
}
