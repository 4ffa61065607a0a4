/*
 * Delivers push payloads through the driver and checks what the app does with them. A weather
 * alert with home in front opens a popup, and a news alert in the background posts a notification.
 * It also checks the alert text that TwcPushMessageParser builds from the payload fields. Setup
 * reinitialises SharedPreferences for the driver's application and stores the served manifest and
 * navigation before each test.
 */
package com.cylara.news.alerts

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.TwcNotificationActivity
import com.cylara.news.host.AppDriver
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.storeServedManifestAndNavigation
import com.cylara.news.twcalerts.TwcPushMessageParser
import com.cylara.news.utils.SharedPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.urbanairship.UAirship
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Incoming push messages: weather alerts ("typ") and news alerts through Urban Airship. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // The field is reset first, so init binds preferences to this test's application and not
        // to one kept from an earlier test.
        SharedPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SharedPreferences.init(driver.app)
        storeServedManifestAndNavigation()
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    @Test
    fun weatherAlertInTheForegroundOpensThePopupWhoseActionOpensTheWeatherTab() {
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        // Payload typ 3 with a location alias and a distance gives the lightning text checked
        // below. Because HomeActivity is in front, the push opens TwcNotificationActivity.
        driver.push(mapOf("typ" to "3", "locAlias" to "Current location", "dist" to "5"))
        assertTrue(driver.current is TwcNotificationActivity)
        assertEquals("Lightning detected within 5 miles of your current location.",
            (driver.find("#description") as TextView).text.toString())
        driver.tap("#go_to_weather_button")
        assertTrue(driver.current is HomeActivity)
        // The popup's button brings back HomeActivity with the weather tab selected.
        assertEquals(R.id.home_type_weather, (driver.find("#bottom_navigation") as BottomNavigationView).selectedItemId)
    }

    @Test
    fun newsAlertInTheBackgroundPostsANotificationThatOpensItsArticle() {
        // With onboarding marked done, user notifications enabled and no activity launched, the
        // push is posted as a notification.
        SharedPreferences.getInstance().put("visitorCount", 1) // onboarding done
        UAirship.shared().pushManager.isUserNotificationsEnabled = true
        driver.push(mapOf("com.urbanairship.push.ALERT" to "Lanes reopen on Lake Shore Drive",
            "url" to ContentServer.base + "news/local/story/1001/"))
        val posted = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications
        // single() also fails unless exactly one notification was posted. Its text is the push's
        // ALERT value.
        assertEquals("Lanes reopen on Lake Shore Drive", shadowOf(posted.single()).contentText)
        // Tapping starts the notification's intent, and the article whose id 1001 is in the url is
        // shown from the server's data.
        driver.tapNotification()
        assertTrue(driver.screen(), driver.current is ArticleDetailActivity)
        assertTrue(driver.screen(), driver.screen().contains("Crews work on the northbound lanes near Fullerton Avenue."))
    }

    @Test
    fun weatherAlertTextIsBuiltFromThePushData() {
        fun parse(vararg data: Pair<String, String>) =
            TwcPushMessageParser.getPushAlertMessage(driver.app, Bundle().apply { data.forEach { putString(it.first, it.second) } })
        assertEquals("Lightning detected within 3 miles of Evanston.", parse("typ" to "3", "locAlias" to "Evanston", "dist" to "3"))
        assertNull(parse("typ" to "3", "locAlias" to "Evanston")) // no distance
        assertNull(parse("typ" to "3", "dist" to "3")) // no location
        // typ must be a known number: a word and an unknown number both give null.
        assertNull(parse("typ" to "lightning", "locAlias" to "Evanston", "dist" to "3"))
        assertNull(parse("typ" to "99", "locAlias" to "Evanston", "dist" to "3"))
        assertNull(parse("typ" to "8", "locKey" to "x", "locAlias" to "Evanston")) // no start time
    }
}
