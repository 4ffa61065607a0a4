/*
 * Turns the user's weather-alert toggles and saved locations into register and unregister requests
 * for TwcAlertsManager. registerTwcAlerts reads the sorted locations from Room once, picks which
 * ones have alerts on, and hands them to registerTwcAlertsInternal. That method derives per-type
 * states, then calls unregisterAlerts and registerAlerts with PushSetting lists built by the
 * prepare and get helpers. Toggles live in a shared preferences store under the ALERT_* keys.
 * Alert details such as ranges, bitmasks and the precipitation variant come from the manifest held
 * by ManifestUtils.
 */
package com.cylara.news.utils

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.twcalerts.RequestType
import com.cylara.news.twcalerts.TwcAlertsManager
import com.cylara.news.twcalerts.models.PushSetting
import com.cylara.news.twcalerts.models.TwcAlertLocation

class AlertUtils(private val context: Context) {

    companion object {
        const val PREF_ENABLE_TYPE_5_OVER_TYPE_8_ALERTS = "Enable_Type_5_Alerts_Over_Type_8_Alerts"
        /**
         * Each key is the fully qualified class name with a suffix appended and no separator,
         * which keeps these toggles apart from other entries in the same store.
         */
        val ALERT_MARKET: String = AlertUtils::class.java.name + "ALERT_MARKET"
        val ALERT_PRECIPITATION: String = AlertUtils::class.java.name + "ALERT_PRECIPITATION"
        val ALERT_LIGHTNING: String = AlertUtils::class.java.name + "ALERT_LIGHTNING"
        val ALERT_NWS: String = AlertUtils::class.java.name + "ALERT_NWS"
    }

    /**
     * Shared store for every toggle read and written here. Each read below supplies its own
     * default, so an unset key behaves as NWS on, lightning off and precipitation on.
     */
    private val preferences: SharedPreferences = SharedPreferences.getInstance()

    /**
     * Writes the same three values that the reads use as defaults, so calling this changes nothing
     * for a user who never set the toggles.
     */
    fun enableTwcAlerts() {
        preferences.put(ALERT_NWS, true)
        preferences.put(ALERT_LIGHTNING, false)
        preferences.put(ALERT_PRECIPITATION, true)
    }

    /**
     * True when any one of the three types is on. With no keys stored it returns true, because the
     * NWS and precipitation defaults are true.
     */
    fun hasCurrentLocationTwcAlerts(): Boolean {
        return preferences.getBoolean(ALERT_NWS, true)
                || preferences.getBoolean(ALERT_LIGHTNING, false)
                || preferences.getBoolean(ALERT_PRECIPITATION, true)
    }

    /**
     * Only NWS counts here, since it is the one type that is registered for every selected
     * location and not just the current one.
     */
    fun hasLocationTwcAlerts(): Boolean {
        return preferences.getBoolean(ALERT_NWS, true)
    }

    fun registerTwcAlerts() {
        // Query Room DB for all TwcLocations
        val twcLocationsLiveData =
            NbcRoomDatabase.getInstance().locationDao().allSortedLocationLiveData
        // observeForever takes no lifecycle owner, so the observer must remove itself. It does so
        // on the first onChanged call, which makes this a single read: later database changes do
        // not trigger registration again.
        twcLocationsLiveData.observeForever(object : Observer<List<TwcLocation>> {
            override fun onChanged(locations: List<TwcLocation>?) {
                twcLocationsLiveData.removeObserver(this)
                val locationsToRegister = ArrayList<TwcLocation>()
                // Sorting uses the natural order of TwcLocation. That order carries into
                // locationsToRegister and later decides which custom location gets which numeric
                // ID in convertLocationsToAlertLocations.
                val twcLocations = locations?.sortedBy {
                    it
                }

                // Stored locations are used only when there are at least two. A null list, an
                // empty one or a single stored location all fall back to the generated defaults.
                val locationUtils = LocationUtils.getInstance()

                // Prepare TwcLocation data to be registered with TWC Alerts SDK
                if (twcLocations != null && twcLocations.size >= 2) {
                    for (location in twcLocations) {
                        // Missing country names are filled in on the location objects themselves
                        // before filtering, so even locations with alerts off receive a country
                        // name.
                        if (location.countryName.isNullOrEmpty()) {
                            location.countryName = locationUtils
                                .getNonNullCountryName(location.latitude.toDouble(), location.longitude.toDouble())
                        }
                        if (location.isAlertOn) {
                            locationsToRegister.add(location)
                        }
                    }
                } else {
                    // The defaults list may be null, in which case nothing is added and an empty
                    // list goes on to registration. A current-location default also needs
                    // isAlertsAllowed, while a market default needs only isAlertOn.
                    val defaultLocations = locationUtils.createDefaultTwcLocations()
                    defaultLocations?.forEach {
                        if (it.locationType == TwcLocationType.MARKET.value
                            && it.isAlertOn
                        ) {
                            locationsToRegister.add(it)
                        }
                        if (it.locationType == TwcLocationType.CURRENT_LOCATION.value
                            && it.isAlertOn
                            && it.isAlertsAllowed
                        ) {
                            locationsToRegister.add(it)
                        }
                    }
                }

                // Runs inside the observer callback, so registration happens only after LiveData
                // first delivers a value.
                registerTwcAlertsInternal(locationsToRegister)
            }
        })
    }

