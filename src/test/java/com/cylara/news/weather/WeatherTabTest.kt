/*
 * Opens the home screen's Weather tab under Robolectric against the local content server. It
 * checks what the current conditions, the hourly and daily lists, the alert summary, day details
 * and radar show. setUp starts the server, fixes the device location, and clears the Room database
 * singleton by reflection. It then turns Fahrenheit on and stores the served manifest and
 * navigation before any activity starts. Teardown closes the activities, clears the location and
 * resets the server. Helpers walk the current window's view tree to find nested RecyclerViews by
 * adapter type and read texts from the current-conditions container.
 */
package com.cylara.news.weather

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.activity.BrowserActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.host.AppDriver
import com.cylara.news.host.DeviceLocation
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.settings.AppSettings
import com.cylara.news.storeServedManifestAndNavigation
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.weather.forecast.WeatherAdapter
import com.cylara.news.weather.forecast.daily.DayForecastAdapter
import com.cylara.news.weather.forecast.hourly.WeatherHourlyForecastAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Weather tab of the home screen (WeatherFragment with its forecast list and radar) against the
 * content server's weather for the device location.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherTabTest {
    /**
     * A new driver is made in each setUp, after the database field is cleared.
     */
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        // Every test uses this location for its weather; tearDown sets it back to null.
        DeviceLocation.latLon = "41.88,-87.63"
        // The database singleton may still hold an earlier test's saved locations.
        NbcRoomDatabase::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
        driver = AppDriver()
        // Every test starts in Fahrenheit; celsiusShowsTheConvertedTemperatures switches it off
        // before opening the tab.
        AppSettings(driver.app).isFahrenheitEnabled = true
        // What the splash stores before it opens home.
        storeServedManifestAndNavigation()
    }

    @After
    fun tearDown() {
        driver.closeAll()
        DeviceLocation.latLon = null
        ContentServer.reset()
    }

    private fun openWeatherTab() {
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        driver.tap("Weather")
        // tap already settles; this second settle gives the tab's requests and list updates a
        // further quiet period.
        driver.settle()
    }

    /**
     * Unlike the driver's own walk, this one keeps hidden views too, and a null root gives an
     * empty list.
     */
    private fun views(root: View?): List<View> =
        if (root is ViewGroup) listOf<View>(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else listOfNotNull(root)

    /**
     * Returns the adapter of the first RecyclerView in tree order that has that type, or null, so
     * an itemCount assertion compares against null when the list is missing.
     */
    private fun <T> adapter(type: Class<T>): T? =
        views(driver.current?.window?.decorView).filterIsInstance<RecyclerView>().map { it.adapter }
            .firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

    /**
     * NbcRecyclerView wraps the list; its recyclerView property is the RecyclerView whose adapter
     * is WeatherAdapter.
     */
    private fun list(): RecyclerView = driver.current!!.findViewById<NbcRecyclerView>(R.id.weather_list).recyclerView

    /**
     * Looking up the id inside the container keeps views with the same id elsewhere on the screen
     * from matching.
     */
    private fun overviewText(id: Int): String =
        driver.current!!.findViewById<View>(R.id.current_condition_container).findViewById<TextView>(id).text.toString()

    private fun showDailyForecast() {
        // Scrolling to the day forecast row gets that row bound, so its nested DayForecastAdapter
        // list is in the view tree.
        list().scrollToPosition((list().adapter as WeatherAdapter).dayForecastPosition)
        driver.settle()
    }

    @Test
    fun tabShowsTheLocationsCurrentConditionsHoursAndDays() {
        openWeatherTab()
        val weather = ViewModelProvider(driver.current as FragmentActivity).get(WeatherViewModel::class.java)
        assertEquals("Chicago", weather.weatherData.value?.name)
        assertEquals("34\u00B0", overviewText(R.id.temperature))
        assertEquals("Partly Cloudy", overviewText(R.id.forecast_text))
        // The current hour plus the 23 forecast hours that are not the current clock hour.
        assertEquals(24, adapter(WeatherHourlyForecastAdapter::class.java)?.itemCount)
        showDailyForecast()
        // A header row and the 10 days.
        assertEquals(11, adapter(DayForecastAdapter::class.java)?.itemCount)
    }

    @Test
    fun alertSummaryOpensTheWeatherAlertsPage() {
        openWeatherTab()
        // The summary is found by its view id, severe_alerts, not by its text.
        driver.tap("#severe_alerts")
        assertTrue(driver.current is BrowserActivity)
        // The tap opens BrowserActivity and passes the page's URL in the url extra.
        assertEquals(ContentServer.base + "pages/weather-alerts.html", driver.current!!.intent.getStringExtra("url"))
    }

    @Test
    fun celsiusShowsTheConvertedTemperatures() {
        AppSettings(driver.app).isFahrenheitEnabled = false
        openWeatherTab()
        // 34 °F, the Fahrenheit reading in the first test, is (34 − 32) × 5 / 9 ≈ 1.1 °C, which is
        // shown as 1.
        assertEquals("1\u00B0", overviewText(R.id.temperature))
        assertEquals("-3\u00B0", overviewText(R.id.feels_like))
    }

    /**
     * The qualifiers give a smallest width of 800dp, a tablet layout, so the tapped day opens its
     * details in the list.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    fun tappingADayOpensItsDetails() {
        // On tablets a day opens its details under it; on phones the day is handed to the list
        // fragment, which opens nothing for it.
        openWeatherTab()
        showDailyForecast()
        val days = views(driver.current!!.window.decorView).filterIsInstance<RecyclerView>()
            .first { it.adapter is DayForecastAdapter }
        // Position 1 is the first day, because position 0 is the header row; !! fails the test if
        // that row isn't bound.
        days.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        driver.settle()
        // The 11 rows plus one details row under the tapped day make 12.
        assertEquals(12, days.adapter!!.itemCount)
        val phrase = views(days).filterIsInstance<TextView>().firstOrNull { it.id == R.id.phrase_text }
        assertEquals("Partly Cloudy. High 38. Winds W at 5 to 10 mph.", phrase?.text?.toString())
    }

    @Test
    fun radarShowsTheMapAndItsTimeline() {
        openWeatherTab()
        assertNotNull(driver.find("#radar_map_view"))
        assertNotNull(driver.find("#time_controls"))
        assertEquals("Now", (driver.find("#start_time") as TextView).text.toString())
    }

    @Test
    fun failingWeatherServerShowsTheListsErrorState() {
        // The answer is registered before the tab opens, so even the first weather/current request
        // receives a 500.
        ContentServer.answer("weather/current", 500)
        openWeatherTab()
        val weather = ViewModelProvider(driver.current as FragmentActivity).get(WeatherViewModel::class.java)
        assertNull(weather.weatherData.value)
        assertEquals(0, list().adapter?.itemCount)
        val screen = driver.screen()
        // Passing the screen dump as the message prints the visible view tree if the error text is
        // missing.
        assertTrue(screen, screen.contains(driver.app.getString(R.string.data_error_msg)))
        // This shows the request was sent and failed, not that it never went out.
        assertTrue(ContentServer.requests.any { it.startsWith("GET /weather/current") })
    }
}
