package com.cylara.news.feedback

import android.content.Intent
import com.cylara.news.BuildConfig
import com.cylara.news.host.AppDriver
import com.cylara.news.server.ContentServer
import com.cylara.news.startAsNewInstall
import com.cylara.news.utils.SharedPreferences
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
 * of none 5): each launch of the app counts a visit, and the News tab shows the popup when the
 * count is reached.
 */
@RunWith(RobolectricTestRunner::class)
class EnjoyAppDialogTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        startAsNewInstall(driver.app)
        // Onboarding is behind: launches go straight to home.
        SharedPreferences.getInstance().put("visitorCount", 1)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    /** A launch from the app's icon; true when the News tab shows the popup. */
    private fun launchShowsPopup(): Boolean {
        driver.launch()
        return driver.find("#yes_button") != null
    }

    @Test
    fun showsOnTheFirstTimeCountOnceAndNotBeforeTheNextCount() {
        // The first-time count is 3, so the first two launches only count visits and the third
        // shows the popup.
        assertFalse(launchShowsPopup())
        assertFalse(launchShowsPopup())
        assertTrue(launchShowsPopup())
        driver.tap("Dismiss")

        // After Dismiss the count restarts toward 5: launches one to four show nothing and the
        // fifth shows the popup again.
        repeat(4) { assertFalse("launch ${it + 1} after the answer", launchShowsPopup()) }
        assertTrue(launchShowsPopup()) // enjoyPopupAnsNoneCount
    }

    @Test
    fun noThenFeedbackOpensTheMailWithTheVersion() {
        // Three launches reach the first-time count, so the popup is up for the "No" tap.
        repeat(3) { launchShowsPopup() }
        driver.tap("No")
        driver.find("#sure_button")!!.performClick() // the feedback prompt; the mail app is outside the app

        val mail = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(BuildConfig.VERSION_NAME))
    }
}