    private fun registerTwcAlertsInternal(locationsToRegister: ArrayList<TwcLocation>) {
        // Derives one state per alert type, then either re-registers, wipes every type, or
        // unregisters everything if a previous registration exists.
        val instance = TwcAlertsManager.getInstance(context)
        val currentLocation =
            locationsToRegister.firstOrNull { x: TwcLocation -> x.locationType == TwcLocationType.CURRENT_LOCATION.value }

        // IMPORTANT NOTE:
        // DO NOT enable and register (or don't disable and unregister) alert types for current
        // location if it doesn't exist.
        val precipitationState = (currentLocation != null
                && preferences.getBoolean(ALERT_PRECIPITATION, true))
        val lightningState = (currentLocation != null
                && preferences.getBoolean(ALERT_LIGHTNING, false))
        // NWS needs only some location. For example, a market-only list with default toggles gives
        // nwsState true, while precipitation and lightning stay false because there is no current
        // location.
        val nwsState = locationsToRegister.isNotEmpty()
                && preferences.getBoolean(ALERT_NWS, true)
        // This key is a plain string, not one of the class-prefixed ALERT_* keys. It is only read
        // here. It gates the final unregister so that nothing is sent when no registration ever
        // succeeded.
        val twcSdkRegistered =
            preferences.getBoolean("HasSuccessfulRegistration", false)

        // If the OS has notifications off, the code falls through to the unregister branch even
        // when toggles and locations would qualify.
        val notificationsEnabled =
            NotificationManagerCompat.from(context).areNotificationsEnabled()

        // 1. Check whether registration happens with preferences or not.
        if (notificationsEnabled && locationsToRegister.isNotEmpty() && (precipitationState || lightningState || nwsState)) {
            // Register
            // 2. Check for preference PREF_ENABLE_TYPE_5_OVER_TYPE_8_ALERTS is enabled
            val enableType5Over8Alerts =
                preferences.getBoolean(PREF_ENABLE_TYPE_5_OVER_TYPE_8_ALERTS, true)

            // The precipitation variant is chosen by the manifest when settings are built, but by
            // the local preference when settings are unregistered.
            val bucketType5Over8Alerts = ManifestUtils.getInstance().manifest.weather.twcEnableType5OverType8Alerts

            // Example: the preference is unset (so it reads true) and the manifest says false. The
            // values differ, so all four types are removed with PRECIP_TYPE_CHANGE, and nothing is
            // registered during this call.
            if (enableType5Over8Alerts != bucketType5Over8Alerts) {
                // Remove all alerts
                instance.unregisterAlerts(
                    prepareOneTimeUnregisterSettings(),
                    RequestType.PRECIP_TYPE_CHANGE
                )
            } else {
                // Otherwise, just unregister and register.
                instance.unregisterAlerts(
                    prepareUnregisterSettings(
                        precipitationState, lightningState, nwsState
                    ),
                    RequestType.DEFAULT
                )
                // Unregistering the disabled types comes first, so a type switched off since the
                // last run is removed before the remaining types are registered.
                instance.registerAlerts(prepareRegisterSettings(locationsToRegister))
            }
        } else if (twcSdkRegistered) {
            // Unregister
            instance.unregisterAlerts(
                prepareUnregisterSettings(
                    precipitationState = false,
                    lightningState = false,
                    nwsState = false
                ),
                RequestType.DEFAULT
            )
        }
    }

