package com.cylara.news.feedback

import androidx.appcompat.app.AppCompatActivity
import com.cylara.news.host.AppDriver
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.Global
import com.cylara.news.server.ContentServer
import com.cylara.news.settings.SettingsActivity
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.google.gson.Gson
import java.io.File
import android.content.Intent
import com.cylara.news.BuildConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The "enjoying the app?" popup over the served manifest's counts (first time 3, after an answer
 * of none 5). Each visit does what the app does: the splash sets the popup up and counts the
 * visit, then the News tab's onResume shows the popup, here over an app screen opened on its own.
 */
@RunWith(RobolectricTestRunner::class)
class EnjoyAppDialogTest {
    private lateinit var driver: AppDriver
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        driver = AppDriver()
        // The preferences singleton may still hold an earlier test's application.
        SharedPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SharedPreferences.init(driver.app)
        prefs = SharedPreferences.getInstance()
        ManifestUtils.getInstance().storeManifest(Gson().fromJson(
            File("stubs/server/data/manifest.json").readText().replace("{base}", ContentServer.base), Manifest::class.java))
        driver.launch(SettingsActivity.getIntent(driver.app))
    }

    @After
    fun tearDown() {
        driver.closeAll()
    }

    /** One visit; true when the popup showed. */
    private fun visit(): Boolean {
        EnjoyDialogHelper.initEnjoyingPopUpSetUp(prefs) // SplashActivity.onCreate
        Global.getInstance().updateUserVisitCount() // SplashActivity.loadHomeActivity
        return resumeNewsTab()
    }

    private fun resumeNewsTab(): Boolean {
        val manager = (driver.current as AppCompatActivity).supportFragmentManager
        val shown = manager.findFragmentByTag("EnjoyAppDialogHome")
        EnjoyAppDialog.newInstance("home").show(manager, "EnjoyAppDialogHome") // TopStoriesFragment.onResume
        driver.settle()
        return manager.findFragmentByTag("EnjoyAppDialogHome").let { it != null && it !== shown }
    }

    @Test
    fun showsOnTheFirstTimeCountOnceAndNotBeforeTheNextCount() {
        assertFalse(visit())
        assertFalse(visit())
        assertTrue(visit())
        assertTrue(driver.screen().contains("\"No\""))
        assertFalse(resumeNewsTab()) // once a session
        driver.tap("Dismiss")

        repeat(4) { assertFalse("visit ${it + 1} after the answer", visit()) }
        assertTrue(visit()) // enjoyPopupAnsNoneCount
    }

    @Test
    fun noThenFeedbackOpensTheMailWithTheVersion() {
        repeat(3) { visit() }
        driver.tap("No")
        driver.find("#sure_button")!!.performClick() // the feedback prompt; the mail app is outside the app

        val mail = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(BuildConfig.VERSION_NAME))
    }
}
