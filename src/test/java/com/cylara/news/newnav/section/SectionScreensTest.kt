package com.cylara.news.newnav.section

import com.cylara.news.api.ApiClient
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
import org.robolectric.RobolectricTestRunner

/** SectionActivity with the fragment Launcher.getFragment picks for a navigation section. */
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
        val section: NavigationMenu = navigation.navigationMenu.first { it.navigationID == id }
        driver.launch(SectionActivity.getIntent(driver.app, section))
    }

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
        ContentServer.answer("section", 500)
        openSection("local")

        assertTrue(fragment() is SubsectionFragment)
        assertNotNull(driver.find("#tryAgain"))
        assertEquals(null, driver.find("#section_recycler_view"))
    }
}
