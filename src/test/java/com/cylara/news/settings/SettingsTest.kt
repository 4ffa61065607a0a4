/*
 * Checks that the settings screen shows and stores the values AppSettings keeps, and that its side
 * effects happen. Those effects are the ongoing-notification job in the job scheduler, the
 * TV-provider sign-out, and the screens its links open. setUp rebinds the preferences singleton to
 * this test's application and stores the manifest from the served data file, with {base} replaced
 * by the server's address. Only then does it build AppSettings, so values a test writes land in
 * the store the screen reads. Each test writes values, calls open(), taps, then reads the results
 * back through settings.
 */
package com.cylara.news.settings

import android.app.job.JobScheduler
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import com.cylara.cpc.auth.CPAuthManager
import com.cylara.cpc.core.CPCController
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.BuildConfig
import com.cylara.news.R
import com.cylara.news.activity.AlertSettingsActivity
import com.cylara.news.activity.BrowserActivity
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.host.AppDriver
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.CPCHelper
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.google.gson.Gson
import java.io.File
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
import org.robolectric.shadows.ShadowAlertDialog

/** The settings screen, opened on its own (SettingsActivity.getIntent), with the served manifest stored. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var driver: AppDriver
    private lateinit var settings: AppSettings

    @Before
    fun setUp() {
        driver = AppDriver()
        // The preferences singleton may still hold an earlier test's application.
        SharedPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SharedPreferences.init(driver.app)
        // What the splash stores before any screen opens.
        ManifestUtils.getInstance().storeManifest(Gson().fromJson(
            File("stubs/server/data/manifest.json").readText().replace("{base}", ContentServer.base), Manifest::class.java))
        settings = AppSettings(driver.app)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        // Clears the provider that the sign-out test marks as authenticated, so later tests start
        // signed out.
        CPCController.setAuthenticatedMvpdForTesting(null)
    }

    /**
     * Opens settings on their own rather than by navigating from home.
     */
    private fun open() = driver.launch(SettingsActivity.getIntent(driver.app))

    /** The screen's job scheduler (Robolectric keeps one per context; on a device it is one service). */
    private val jobs get() = driver.current!!.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    /**
     * Ids given with '#' are looked up by driver.find. If the view is missing or is not a
     * CompoundButton, the cast throws.
     */
    private fun checked(id: String) = (driver.find(id) as CompoundButton).isChecked

    @Test
    fun settingsShowTheirStoredValues() {
        settings.isNotificationAlertSoundEnabled = false
        settings.isFahrenheitEnabled = false
        settings.isVideoAutoPlayEnabled = true
        // Stored as 60 and expected on screen as "Update every 60 minutes". Likewise, text zoom
        // 125 is expected as "Text size: Large".
        settings.onGoingNotificationRefreshInterval = 60
        settings.textZoomLevel = 125
        open()

        assertFalse(checked("#settings_alert_sound_switch"))
        assertFalse(checked("#settings_ongoing_notification_switch")) // the manifest's default: off
        assertFalse(checked("#settings_fahrenheit_switch"))
        assertTrue(checked("#settings_auto_play_switch"))
        val screen = driver.screen()
        assertTrue(screen, screen.contains("Update every 60 minutes"))
        assertTrue(screen, screen.contains("Text size: Large"))
    }

    @Test
    fun switchesStoreAlertSoundTemperatureUnitAndAutoPlay() {
        open()
        // Each tap toggles one switch from its current state. The assertions expect alert sound
        // and Fahrenheit to go from on to off, and auto-play from off to on.
        driver.tap("#settings_alert_sound_switch")
        driver.tap("#settings_fahrenheit_switch")
        driver.tap("#settings_auto_play_switch")

        assertFalse(settings.isNotificationAlertSoundEnabled)
        assertFalse(settings.isFahrenheitEnabled)
        assertTrue(settings.isVideoAutoPlayEnabled)
    }

    @Test
    fun ongoingNotificationOffIsStoredAndCancelsTheJob() {
        settings.isOnGoingNotificationEnabled = true
        open()
        driver.current!!.startOngoingNotification() // as the app's start schedules it
        // The pending job with id 12 exists before the switch is turned off and is gone
        // afterwards. This shows that turning it off cancels the scheduled job as well as storing
        // the flag.
        assertNotNull(jobs.getPendingJob(12))
        assertTrue(checked("#settings_ongoing_notification_switch"))

        driver.tap("#settings_ongoing_notification_switch")

        assertFalse(settings.isOnGoingNotificationEnabled)
        assertNull(jobs.getPendingJob(12))
    }

    @Test
    fun ongoingNotificationIntervalIsStoredAndReschedulesTheJob() {
        settings.isOnGoingNotificationEnabled = true
        open()
        driver.tap("#settings_ongoing_notification_interval")
        // The list item at index 2 is expected to store 120 minutes. settle() lets the dialog's
        // handler and any rescheduling run before the checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        driver.settle()

        assertEquals(120, settings.onGoingNotificationRefreshInterval)
        // The new interval reaches the job in milliseconds: 120 × 60 × 1000 = 7,200,000.
        assertEquals(120 * 60 * 1000L, jobs.getPendingJob(12).intervalMillis)
        assertTrue(driver.screen().contains("Update every 120 minutes"))
    }

    @Test
    fun textSizeChoiceIsStoredAndShown() {
        open()
        driver.tap("#settings_text_size")
        // The text size chooser is a popup window, not a dialog, so it is read from the
        // application's shadow.
        val chooser = shadowOf(driver.app).latestPopupWindow
        chooser.contentView.findViewById<RadioButton>(R.id.large).performClick()
        driver.settle()

        assertEquals(125, settings.textZoomLevel)
        assertTrue(driver.screen().contains("Text size: Large"))
    }

    @Test
    fun tvProviderSignOut() {
        // A provider is marked authenticated before opening, so the screen shows the Sign out
        // entry.
        CPCController.setAuthenticatedMvpdForTesting(MVPD("p1", "Example Cable", "0", null))
        settings.isTveAuthenticated = true
        open()
        driver.tap("Sign out")

        assertFalse(settings.isTveAuthenticated)
        // After sign-out, the TV login entry is shown again.
        assertEquals(View.VISIBLE, driver.find("#settings_tve_login")?.visibility)
        var signedIn: Boolean? = null
        // Asks the helper directly whether a provider is still signed in. The callback records the
        // answer, and a null left after settle() means neither callback ran.
        CPCHelper.instance.checkAuthenticationStatus(object : CPAuthManager.CheckAuthenticationStatusCallback {
            override fun onAuthenticated(mvpd: MVPD?) { signedIn = true }
            override fun onNotAuthenticated(error: String?) { signedIn = false }
        })
        driver.settle()
        assertEquals(false, signedIn)
    }

    @Test
    fun linksOpenTheirScreens() {
        open()
        driver.tap("Alert settings")
        assertTrue(driver.current is AlertSettingsActivity)
        driver.back()
        driver.tap("Terms of service")
        assertTrue(driver.current is BrowserActivity)
        // substringBefore('?') drops any query string added to the page URL, so only the base and
        // path are compared.
        assertEquals(ContentServer.base + "pages/terms", driver.current!!.intent.getStringExtra("url")?.substringBefore('?'))
        driver.back()
        driver.tap("Privacy policy")
        assertTrue(driver.current is BrowserActivity)
        assertEquals(ContentServer.base + "pages/privacy", driver.current!!.intent.getStringExtra("url")?.substringBefore('?'))
        driver.back()
        driver.tap("About us")
        val about = driver.screen()
        // The About screen shows the version name that BuildConfig carries for this build.
        assertTrue(about, about.contains("App version: " + BuildConfig.VERSION_NAME))
    }
}
