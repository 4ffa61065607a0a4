package com.cylara.news.contact

import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import com.cylara.news.activity.AboutUsActivity
import com.cylara.news.api.ApiClient
import com.cylara.news.fragment.ContactUsFragment
import com.cylara.news.host.AppDriver
import com.cylara.news.model.NavigationMenu
import com.cylara.news.newnav.section.SectionActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The contact page and About us: the server navigation's contact section, opened as a section. */
@RunWith(RobolectricTestRunner::class)
class ContactUsTest {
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
        assertEquals("tel:3125550100", dial.data.toString())
    }

    @Test
    fun teamHeaderOpensAboutUsWithTheTeam() {
        openSection("contact")
        driver.tap("OUR TEAM")

        assertTrue(driver.current is AboutUsActivity)
        val fragment = (driver.current as AboutUsActivity).supportFragmentManager.fragments.single()
        assertTrue(fragment is ContactUsFragment)
        val screen = driver.screen()
        assertTrue(screen, screen.contains("Dana Reyes") && screen.contains("Marcus Hill"))
    }
}
