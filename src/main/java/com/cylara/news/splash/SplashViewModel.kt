package com.cylara.news.splash

import androidx.lifecycle.ViewModel
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.model.manifest.UpdateScreen
import java.util.concurrent.TimeUnit

/**
 * State of the splash screen's startup steps, kept across rotation.
 */
class SplashViewModel : ViewModel() {

    /** No visit has been counted yet: onboarding runs instead of the normal start. */
    var isFirstLaunch = false

    /** The update prompt is on screen (it is shown again after a tablet rotation). */
    var showAppUpdateScreen = false

    /**
     * Set by the caller; only reported in createLocationSnapshot.
     */
    var locationPermissionStatus = false
    var notificationsStatus = false

    private var retryProviderInstall = false

    /**
     * The update prompt shows when the manifest enables it and the store has a newer version.
     */
    fun showUpdateScreen(updateScreen: UpdateScreen?, isNewVersionAvailable: Boolean): Boolean {
        // Without an enabled update screen in the manifest there is no prompt, whatever the store
        // version.
        return updateScreen != null && updateScreen.enabled && isNewVersionAvailable
    }

    fun shouldRetryProviderInstall(): Boolean = retryProviderInstall

    fun setRetryProviderInstall(retry: Boolean) {
        retryProviderInstall = retry
    }

    /**
     * Users who refused location access are asked again only once the re-ask interval has passed
     * since the last request.
     *
     * @param previousDelay when location access was last requested (epoch millis), 0 if never
     */
    fun isTimeToRequestLocationPermission(manifest: Manifest?, previousDelay: Long): Boolean {
        // Zero or a negative time means never asked, so the request goes ahead at once.
        if (previousDelay <= 0L) {
            return true
        }
        // With the 30-day interval (2,592,000,000 ms), a request 31 days ago asks again and one 29
        // days ago does not.
        return System.currentTimeMillis() - previousDelay >= LOCATION_PERMISSION_REQUEST_INTERVAL
    }

    /**
     * The saved-locations report sent once per manifest snapshot counter: how many locations of
     * each kind are saved, how many have alerts on, and whether location access and notifications
     * are allowed.
     *
     * @return the action text and its category
     */
    fun createLocationSnapshot(locationList: List<TwcLocation>): Pair<String, String> {
        // Current-location and market entries are not counted as saved; home and work entries are.
        val saved = locationList.count {
            it.locationType != TwcLocationType.CURRENT_LOCATION.value && it.locationType != TwcLocationType.MARKET.value
        }
        val hasHome = locationList.any { it.locationType == TwcLocationType.HOME.value }
        val hasWork = locationList.any { it.locationType == TwcLocationType.WORK.value }
        // Counts every entry with alerts on, current location and market included.
        val alertsOn = locationList.count { it.isAlertOn }
        // For example "saved locations:2|home:on|work:off|alerts:1|location
        // permission:on|notifications:off".
        val action = "saved locations:$saved" +
                "|home:${onOff(hasHome)}" +
                "|work:${onOff(hasWork)}" +
                "|alerts:$alertsOn" +
                "|location permission:${onOff(locationPermissionStatus)}" +
                "|notifications:${onOff(notificationsStatus)}"
        return Pair(action, "location snapshot")
    }

    private fun onOff(value: Boolean) = if (value) "on" else "off"

    companion object {
        private val LOCATION_PERMISSION_REQUEST_INTERVAL = TimeUnit.DAYS.toMillis(30)
    }
}