    /**
     * Results are added in the order lightning, precipitation, NWS. A type whose getter returns
     * null is left out, so the list may hold zero to three settings.
     */
    private fun prepareRegisterSettings(locationsToRegister: ArrayList<TwcLocation>): ArrayList<PushSetting> {
        val pushSettings = ArrayList<PushSetting>()
        val twcAlertLocations = convertLocationsToAlertLocations(locationsToRegister)

        val manifest = ManifestUtils.getInstance().manifest

        // Prepare Lightning AlertSetting
        val lightningAlertSetting =
            getLighteningAlertSetting(twcAlertLocations, manifest)
        if (lightningAlertSetting != null) {
            pushSettings.add(lightningAlertSetting)
        }

        // Prepare Precipitation AlertSetting
        val precipAlertSetting =
            getPrecipitationAlertSetting(twcAlertLocations, manifest)
        if (precipAlertSetting != null) {
            pushSettings.add(precipAlertSetting)
        }

        // Prepare NWS AlertSetting
        val nwsAlertSetting = getNWSAlertSetting(twcAlertLocations, manifest)
        if (nwsAlertSetting != null) {
            pushSettings.add(nwsAlertSetting)
        }
        return pushSettings
    }

    /**
     * Covers both precipitation variants, PRECIPITATION_DISTANCE and PRECIPITATION_TIME, so
     * whichever one was registered before is cleared no matter which variant the manifest now
     * selects.
     */
    fun prepareOneTimeUnregisterSettings(): ArrayList<PushSetting> {
        val pushSettings = ArrayList<PushSetting>()
        pushSettings.add(getUnregisterSetting(PushSetting.LIGHTNING))
        pushSettings.add(getUnregisterSetting(PushSetting.PRECIPITATION_DISTANCE))
        pushSettings.add(getUnregisterSetting(PushSetting.NWS))
        pushSettings.add(getUnregisterSetting(PushSetting.PRECIPITATION_TIME))
        return pushSettings
    }

    /**
     * Adds one unregister entry per type whose state is false. With all three false, the result
     * has three entries: lightning, one precipitation variant and NWS.
     */
    private fun prepareUnregisterSettings(
        precipitationState: Boolean,
        lightningState: Boolean,
        nwsState: Boolean
    ): ArrayList<PushSetting> {
        val pushSettings = ArrayList<PushSetting>()

        // Add unregister request for type 3 alerts
        if (!lightningState) {
            pushSettings.add(getUnregisterSetting(PushSetting.LIGHTNING))
        }

        // Add unregister request for type 5 or 8 precipitation alerts.
        // Add type 5 unregistration if type 5 is enabled. Else, add type 8.
        val alertType =
            if (preferences.getBoolean(
                    PREF_ENABLE_TYPE_5_OVER_TYPE_8_ALERTS,
                    true
                )
            ) PushSetting.PRECIPITATION_DISTANCE else PushSetting.PRECIPITATION_TIME
        if (!precipitationState) {
            pushSettings.add(getUnregisterSetting(alertType))
        }

        // Add unregister request for type 7 alerts
        if (!nwsState) {
            pushSettings.add(getUnregisterSetting(PushSetting.NWS))
        }

        return pushSettings
    }

    /**
     * The request carries only the type, with no locations or ranges.
     */
    fun getUnregisterSetting(type: Int): PushSetting {
        return PushSetting.Builder()
            .setType(type)
            .build()
    }

    /**
     * Sends every converted location, unlike the precipitation and lightning settings, which send
     * only the current location.
     */
    fun getNWSAlertSetting(
        locationsToRegister: ArrayList<TwcAlertLocation>,
        manifest: Manifest
    ): PushSetting? {
        // The default here is true, matching hasLocationTwcAlerts and registerTwcAlertsInternal,
        // so an unset NWS key still adds the NWS setting.
        if (preferences.getBoolean(ALERT_NWS, true)) {
            return PushSetting.Builder()
                .setType(PushSetting.NWS).setLocations(locationsToRegister) // specify the locations
                .setSubType(manifest.weather.twcType7Bitmask) // bitmask from the manifest
                .build()
        }
        return null
    }

