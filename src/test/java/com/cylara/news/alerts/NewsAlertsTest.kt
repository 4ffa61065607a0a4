/*
 * Checks the news-alert topics screen against the push channel's tags: the listed topics, turning
 * one on, and refusal when notifications are off. Setup clears the cached UATagsManager and room
 * database fields, so they are built again for this test's application. It neither resets
 * SharedPreferences nor stores a manifest.
 */
package com.cylara.news.alerts

import android.app.NotificationManager
import android.content.Intent
import android.widget.CompoundButton
import com.cylara.news.R
import com.cylara.news.activity.NewsAlertsActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.host.AppDriver
import com.cylara.news.other.UATagsManager
import com.cylara.news.server.ContentServer
import com.urbanairship.UAirship
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The news-alert topics screen (NewsAlertsActivity) and the push channel's tags. */
@RunWith(RobolectricTestRunner::class)
class NewsAlertsTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // Singletons that keep an earlier test's application.
        UATagsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NbcRoomDatabase::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    private fun open() = driver.launch(Intent(driver.app, NewsAlertsActivity::class.java))

    @Test
    fun listsTheTopicsAndTurningOneOnAddsItsTag() {
        open()
        val screen = driver.screen()
        for (topic in listOf("Breaking news", "Local news", "Traffic", "Sports", "Weather")) {
            // Each name is searched with quotes around it, so a name contained in a longer text
            // doesn't match.
            assertTrue(screen, screen.contains("\"$topic\""))
        }
        driver.tap("#tag_switch") // the first row: Breaking news
        assertTrue((driver.find("#tag_switch") as CompoundButton).isChecked)
        // The channel holds exactly one tag, so turning on the first row adds no other topic's
        // tag.
        assertEquals(setOf("breaking_news"), UAirship.shared().channel.tags)
        // Opened again, the toggled topic keeps its place.
        open()
        val again = driver.screen()
        // After reopening, Breaking news still comes before Local news and its switch is still on,
        // so the toggle outlives the activity.
        assertTrue(again, again.indexOf("\"Breaking news\"") < again.indexOf("\"Local news\""))
        assertTrue((driver.find("#tag_switch") as CompoundButton).isChecked)
    }

    @Test
    fun withNotificationsOffTheToggleIsRefusedWithTheDialog() {
        // Notifications are turned off before the screen opens, so the rows are built already in
        // the disabled state.
        shadowOf(driver.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        open()
        assertFalse(driver.find("#tag_switch")!!.isEnabled)
        // The tap goes to the row text because the switch itself is disabled. It brings up the
        // dialog, and the tag set stays empty.
        driver.tap("Breaking news")
        val screen = driver.screen()
        assertTrue(screen, screen.contains(driver.app.getString(R.string.manage_location_notification_title)))
        assertTrue(UAirship.shared().channel.tags.isEmpty())
    }
}
