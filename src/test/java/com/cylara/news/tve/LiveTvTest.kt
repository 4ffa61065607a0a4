/*
 * Exercises the home screen's Live TV tab, the provider sign-in screen it opens, and two
 * view-model rules behind them. openLiveTv builds a fresh AppDriver with any permissions to deny,
 * grants location unless told not to, stores the user as signed out and taps the tab. The tests
 * then read which child of the playerWindow flipper is shown and the error_message text. The
 * sign-in helpers open TveLoginActivity from the error button and assert that leaving it returns
 * to HomeActivity. The authenticated provider is set through CPCController's testing hook and
 * cleared in tearDown.
 */
package com.cylara.news.tve

import android.Manifest
import android.content.Intent
import android.widget.TextView
import android.widget.ViewFlipper
import com.cylara.cpc.core.CPCController
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.R
import com.cylara.news.host.AppDriver
import com.cylara.news.model.LeadMedia
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.other.CPCHelper
import com.cylara.news.server.ContentServer
import com.cylara.news.settings.AppSettings
import com.cylara.news.storeServedManifestAndNavigation
import com.cylara.news.tve.login.TveLoginActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Live TV tab of the home screen (TveFragment) and the TV-provider sign-in (TveLoginActivity)
 * through the CPC stand-in, which never signs in by itself.
 */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        storeServedManifestAndNavigation()
        // The helper keeps the previous test's selection and providers.
        CPCHelper::class.java.getDeclaredField("cpcHelper").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        // Every test assigns driver, through openLiveTv or directly, before this runs. An
        // unassigned lateinit would throw here.
        driver.closeAll()
        CPCController.setAuthenticatedMvpdForTesting(null)
        ContentServer.reset()
    }

    /** Live TV for a user who allowed location earlier (as onboarding asks), unless [locationAllowed] is false. */
    private fun openLiveTv(locationAllowed: Boolean = true, vararg denied: String) {
        // The denied permissions are handed to the driver, so a permission request for them is
        // refused.
        driver = AppDriver(denied.toSet())
        if (locationAllowed) shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Stored as signed out before launch, so the tab starts from the stored state the tests
        // expect.
        AppSettings(driver.app).isTveAuthenticated = false
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        driver.tap("Live TV")
        // Lets the tab's loading finish before the tests read the flipper or the message.
        driver.settle()
    }

    /**
     * The tests expect 1 while the sign-in prompt shows and 2 once the channel plays.
     */
    private fun shownChild() = driver.current!!.findViewById<ViewFlipper>(R.id.playerWindow).displayedChild

    private fun message() = driver.current!!.findViewById<TextView>(R.id.error_message).text.toString()

    private fun openSignIn() {
        openLiveTv()
        // The prompt's error button opens provider sign-in when location is already granted.
        driver.tap("#error_button")
        assertTrue(driver.current is TveLoginActivity)
    }

    /** Leaves sign-in by [action]; its result goes back to the live TV screen. */
    private fun leaveSignIn(action: () -> Unit) {
        action()
        assertTrue(driver.current is HomeActivity)
    }

    /** A provider from the A-Z list. */
    private fun pick(provider: String) = leaveSignIn {
        // Opens the full A-Z list, since the picked provider is looked up by name there.
        driver.tap("#see_full_list")
        driver.tap(provider)
    }

    @Test
    fun signedOutShowsThePromptAndPickingAProviderLeavesTheUserSignedOut() {
        openLiveTv()
        assertEquals("Sign in with your TV provider to watch Cylara News live.", message())

        driver.tap("Sign in")
        assertTrue(driver.current is TveLoginActivity)
        assertNotNull(driver.find("Lakeshore Cable"))
        // No provider is set through the testing hook, so picking one does not sign the user in.
        pick("Midway Broadband")

        assertEquals("Sign in with your TV provider to watch Cylara News live.", message())
        assertFalse(AppSettings(driver.app).isTveAuthenticated)
    }

    @Test
    fun signInThatTheProviderGrantsPlaysTheChannel() {
        openSignIn()
        // Set before the pick, so the status check on returning finds this provider signed in.
        CPCController.setAuthenticatedMvpdForTesting(MVPD("lakeshore-cable", "Lakeshore Cable", "86400", ""))
        pick("Lakeshore Cable")

        assertEquals(2, shownChild())
        assertTrue(AppSettings(driver.app).isTveAuthenticated)
    }

    @Test
    fun backingOutOfSignInShowsThePromptAgain() {
        openSignIn()
        leaveSignIn { driver.back() }

        assertEquals(1, shownChild())
        assertEquals("Sign in with your TV provider to watch Cylara News live.", message())
    }

    @Test
    fun aProviderWithoutSignInTimeIsSignedOutAndSignInAskedAgain() {
        // Set before the tab opens. For this provider, the app is expected to open sign-in
        // straight away and store signed out.
        CPCController.setAuthenticatedMvpdForTesting(MVPD("riverline-tv", "Riverline TV", "", ""))
        openLiveTv()

        assertTrue(driver.current is TveLoginActivity)
        assertFalse(AppSettings(driver.app).isTveAuthenticated)
    }

    @Test
    fun withoutLocationItIsAskedForAndDenyKeepsTheLocationError() {
        // Location is neither granted nor allowed when asked, so the tab shows the location
        // message.
        openLiveTv(false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("Cylara News needs your location to confirm you are in its viewing area.", message())

        driver.tap("#error_button")

        // The denial shows the permission-denied text, and the location message stays in place.
        assertTrue(driver.screen().contains(driver.app.getString(R.string.location_permission_denied_message)))
        assertEquals("Cylara News needs your location to confirm you are in its viewing area.", message())
    }

    @Test
    fun allowingLocationWhenAskedGoesOnToSignIn() {
        // Location is not granted up front, but the request is not denied either, so it is allowed
        // when asked.
        openLiveTv(false)
        driver.tap("#error_button")

        assertTrue(driver.current is TveLoginActivity)
    }

    @Test
    fun insideTheNewscastWindowTheFreeStreamStarts() {
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // The served newscast window runs from 10 minutes before now to 10 minutes after (600,000
        // ms each way), in UTC as the data expects.
        ContentServer.answer("live-context", 200, File("stubs/server/data/live-context.json").readText()
            .replace("{base}", ContentServer.base)
            .replace("{today} 22:00:00", utc.format(Date(now - 600_000)))
            .replace("{today} 22:30:00", utc.format(Date(now + 600_000))))
        openLiveTv()
        // Tapping the slate inside the window starts the free stream, which loads the newscast's
        // video.
        driver.tap("#slateText")

        assertNotNull(driver.current!!.findViewById(R.id.nbc_video_layout))
        assertTrue(ContentServer.requests.any { it.startsWith("GET /video/newscast-4pm") })
    }

    @Test
    fun theFreeStreamIsForSignedOutUsersInsideTheWindowOnly() {
        // Assigned only so tearDown has a driver to close. Nothing is launched in this test.
        driver = AppDriver()
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // A UTC time offset by [minutes] from now. For example, at(-5) to at(25) is a window that
        // contains now.
        fun at(minutes: Int) = utc.format(Date(System.currentTimeMillis() + minutes * 60_000L))
        fun newscast(start: String, end: String) = LeadMedia().apply {
            isMarketNewsCast = true; isInLiveContextBar = true; startTime = start; endTime = end
        }
        val model = LiveStreamingVideoViewModel()

        // Inside the window and signed out gives the custom player. Being signed in, a window
        // starting in 5 minutes, a window that ended 5 minutes ago, or a non-market newscast each
        // turn it off.
        assertTrue(model.isCustomPlayer(false, newscast(at(-5), at(25))))
        assertFalse(model.isCustomPlayer(true, newscast(at(-5), at(25))))
        assertFalse(model.isCustomPlayer(false, newscast(at(5), at(35))))
        assertFalse(model.isCustomPlayer(false, newscast(at(-35), at(-5))))
        assertFalse(model.isCustomPlayer(false, newscast(at(-5), at(25)).apply { isMarketNewsCast = false }))
    }
}
