/*
 * Weather-alert preferences and the push-setting payloads AlertUtils builds are tested both
 * through the settings screens and by calling AlertUtils directly. setUp clears three singletons
 * so each is rebuilt for this test's application. It then stores the stub manifest with its {base}
 * placeholder pointed at the running server. The manifest getter reads that stored copy back on
 * every access. The screen test inspects the registration body the server recorded, while the
 * others inspect PushSetting JSON.
 */
package com.cylara.news.locations

import com.cylara.news.activity.TwcAlertsActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.host.AppDriver
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.server.ContentServer
import com.cylara.news.settings.SettingsActivity
import com.cylara.news.twcalerts.TwcAlertsManager
import com.cylara.news.twcalerts.models.PushSetting
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Weather-alert settings (TwcAlertsActivity) and the registration AlertUtils sends to the alert server. */
@RunWith(RobolectricTestRunner::class)
class WeatherAlertsTest {
    private lateinit var driver: AppDriver
    private lateinit var prefs: SharedPreferences
    /**
     * A getter rather than a stored value, so it always returns what ManifestUtils holds at the
     * time of the call.
     */
    private val manifest get() = ManifestUtils.getInstance().manifest

    private fun <T> onDb(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { block() }).get()

    /**
     * Every place gets the same state and coordinates; only the name and the location type differ
     * between calls.
     */
    private fun place(name: String, type: TwcLocationType = TwcLocationType.TWC_LOCATION) = TwcLocation(true, type).apply {
        addedWhen = System.currentTimeMillis()
        city = City().apply { this.name = name; stateAbbr = "IL"; countryName = "United States"; latitude = "42.05"; longitude = "-87.69" }
    }

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // Singletons that keep an earlier test's application.
        SharedPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NbcRoomDatabase::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
        SharedPreferences.init(driver.app)
        TwcAlertsManager::class.java.getDeclaredField("twcAlertsManager").apply { isAccessible = true }.set(null, null)
        prefs = SharedPreferences.getInstance()
        // The path is relative to the test's working directory. The placeholder is replaced so the
        // manifest's URLs point at this run's server.
        ManifestUtils.getInstance().storeManifest(Gson().fromJson(
            File("stubs/server/data/manifest.json").readText().replace("{base}", ContentServer.base), Manifest::class.java))
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    @Test
    fun turningAnAlertTypeOnAndLeavingRegistersItForTheSavedLocations() {
        // As after the first registration: the precipitation type already matches the manifest's.
        prefs.put(AlertUtils.PREF_ENABLE_TYPE_5_OVER_TYPE_8_ALERTS, false)
        // Both inserts run in one background call before the launch, so the alert screen sees
        // three stored locations.
        onDb {
            NbcRoomDatabase.getInstance().locationDao().insert(LocationUtils.getInstance().createDefaultLocations())
            NbcRoomDatabase.getInstance().locationDao().insert(place("Evanston"))
        }
        driver.launch(SettingsActivity.getIntent(driver.app))
        driver.tap("#settings_weather_alerts")
        assertTrue(driver.current is TwcAlertsActivity)
        driver.tap("#twc_nws_alert_switch")
        // Leaving the alert screen is what sends the registration checked below.
        driver.back()

        // last is used because more than one registration can be posted; the latest carries the
        // final settings.
        val register = ContentServer.posts.last { it.path == "/weather-alerts/register" }
        val body = JSONObject(String(register.body))
        assertEquals("cylara-android", body.getString("siteCode"))
        // The test expects the NWS setting first in pushSettings.
        val nws = body.getJSONArray("pushSettings").getJSONObject(0)
        assertEquals(PushSetting.NWS, nws.getInt("type"))
        val locs = nws.getJSONArray("locs")
        // The alias is the city name and state joined as "Evanston, IL".
        assertTrue(locs.toString(), (0 until locs.length()).any { locs.getJSONObject(it).getString("alias") == "Evanston, IL" })
    }

