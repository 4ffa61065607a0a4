package com.cylara.news.traffic

import android.webkit.WebView
import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.fragment.TrafficFragment
import com.cylara.news.host.AppDriver
import com.cylara.news.newnav.section.SectionActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrafficTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        ManifestUtils.getInstance().storeManifest(ApiClient.nbcApiService.getManifest().execute().body())
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    @Test
    fun trafficSectionLoadsItsUrl() {
        val navigation = ApiClient.nbcApiService
            .getNavigationResponse(ManifestUtils.getInstance().manifest.appUrls.navigation).execute().body()!!
        driver.launch(SectionActivity.getIntent(driver.app, navigation.navigationMenu.first { it.navigationID == "traffic" }))

        assertTrue((driver.current as SectionActivity).supportFragmentManager.fragments.single() is TrafficFragment)
        val webView = driver.current!!.findViewById<WebView>(R.id.web_view)
        val loaded = shadowOf(webView).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith(ContentServer.base + "pages/traffic.html"))

        // The page finishes loading, as the web view reports it, and the page shows.
        shadowOf(webView).webViewClient.onPageFinished(webView, loaded)
        assertNotNull(driver.find("#web_view"))
    }
}
