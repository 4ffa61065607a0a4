package com.cylara.news.locationservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.LocationResult
import com.cylara.news.ongoingnotification.LocationUpdateForegroundService

/**
 * Target of the fused location PendingIntents: hands each new fix to
 * LocationUpdateForegroundService, which looks up its weather and stores it as the current
 * location, and tells the weather screen that a location update arrived.
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The PendingIntent can deliver other actions; only location results are processed here.
        if (intent.action != ACTION_PROCESS_UPDATES) return
        // extractResult gives null when the intent holds no location result, and nothing is done
        // then.
        val result = LocationResult.extractResult(intent) ?: return
        val location = result.lastLocation ?: return
        // isDuplicate also records this fix as the last handled one, so it must run only for fixes
        // that get handled.
        if (isDuplicate(location)) return

        val serviceIntent = Intent(context, LocationUpdateForegroundService::class.java)
        // The service gets this intent's extras, so it sees the same location result read above.
        intent.extras?.let { serviceIntent.putExtras(it) }
        // A service started this way must call startForeground soon after it starts.
        ContextCompat.startForegroundService(context, serviceIntent)

        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("com.cylara.news.LocationUpdateUtils_RECEIVER_NAME"))
    }

    companion object {
        const val ACTION_PROCESS_UPDATES = "com.cylara.news.locationservice.LocationUpdatesBroadcastReceiver.PROCESS_UPDATES"

        /**
         * When set, a fix at the same place as the last handled one is dropped. Each new request
         * clears it, so its first fix is always handled.
         */
        @Volatile
        private var preventDuplicate = false
        private var lastLatitude = 0.0
        private var lastLongitude = 0.0

        @JvmStatic
        fun setPreventDuplicate(preventDuplicate: Boolean) {
            this.preventDuplicate = preventDuplicate
        }

        /**
         * Synchronized so comparing and storing the last position happen as one step when fixes
         * arrive together.
         */
        @Synchronized
        private fun isDuplicate(location: Location): Boolean {
            // Coordinates are compared exactly, so any small move counts as a new fix.
            if (preventDuplicate && location.latitude == lastLatitude && location.longitude == lastLongitude) {
                return true
            }
            lastLatitude = location.latitude
            lastLongitude = location.longitude
            // From here on, a fix at the same coordinates is dropped until
            // setPreventDuplicate(false).
            preventDuplicate = true
            return false
        }
    }
}
