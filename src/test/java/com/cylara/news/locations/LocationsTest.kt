/*
 * The saved-locations screen and the place search are tested on a tablet configuration, with
 * DeviceLocation fixed to one position. setUp clears the Room singleton and inserts the default
 * current and market locations, so every test starts from two stored rows. Helpers read and write
 * the location table through onDb, and count the search adapter's rows on the current screen.
 * Tests reach ManageLocationActivity either through the Weather tab or by launching it directly.
 * They check the screen text, the stored names and the server's request log.
 */
package com.cylara.news.locations

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.activity.ManageLocationActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.host.AppDriver
import com.cylara.news.host.DeviceLocation
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.storeServedManifestAndNavigation
import com.cylara.news.utils.LocationUtils
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Saved weather locations (ManageLocationActivity) and the place search, against the content server.
 * A tablet: there the Weather tab's location header opens the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp")
class LocationsTest {
    private lateinit var driver: AppDriver

    /**
     * The block runs on a new single-thread executor and the call blocks on get until it finishes.
     * This keeps DAO calls off the test's main thread, where Room refuses queries by default. An
     * exception in the block is rethrown from get wrapped in ExecutionException.
     */
    private fun <T> onDb(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { block() }).get()

    /**
     * A row without a locationName yields null, which is why the list type is nullable.
     */
    private fun names(): List<String?> = onDb { NbcRoomDatabase.getInstance().locationDao().getAll() }.map { it.locationName }

    private fun save(name: String, state: String) = onDb {
        // The latitude is derived from the name's length, so different-length names get different
        // coordinates. For example, "Evanston" gives "42.8", "Aurora" gives "42.6" and
        // "Naperville" gives "42.10".
        NbcRoomDatabase.getInstance().locationDao().insert(TwcLocation(TwcLocationType.TWC_LOCATION).apply {
            addedWhen = System.currentTimeMillis()
            city = City().apply { this.name = name; stateAbbr = state; countryName = "United States"; latitude = "42.${name.length}"; longitude = "-88.1" }
        })
    }

    /**
     * The walk is depth-first and includes the root itself, so every TextView under the list can
     * be searched by its text.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * This counts the search adapter's items, not the views laid out, so it is independent of
     * screen height.
     */
    private fun results(): Int = driver.current!!.findViewById<RecyclerView>(R.id.search_results).adapter!!.itemCount

    @Before
    fun setUp() {
        ContentServer.start()
        DeviceLocation.latLon = "41.88,-87.63"
        driver = AppDriver()
        storeServedManifestAndNavigation()
        // A new install that went through onboarding: the current and market locations.
        NbcRoomDatabase::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
        onDb { NbcRoomDatabase.getInstance().locationDao().insert(LocationUtils.getInstance().createDefaultLocations()) }
    }

    @After
    fun tearDown() {
        driver.closeAll()
        DeviceLocation.latLon = null
        ContentServer.reset()
    }

    private fun searchFor(query: String) {
        // Typing into the search field is enough to run a search: the tests read results right
        // after, without tapping the search icon.
        driver.tap("#addLocation")
        driver.type("#search_text", query)
    }

    @Test
    fun searchListsMatchesAndSavingMakesTheLocationTheWeatherTabs() {
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        driver.tap("Weather")
        driver.tap("#location_name")
        assertTrue(driver.current is ManageLocationActivity)
        searchFor("evan")
        // "evan" matches exactly one place in the server's search data.
        assertEquals(1, results())
        driver.tap("Evanston, IL")
        driver.tap("#add_location")
        // Opened from the Weather tab, the screen closes after the save and the tab shows the place
        // with its own weather.
        assertTrue(driver.current is HomeActivity)
        assertEquals("Evanston, IL", (driver.find("#location_name") as TextView).text.toString())
        // The temperature comes from the weather the server returns for the newly saved place.
        assertEquals("31\u00B0", (driver.find("#temperature") as TextView).text.toString())
        assertTrue(names().contains("Evanston"))
    }

    @Test
    fun deletingRemovesTheLocation() {
        save("Evanston", "IL")
        driver.launch(Intent(driver.app, ManageLocationActivity::class.java))
        assertTrue(driver.screen().contains("Evanston, IL"))
        // In delete mode each row shows its own delete button. The row is found by its caption's
        // parent, so only Evanston's button is clicked.
        driver.tap("#delete") // the toolbar's delete mode
        val row = views(driver.current!!.findViewById(R.id.list)).filterIsInstance<TextView>()
            .first { it.text.toString() == "Evanston, IL" }.parent as View
        (row.findViewById<View>(R.id.delete)).performClick()
        driver.settle()
        assertFalse(names().contains("Evanston"))
        assertFalse(driver.screen().contains("Evanston, IL"))
    }

    @Test
    fun savingPastTheMaximumShowsTheLimitAlert() {
        // The manifest allows 5: with the current and market locations, 3 more fill it.
        listOf("Evanston", "Naperville", "Aurora").forEach { save(it, "IL") }
        driver.launch(Intent(driver.app, ManageLocationActivity::class.java))
        searchFor("Chicago")
        driver.tap("Chicago Heights, IL")
        // The add is refused: the limit alert shows and the table still holds the five rows.
        driver.tap("#add_location")
        assertTrue(driver.screen().contains(driver.app.getString(R.string.stored_locations_full_title)))
        assertEquals(5, names().size)
    }

    @Test
    fun emptySearchClearsTheResultsAndAsksNothing() {
        driver.launch(Intent(driver.app, ManageLocationActivity::class.java))
        searchFor("Springfield")
        // "Springfield" gives three matches. Clearing the text empties the list, and tapping the
        // icon with empty text sends no request. That leaves one search request in the log, from
        // the typing.
        assertEquals(3, results())
        driver.type("#search_text", "")
        assertEquals(0, results())
        driver.tap("#search_icon")
        assertEquals(0, results())
        assertEquals(1, ContentServer.requests.count { it.startsWith("GET /weather/search") })
    }

    @Test
    fun unknownPlaceListsNothing() {
        driver.launch(Intent(driver.app, ManageLocationActivity::class.java))
        searchFor("Atlantis")
        // A query the server knows nothing about leaves the list empty.
        assertEquals(0, results())
    }
}
