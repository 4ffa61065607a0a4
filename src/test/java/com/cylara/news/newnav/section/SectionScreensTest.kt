/*
 * SectionActivity is opened for one navigation entry at a time, and each test checks which
 * fragment it hosts and what that fragment shows, using the server's data. setUp stores the served
 * manifest first, because openSection reads the navigation URL from it. openSection fetches the
 * navigation through the real API client, picks the entry by its navigationID and launches the
 * activity with it. fragment() expects the activity to hold exactly one fragment.
 */
package com.cylara.news.newnav.section

import android.content.Intent
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.URLSpan
import android.webkit.WebView
import android.widget.TextView
import com.cylara.news.R
import com.cylara.news.activity.AboutUsActivity
import com.cylara.news.api.ApiClient
import com.cylara.news.fragment.ContactUsFragment
import com.cylara.news.fragment.TrafficFragment
import com.cylara.news.host.AppDriver
import com.cylara.news.model.NavigationMenu
import com.cylara.news.newnav.section.featurev2.FeatureV2Fragment
import com.cylara.news.newnav.section.investigation.InvestigationsFragment
import com.cylara.news.newnav.section.subsection.SubsectionFragment
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

/** SectionActivity with the fragment Launcher.getFragment picks for a navigation section: feature,
 * investigations, subsection, contact (and About us) and traffic. */
@RunWith(RobolectricTestRunner::class)
class SectionScreensTest {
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

    private fun openSection(id: String) {
        val navigation = ApiClient.nbcApiService
            .getNavigationResponse(ManifestUtils.getInstance().manifest.appUrls.navigation).execute().body()!!
        // first throws NoSuchElementException when no entry has this navigationID.
        val section: NavigationMenu = navigation.navigationMenu.first { it.navigationID == id }
        driver.launch(SectionActivity.getIntent(driver.app, section))
    }

    /**
     * single throws if the activity holds no fragment or more than one.
     */
    private fun fragment() = (driver.current as SectionActivity).supportFragmentManager.fragments.single()

    @Test
    fun featureSectionOpensFeatureFragmentWithItsRows() {
        openSection("summer-guide")

        assertTrue(fragment() is FeatureV2Fragment)
        val screen = driver.screen()
        assertTrue(screen, screen.contains("Free outdoor concerts this summer"))
        assertTrue(screen, screen.contains("SUMMER GUIDE"))
    }

    @Test
    fun investigationsSectionOpensInvestigationsFragmentWithItsRows() {
        openSection("investigations")

        assertTrue(fragment() is InvestigationsFragment)
        val screen = driver.screen()
        assertTrue(screen, screen.contains("Unfixed potholes: where repair requests go unanswered"))
    }

    @Test
    fun sectionErrorShowsTheErrorState() {
        // Every section request now gets a 500. The subsection fragment shows its retry view and
        // no list.
        ContentServer.answer("section", 500)
        openSection("local")

        assertTrue(fragment() is SubsectionFragment)
        assertNotNull(driver.find("#tryAgain"))
        assertEquals(null, driver.find("#section_recycler_view"))

        // Offline, nothing is requested and the error state shows too.
        shadowOf(driver.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        openSection("summer-guide")
        assertNotNull(driver.find("#tryAgain"))
    }

    @Test
    fun contactPageShowsPhoneAndAddressAndDials() {
        openSection("contact")
        val screen = driver.screen()
        assertTrue(screen, screen.contains("100 Main Street"))
        assertTrue(screen, screen.contains("Chicago, IL 60601"))

        val phone = driver.find("#phone_number") as TextView
        assertEquals("312-555-0100", phone.text.toString())
        (phone.text as Spanned).getSpans(0, phone.text.length, URLSpan::class.java).single().onClick(phone)
        val dial = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        // The dashes of the shown number are not in the tel: URI.
        assertEquals("tel:3125550100", dial.data.toString())
    }

    @Test
    fun teamHeaderOpensAboutUsWithTheTeam() {
        openSection("contact")
        // The team header on the contact page opens AboutUsActivity, which hosts a single
        // ContactUsFragment listing the team.
        driver.tap("OUR TEAM")

        assertTrue(driver.current is AboutUsActivity)
        val fragment = (driver.current as AboutUsActivity).supportFragmentManager.fragments.single()
        assertTrue(fragment is ContactUsFragment)
        val screen = driver.screen()
        assertTrue(screen, screen.contains("Dana Reyes") && screen.contains("Marcus Hill"))
    }

    @Test
    fun trafficSectionLoadsItsUrl() {
        openSection("traffic")

        assertTrue(fragment() is TrafficFragment)
        val webView = driver.current!!.findViewById<WebView>(R.id.web_view)
        // The shadow records the last URL given to the web view. startsWith allows for anything
        // appended after the page path.
        val loaded = shadowOf(webView).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith(ContentServer.base + "pages/traffic.html"))

        // The page shows once the web view reports it finished.
        assertNotNull(driver.find("#web_view"))
    }
}
