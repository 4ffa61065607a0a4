package com.cylara.news.analytics

import android.content.Intent
import com.adobe.mobile.Config
import com.cylara.news.BuildConfig
import com.cylara.news.api.ApiClient
import com.cylara.news.host.AppDriver
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Page views as the analytics SDK records them: each tracked state is queued as a hit whose context
 * data are the values AnalyticsManager computed (read from the SDK's debug log).
 */
@RunWith(RobolectricTestRunner::class)
class PageViewTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // What the splash stores before it opens home: the manifest and the navigation.
        ManifestUtils.getInstance().storeManifest(ApiClient.nbcApiService.getManifest().execute().body())
        // The navigation URL is read from the manifest just stored, so the manifest has to be
        // stored first.
        NavigationManager.getInstance().setNavigationMenus(ApiClient.nbcApiService
            .getNavigationResponse(ManifestUtils.getInstance().manifest.appUrls.navigation).execute().body()!!)
        // Hits are read back from the SDK's debug log, so nothing would be found with logging off.
        Config.setDebugLogging(true)
    }

    @After
    fun tearDown() {
        // Turned back off so the setting does not carry into later tests.
        Config.setDebugLogging(false)
        driver.closeAll()
        ContentServer.reset()
    }

    /** The context data of the queued hits, one map each. */
    private fun queuedHits(): List<Map<String, String>> = ShadowLog.getLogsForTag("ADBMobile")
        .map { it.msg }.filter { it.contains("Analytics - Request Queued (") }
        .map { msg ->
            msg.substringAfter("Request Queued (").removeSuffix(")").split("&").filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        }

    @Test
    fun openingHomeRecordsItsPageView() {
        driver.launch(Intent(driver.app, HomeActivity::class.java))

        // Other states may be queued too, so the home hit is picked by its template. first() fails
        // the test if no such hit exists.
        val home = queuedHits().first { it["template"] == "home" }
        assertEquals("top stories", home["section"])
        assertEquals("home", home["contenttype"])
        assertEquals(BuildConfig.VERSION_NAME, home["appversion"])
        assertEquals("CYLA", home["callsign"])
        assertEquals("cylara", home["businessunit"])
        assertEquals("portrait", home["orientation"])
    }
}
