/*
 * Exposes user settings as properties backed by a private SharedPreferences file whose name comes
 * from a string resource. Every getter reads at call time, so callers always see the latest stored
 * value. Several defaults come from the manifest held by ManifestUtils, so a value the user has
 * stored wins and the manifest decides otherwise. Refresh intervals are kept in minutes, clamped
 * to minimums, and combined into one millisecond value for location updates.
 */
package com.cylara.news.settings

import android.content.Context
import android.content.SharedPreferences
import com.cylara.news.R
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.utils.ManifestUtils

/**
 * Predefined common settings used in app with default setting.
 *
 * It always return the latest Values of the setting keys
 */

class AppSettings(
    context: Context
) {

    /**
     * The two public keys let other code, such as the preference LiveData classes, observe those
     * values by key.
     */
    companion object {
        private const val PREF_TEXT_ZOOM_LEVEL = "Font size"
        private const val PREF_ALERT_SOUND = "alert_sound_value"
        private const val PREF_ON_GOING_NOTIFICATION = "isOngoing_On_Off"
        private const val PREF_ON_GOING_NOTIFICATION_UPDATE_INTERVAL = "BACKGROUND_UPDATE_INTERVAL" // minutes
        private const val PREF_VIDEO_AUTO_PLAY = "auto_play"
        private const val PREF_TVE_CALL_SIGN = "call_sign"

        const val PREF_IS_TVE_AUTHENTICATED = "PREF_IS_TVE_AUTHENTICATED"
        const val PREF_TEMPERATURE_UNIT = "temperature_value"

        private const val DEFAULT_LOCATION_REFRESH_INTERVAL = 60
        private const val FASTEST_LOCATION_REFRESH_INTERVAL = 30
    }

    /**
     * Setters use apply(), which updates the in-memory values at once and writes to disk
     * asynchronously.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        context.getString(R.string.database_name), Context.MODE_PRIVATE
    )

    /**
     * Fetched fresh on each access; when null, every manifest-based default falls back to its
     * constant.
     */
    private val manifest: Manifest?
        get() = ManifestUtils.getInstance().getManifest()

    var isNotificationAlertSoundEnabled: Boolean
        get() = prefs.getBoolean(PREF_ALERT_SOUND, true)
        set(enable) = prefs.edit().putBoolean(PREF_ALERT_SOUND, enable).apply()

    var isOnGoingNotificationEnabled: Boolean
        get() {
            val ongoingNotifProperty = manifest?.weather?.androidOngoingNotif
            // Only "on", in any letter case, enables the default; a missing or different value
            // gives false.
            val ongoingNotifEnable = ongoingNotifProperty?.equals("on", true) ?: false
            return prefs.getBoolean(PREF_ON_GOING_NOTIFICATION, ongoingNotifEnable)
        }
        set(enable) = prefs.edit().putBoolean(PREF_ON_GOING_NOTIFICATION, enable).apply()

    var onGoingNotificationRefreshInterval: Int
        get() {
            val interval: Int =
                manifest?.weather?.androidOngoingNotifTime
                    ?: DEFAULT_LOCATION_REFRESH_INTERVAL
            // The stored or default value is raised to at least 30: a stored 10 reads as 30, and a
            // manifest value of 45 with nothing stored reads as 45.
            return prefs.getInt(PREF_ON_GOING_NOTIFICATION_UPDATE_INTERVAL, interval).run {
                if (this < FASTEST_LOCATION_REFRESH_INTERVAL) {
                    FASTEST_LOCATION_REFRESH_INTERVAL
                } else this
            }
        }
        set(interval) {
            // The same floor is applied on write, so a stored value is never below 30.
            val i = if (interval < FASTEST_LOCATION_REFRESH_INTERVAL) {
                FASTEST_LOCATION_REFRESH_INTERVAL
            } else interval
            prefs.edit().putInt(PREF_ON_GOING_NOTIFICATION_UPDATE_INTERVAL, i).apply()
        }

    /**
     * With the ongoing notification on and 45 minutes set, this gives 45*60*1000 = 2,700,000 ms.
     * With it off and a manifest interval of 20, the interval is raised to 60, giving 3,600,000
     * ms.
     */
    val locationRefreshInterval: Long
        get() = (if (isOnGoingNotificationEnabled) {
            onGoingNotificationRefreshInterval
        } else {
            val interval = manifest?.weather?.locationUpdateInterval
                ?: DEFAULT_LOCATION_REFRESH_INTERVAL
            if (interval < DEFAULT_LOCATION_REFRESH_INTERVAL) {
                DEFAULT_LOCATION_REFRESH_INTERVAL
            } else {
                interval
            }
        }) * 60 * 1000L // Minutes to milliseconds

    var isFahrenheitEnabled: Boolean
        get() = prefs.getBoolean(PREF_TEMPERATURE_UNIT, true)
        set(enable) = prefs.edit().putBoolean(PREF_TEMPERATURE_UNIT, enable).apply()

    var isVideoAutoPlayEnabled: Boolean
        get() {
            val autoPlayProperty = manifest?.videoAutoPlay
            // toBoolean() is true only for "true" in any letter case.
            val autoPlayEnable = autoPlayProperty?.toBoolean() ?: false
            return prefs.getBoolean(PREF_VIDEO_AUTO_PLAY, autoPlayEnable)
        }
        set(enable) {
            prefs.edit().putBoolean(PREF_VIDEO_AUTO_PLAY, enable).apply()
        }

    var tveCallSign: String?
        get() {
            val callSign: String? = manifest?.omniture?.stationCallSign
            // A stored call sign wins; otherwise the manifest's value is returned, which may be
            // null.
            return prefs.getString(PREF_TVE_CALL_SIGN, callSign)
        }
        set(callSign) {
            prefs.edit().putString(PREF_TVE_CALL_SIGN, callSign).apply()
        }

    var textZoomLevel: Int
        get() {
            // 100 is the default when nothing is stored.
            return prefs.getInt(PREF_TEXT_ZOOM_LEVEL, 100)
        }
        set(zoomLevel) {
            prefs.edit().putInt(PREF_TEXT_ZOOM_LEVEL, zoomLevel).apply()
        }

    var isTveAuthenticated: Boolean
        get() = prefs.getBoolean(PREF_IS_TVE_AUTHENTICATED, false)
        set(authenticated) {
            prefs.edit().putBoolean(PREF_IS_TVE_AUTHENTICATED, authenticated).apply()
        }
}