    @Test
    fun alertSettingDefaultsAndSwitches() {
        val alerts = AlertUtils(driver.app)
        // Unset: NWS and precipitation count as on.
        assertTrue(alerts.hasCurrentLocationTwcAlerts())
        assertTrue(alerts.hasLocationTwcAlerts())
        prefs.put(AlertUtils.ALERT_NWS, false)
        prefs.put(AlertUtils.ALERT_PRECIPITATION, false)
        prefs.put(AlertUtils.ALERT_LIGHTNING, true)
        // With NWS and precipitation off and lightning on, the current-location check stays true
        // but the saved-location check turns false.
        assertTrue(alerts.hasCurrentLocationTwcAlerts())
        assertFalse(alerts.hasLocationTwcAlerts())
        // enableTwcAlerts turns the saved-location alerts back on and clears lightning.
        alerts.enableTwcAlerts()
        assertTrue(alerts.hasLocationTwcAlerts())
        assertFalse(prefs.getBoolean(AlertUtils.ALERT_LIGHTNING))
    }

    @Test
    fun precipitationAndLightningGoToTheCurrentLocationOnly() {
        val alerts = AlertUtils(driver.app)
        prefs.put(AlertUtils.ALERT_LIGHTNING, true)
        // A current location with no city is left out by the conversion below.
        val unknownCurrent = TwcLocation(true, TwcLocationType.CURRENT_LOCATION)
        val saved = alerts.convertLocationsToAlertLocations(arrayListOf(unknownCurrent, place("Evanston"), place("Naperville")))
        // A current location with no position is left out; others are numbered from 3.
        assertEquals(listOf("3", "4"), saved.map { it.id })
        // Without a usable current location, neither precipitation nor lightning yields a setting.
        assertNull(alerts.getPrecipitationAlertSetting(saved, manifest))
        assertNull(alerts.getLighteningAlertSetting(saved, manifest))

        val current = place("Chicago", TwcLocationType.CURRENT_LOCATION)
        val withCurrent = alerts.convertLocationsToAlertLocations(arrayListOf(current, place("Evanston")))
        val precip = alerts.getPrecipitationAlertSetting(withCurrent, manifest)!!.toJson()
        // The manifest picks the time-based type 8 over the distance-based 5.
        assertEquals(PushSetting.PRECIPITATION_TIME, precip.getInt("type"))
        assertEquals(60, precip.getInt("freq"))
        // Only the current location is listed; Evanston is dropped from the precipitation setting.
        assertEquals(1, precip.getJSONArray("locs").length())
        assertEquals("Current location", precip.getJSONArray("locs").getJSONObject(0).getString("alias"))
        val lightning = alerts.getLighteningAlertSetting(withCurrent, manifest)!!.toJson()
        assertEquals(10, lightning.getInt("maxRange"))
    }

    @Test
    fun pushSettingKeepsOnlyItsTypesFields() {
        // For the NWS type, the builder keeps subTyp but drops maxRange from the JSON.
        val nws = PushSetting.Builder().setType(PushSetting.NWS).setSubType(7).setMaxRange(25).build().toJson()
        assertEquals(7, nws.getInt("subTyp"))
        assertFalse(nws.has("maxRange"))
        // An unregister setting carries no locations at all.
        assertFalse(nws.has("locs"))
        // For the distance-based type, only maxRange, minDbz and type reach the JSON; the
        // frequency set here is dropped.
        val distance = PushSetting.Builder().setType(PushSetting.PRECIPITATION_DISTANCE).setMinDbz(20).setMaxRange(25).setFrequency(60).build().toJson()
        assertEquals(listOf("maxRange", "minDbz", "type"), distance.keys().asSequence().sorted().toList())
        // The one-time unregister list holds types 3, 5, 7 and 8, in that order.
        assertEquals(listOf(3, 5, 7, 8), AlertUtils(driver.app).prepareOneTimeUnregisterSettings().map { it.type })
    }
}
