/*
 * Turns links and news pushes into screens for a user past onboarding, and checks where each one
 * lands. Setup sets the device location, clears singletons as for a new install and sets
 * visitorCount to 1. Pushes go through openPush, which delivers the payload while the app is
 * closed and taps the notification. inAppLinksOpenTheirScreens instead calls UrlFilter.filter
 * directly and reads the next started activity.
 */
package com.cylara.news.deeplink

import android.content.Intent
import android.net.Uri
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.BrowserActivity
import com.cylara.news.activity.NbcActivity
import com.cylara.news.activity.SplashActivity
import com.cylara.news.activity.SubmitMediaActivity
import com.cylara.news.host.AppDriver
import com.cylara.news.host.DeviceLocation
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.newnav.section.SectionActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.settings.SettingsActivity
import com.cylara.news.startAsNewInstall
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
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

/** Links and news pushes turned into screens (UrlFilter, DeepLinkingHelper), for a returning user. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        // Teardown clears this value again, so it doesn't carry into later tests.
        DeviceLocation.latLon = "41.88,-87.63"
        driver = AppDriver()
        startAsNewInstall(driver.app)
        // visitorCount 1 marks onboarding as done, as the other push tests do.
        SharedPreferences.getInstance().put("visitorCount", 1)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        DeviceLocation.latLon = null
        ContentServer.reset()
    }

    /** A news push delivered while the app is closed, then tapped. */
    private fun openPush(url: String) {
        UAirship.shared().pushManager.isUserNotificationsEnabled = true
        driver.push(mapOf("com.urbanairship.push.ALERT" to "Cylara News alert", "url" to url))
        driver.tapNotification()
    }

    private fun selectedTab() = (driver.find("#bottom_navigation") as BottomNavigationView).selectedItemId

    @Test
    fun liveTvLinkOpensTheLiveTvTab() {
        // An ACTION_VIEW intent aimed at the launcher's component, the form in which a tapped link
        // reaches the app.
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("cylaranews://tve/live"))
            .setComponent(driver.launcherIntent().component))

        assertTrue(driver.current is HomeActivity)
        assertEquals(R.id.home_type_tve, selectedTab())
    }

    @Test
    fun pushWithAnArticleLinkOpensTheArticle() {
        openPush(ContentServer.base + "news/local/lake-shore-drive-lanes-reopen/1001/")

        assertTrue(driver.current is ArticleDetailActivity)
        // The article id is the last path segment of the url, 1001.
        assertEquals("1001", driver.current!!.intent.getStringExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID))
    }

    @Test
    fun pushWithASectionPathOpensTheSection() {
        openPush(ContentServer.base + "news/local/")

        assertTrue(driver.current is SectionActivity)
        assertTrue(driver.screen(), driver.screen().contains("City council approves new bike lanes on the Near West Side"))
    }

    @Test
    fun weatherPushOpensTheWeatherTab() {
        openPush("weather")

        assertTrue(driver.current is HomeActivity)
        assertEquals(R.id.home_type_weather, selectedTab())
    }

    @Test
    fun pushWithAWebPageLinkOpensTheBrowserShowingThePage() {
        openPush(ContentServer.base + "pages/road-closures.html")

        assertTrue(driver.current is BrowserActivity)
        assertEquals(ContentServer.base + "pages/road-closures.html", driver.current!!.intent.getStringExtra("url"))
        // The page shows once the web view reports it finished.
        assertNotNull(driver.find("#web_view"))
    }

    @Test
    fun pushWithAnUnknownContentIdShowsNotAvailableThenHome() {
        openPush(ContentServer.base + "news/local/old-story/9999/")

        // For the unknown id 9999 the app stays on SplashActivity and shows the no-article dialog.
        // Tapping OK then opens home.
        assertTrue(driver.current is SplashActivity)
        assertTrue(driver.screen(), driver.screen().contains(driver.app.getString(R.string.ua_alert_no_article_message)))
        driver.tap("OK")
        assertTrue(driver.current is HomeActivity)
    }

    @Test
    fun inAppLinksOpenTheirScreens() {
        val home = driver.launch() as NbcActivity
        fun opens(url: String, inBrowser: Boolean = false): Intent? {
            // filter reports whether it handled the url. When no activity was started, the url
            // must also be reported as not handled.
            val handled = UrlFilter.filter(home, url, inBrowser, null)
            val started = shadowOf(driver.app).nextStartedActivity
            if (started == null) assertFalse(url, handled!!)
            return started
        }

        assertEquals(SettingsActivity::class.java.name, opens("settings")!!.component!!.className)
        assertEquals(SubmitMediaActivity::class.java.name, opens("cylaranews://ugc")!!.component!!.className)
        assertEquals(SectionActivity::class.java.name, opens("cylaranews://section?path=local")!!.component!!.className)
        // The manifest's TVE push link starts an activity with TVE_WATCH_LIVE_TV_NOW set to true.
        assertTrue(opens(ManifestUtils.getInstance().manifest.tve.pushDeepLink)!!.getBooleanExtra("TVE_WATCH_LIVE_TV_NOW", false))
        // Links without their required parameter are not handled.
        assertNull(opens("cylaranews://section"))
        assertNull(opens("cylaranews://promotion"))
        // Links inside the in-app browser stay there.
        assertNull(opens("https://www.example.org/", inBrowser = true))
        // A section link on the content server isn't routed to a screen when the caller is the
        // in-app browser.
        assertNull(opens(ContentServer.base + "news/local/", inBrowser = true))
        // The manifest may name several push link keys.
        assertEquals("link", DeepLinkingHelper.getPushNotificationUrlKey(
            Manifest().apply { pushNotificationUrlKey = "url, link" }, setOf("link", "alert")))
    }
}