    fun getPrecipitationAlertSetting(
        locationsToRegister: ArrayList<TwcAlertLocation>,
        manifest: Manifest
    ): PushSetting? {
        if (preferences.getBoolean(ALERT_PRECIPITATION, true)) { // Specify the locations to receive precipitation alerts.
            // If location doesn't exist, don't add precipitation settings.
            for (twcAlertLocation in locationsToRegister) {
                // This matches because convertLocationsToAlertLocations sets a current location's
                // ID to its location type as a string. If the current location was skipped as
                // invalid, there is no match and the method returns null.
                if (twcAlertLocation.id == TwcLocationType.CURRENT_LOCATION.value.toString()) {
                    val locations = ArrayList<TwcAlertLocation>()
                    locations.add(twcAlertLocation)

                    // If bucket enables (true) = 5, and disables (false) = 8.
                    return if (manifest.weather.twcEnableType5OverType8Alerts) {
                        PushSetting.Builder()
                            .setType(PushSetting.PRECIPITATION_DISTANCE) // alert type
                            .setLocations(locations) // specify the locations
                            .setMaxRange(manifest.weather.twcType5MaxRange)
                            .setMinDbz(manifest.weather.twcType5MinDbz)
                            .build()
                    } else {
                        PushSetting.Builder()
                            .setType(PushSetting.PRECIPITATION_TIME) // alert type
                            .setLocations(locations) // specify the locations
                            .setFrequency(manifest.weather.twcType8Frequency)
                            .setMaxStartTime(manifest.weather.twcType8MaxStartTime)
                            .build()
                    }
                }
            }
        }
        return null
    }

    fun getLighteningAlertSetting(
        locationsToRegister: ArrayList<TwcAlertLocation>,
        manifest: Manifest
    ): PushSetting? {
        // Lightning is off by default, unlike the other two types. It uses the same
        // current-location lookup as precipitation and returns null if that lookup fails.
        if (preferences.getBoolean(ALERT_LIGHTNING, false)) { // Specify the locations to receive lightning alerts. If location doesn't exist, don't add lightning settings.
            for (twcAlertLocation in locationsToRegister) {
                if (twcAlertLocation.id == TwcLocationType.CURRENT_LOCATION.value.toString()) {
                    val locations = ArrayList<TwcAlertLocation>()
                    locations.add(twcAlertLocation)
                    return PushSetting.Builder()
                        .setType(PushSetting.LIGHTNING) // alert type
                        .setLocations(locations) // specify the locations
                        .setMaxRange(manifest.weather.twcType3MaxRange)
                        .build()
                }
            }
        }
        return null
    }

    /**
     * Output order follows input order, minus any skipped entries.
     */
    fun convertLocationsToAlertLocations(locationsToRegister: ArrayList<TwcLocation>): ArrayList<TwcAlertLocation> {
        // Prepare temp list to store locations to register as TWC Alert Locations
        val twcAlertLocations = ArrayList<TwcAlertLocation>()

        // Id for custom locations
        var customLocationId = 3

        // Prepare TwcLocation data to be registered with TWC Alerts SDK
        for (location in locationsToRegister) {
            // An invalid current location is dropped here, so registerTwcAlertsInternal can find a
            // current location and set precipitationState true, yet no precipitation or lightning
            // setting gets built.
            if (location.locationType == TwcLocationType.CURRENT_LOCATION.value && !location.isValidLocation) {
                continue
            }
            val nbcAlertLocation = TwcAlertLocation()
            if (location.locationType == TwcLocationType.CURRENT_LOCATION.value
                || location.locationType == TwcLocationType.MARKET.value
            ) {
                // Current location and market use their location type as ID
                nbcAlertLocation.id = location.locationType.toString()
            } else {
                // Custom locations get IDs from 3 upwards.
                nbcAlertLocation.id = customLocationId.toString()
                // Example: custom locations A and B, in that order, get IDs "3" and "4". Market
                // and current-location entries do not use up a number.
                customLocationId++
            }
            if (location.locationType == TwcLocationType.CURRENT_LOCATION.value) {
                // The alias for the current location is a fixed localized label instead of the
                // place name. All other locations use their own toString(context).
                nbcAlertLocation.alias =
                    context.applicationContext.getString(R.string.current_location)
            } else {
                nbcAlertLocation.alias = location.toString(context)
            }
            nbcAlertLocation.lat = location.latitude.toDouble()
            nbcAlertLocation.lng = location.longitude.toDouble()
            twcAlertLocations.add(nbcAlertLocation)
        }
        return twcAlertLocations
    }
}
