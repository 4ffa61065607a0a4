/*
 * Launches the app from its start and checks where SplashActivity leads: onboarding on a first
 * launch, home once a visit is recorded, an update prompt when the served manifest asks for one,
 * or an error dialog when the manifest cannot be fetched or no network is up. setUp starts the
 * content server, fixes the device location and resets the app to a new install. tearDown clears
 * the location and resets and restarts the server, so a test that stopped it still leaves a
 * running server. Expected titles and altered manifests are built from the served data files.
 */
package com.cylara.news.splash

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.cylara.news.startAsNewInstall
import com.google.gson.JsonParser
import com.cylara.news.R
import com.cylara.news.activity.SplashActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.forceupdate.AppUpdateFragment
import com.cylara.news.host.AppDriver
import com.cylara.news.host.DeviceLocation
import com.cylara.news.model.manifest.UpdateScreen
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.onboarding.OnBoardingActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.utils.VersionUtils
import com.cylara.news.viewmodel.AppUpdateViewModel
import com.urbanairship.UAirship
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The start: SplashActivity to onboarding (first launch) or home, the update prompt, the error dialog. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        // The fix that onboarding's weather step is expected to store as the current location,
        // checked as "41.88,-87.63".
        DeviceLocation.latLon = "41.88,-87.63"
        driver = AppDriver()
        startAsNewInstall(driver.app)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        DeviceLocation.latLon = null
        ContentServer.reset()
        ContentServer.start()
    }

    /** The first module's first article of the home section the News tab loads. */
    private fun firstHomeRow(): String =
        JsonParser.parseString(File(ContentServer.dataDir, "section/home.json").readText()).asJsonObject
            .getAsJsonArray("modules")[0].asJsonObject.getAsJsonArray("items")[0].asJsonObject["title"].asString

    private fun assertHomeWithTabsAndNews() {
        assertTrue(driver.current is HomeActivity)
        // Each bottom tab is found by its label, and the label is the failure message.
        for (tab in listOf("News", "Weather", "Live TV", "Alerts")) assertNotNull(tab, driver.find(tab))
        // The first home row's title, taken from the served section data, proves the News tab
        // loaded its content.
        assertNotNull(driver.screen(), driver.find(firstHomeRow()))
    }

    /**
     * Serves the data file's manifest with the update screen enabled and forcedUpdateSkippable
     * off. That way only [forced] decides whether the prompt can be skipped.
     */
    private fun serveManifestWithUpdate(forced: Boolean) {
        val manifest = JsonParser.parseString(File(ContentServer.dataDir, "manifest.json").readText()
            .replace("{base}", ContentServer.base)).asJsonObject
        manifest.getAsJsonObject("updateScreen").apply {
            addProperty("enabled", true)
            addProperty("forcedUpdate", forced)
            addProperty("forcedUpdateSkippable", false)
            // Expected to compare newer than the installed version, since both prompt tests expect
            // the prompt to appear.
            addProperty("androidLatestVersion", "7.0")
        }
        ContentServer.answer("manifest", 200, manifest.toString())
    }

    /**
     * Compares against the resolved string text, because the dialog is read from the rendered
     * screen.
     */
    private fun dialogShows(messageId: Int) = driver.screen().contains(driver.app.getString(messageId))

    @Test
    fun firstLaunchGoesThroughOnboardingToHome() {
        driver.launch()
        assertTrue(driver.current is OnBoardingActivity)

        // Picks the Breaking news topic, which is later expected among the push channel's tags as
        // "breaking_news".
        driver.tap("Breaking news")
        driver.tap("#onboardingButton") // topics
        driver.tap("#onboardingButton") // weather: location permission, device location
        driver.tap("#onboardingButton") // live TV

        assertHomeWithTabsAndNews()
        assertTrue(UAirship.shared().channel.tags.contains("breaking_news"))
        // Room rejects queries on the main thread by default. The three lookups therefore run on a
        // single-thread executor, and get() blocks until they return.
        val (selected, current, market) = Executors.newSingleThreadExecutor().submit(Callable {
            NbcRoomDatabase.getInstance().locationDao().run { Triple(findSelectedLocation(), findCurrentLocation(), findMarketLocation()) }
        }).get()
        assertEquals("Chicago", selected?.city?.name)
        // The market location onboarding stores keeps the name the splash found for it.
        assertEquals("Chicago", market?.locationName)
        // Location was asked for and allowed: the location service stored the device's fix.
        assertEquals("41.88,-87.63", current.latitude + "," + current.longitude)
    }

    @Test
    fun firstLaunchWithoutWeatherForTheDeviceLocationStillReachesHome() {
        // The weather lookup for the device location fails with 500. Onboarding must still finish,
        // taking the default location.
        ContentServer.answer("weather/current", 500)
        driver.launch()

        driver.tap("#onboardingButton") // topics
        driver.tap("#onboardingButton") // weather: the lookup fails, the default location is taken
        driver.tap("#onboardingButton") // live TV

        assertTrue(driver.current is HomeActivity)
    }

    @Test
    fun laterLaunchGoesStraightToHome() {
        // A stored visitor count of 1 marks a later launch, so onboarding is skipped.
        SharedPreferences.getInstance().put("visitorCount", 1)

        driver.launch()

        assertHomeWithTabsAndNews()
    }

    @Test
    fun forcedUpdatePromptHasNoSkip() {
        serveManifestWithUpdate(forced = true)

        driver.launch()

        assertTrue(driver.current is SplashActivity)
        // A forced update keeps the app on the splash with the update fragment attached. Only the
        // update-now button is offered.
        assertTrue((driver.current as SplashActivity).supportFragmentManager.fragments.any { it is AppUpdateFragment })
        assertNotNull(driver.find("#updateNowButton"))
        assertNull(driver.find("#remainMeLaterButton"))
    }

    @Test
    fun updatePromptNotForcedCanBeSkipped() {
        serveManifestWithUpdate(forced = false)

        driver.launch()
        // Skipping goes on to onboarding, since setUp made this a new install.
        driver.tap("#remainMeLaterButton")

        assertTrue(driver.current is OnBoardingActivity)
    }

    @Test
    fun updatePromptRule() {
        // Worked cases against installed version 6.15. A latest version of 6.16 is newer, so the
        // prompt shows. 6.15.0 is not newer, so it does not show. 6.9 counts as older than 6.15,
        // so parts compare as numbers, not text. 7.0 forced shows. An update screen that is
        // disabled hides the prompt even for a newer forced version.
        val viewModel = SplashViewModel()
        val updateScreen = UpdateScreen().apply { enabled = true; androidLatestVersion = "6.16" }
        fun shows() = viewModel.showUpdateScreen(updateScreen,
            VersionUtils.isNewVersionAvailable("6.15", updateScreen.androidLatestVersion))

        assertTrue(shows())
        updateScreen.androidLatestVersion = "6.15.0"
        assertFalse(shows())
        updateScreen.androidLatestVersion = "6.9"
        assertFalse(shows())
        updateScreen.androidLatestVersion = "7.0"
        updateScreen.forcedUpdate = true
        assertTrue(shows())
        // A forced update that may be skipped keeps its skip button.
        updateScreen.forcedUpdateSkippable = true
        assertEquals(View.VISIBLE, AppUpdateViewModel(updateScreen).skipButtonVisibility)
        updateScreen.enabled = false
        assertFalse(shows())
    }

    @Test
    fun serverDownShowsTheErrorDialog() {
        // With the server down, the manifest request fails and the timeout message is expected.
        ContentServer.stop()

        driver.launch()

        assertTrue(driver.current is SplashActivity)
        assertTrue(driver.screen(), dialogShows(R.string.timeout_error_msg))
    }

    @Test
    fun serverErrorShowsTheServerMessage() {
        // A 503 for the manifest shows the server error message, not the timeout one.
        ContentServer.answer("manifest", 503)

        driver.launch()

        assertTrue(driver.screen(), dialogShows(R.string.server_error_msg))
    }

    @Test
    fun noNetworkShowsTheConnectionDialogAndRequestsNothing() {
        val connectivity = driver.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network: the splash must show the connection dialog before making any request.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        driver.launch()

        assertTrue(driver.screen(), dialogShows(R.string.error_connecting_to_nbc))
        assertTrue(ContentServer.requests.isEmpty())
        driver.tap(driver.app.getString(android.R.string.ok))
        // Confirming the dialog closes the app, so no activity is left current.
        assertNull(driver.current)
    }
}
