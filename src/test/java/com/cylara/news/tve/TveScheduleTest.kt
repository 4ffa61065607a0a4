/*
 * Checks the full TV schedule screen against a served day of programmes, with the default time
 * zone forced to America/Chicago and restored afterwards. setUp fetches and stores the manifest
 * through the app's own API client and fills the schedule's {today} placeholder with a fixed date.
 * It then opens the screen once, so both tests inspect the rows and requests that one launch
 * produced. The tall screen qualifier gives the list room to lay out the rows the first test
 * reads.
 */
package com.cylara.news.tve

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.host.AppDriver
import com.cylara.news.server.ContentServer
import com.cylara.news.tve.schedule.TveScheduleActivity
import com.cylara.news.utils.ManifestUtils
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The full TV schedule screen (TveScheduleActivity) against the content server's listings, on a
 * device set to Chicago time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class TveScheduleTest {
    private lateinit var driver: AppDriver
    /**
     * Read when the test instance is built, before setUp changes the default, so tearDown can put
     * back the device's zone.
     */
    private val deviceZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // Set before anything is fetched or formatted, so every time the screen shows is in
        // Chicago local time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        ContentServer.start()
        driver = AppDriver()
        // A synchronous call on the test thread, so the manifest is stored before the screen
        // opens.
        ManifestUtils.getInstance().storeManifest(ApiClient.nbcApiService.getManifest().execute().body())
        // The served day of programmes, dated Monday 2 June 2025 (summer time in Chicago).
        ContentServer.answer("tv/schedule", 200,
            File(ContentServer.dataDir, "tv/schedule.json").readText().replace("{today}", "2025-06-02"))
        driver.launch(TveScheduleActivity.getIntent(driver.app))
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
        TimeZone.setDefault(deviceZone)
    }

    @Test
    fun listsTheServersProgrammesInLocalTime() {
        val list = driver.current!!.findViewById<RecyclerView>(R.id.tv_schedule_list)
        // Only laid-out children are read. Each row joins whichever of date, time and title views
        // it has, so header rows give just the date.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.schedule_date, R.id.schedule_time, R.id.schedule_title)
                .mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }.joinToString(" ")
        }
        // Date headers are followed by time-and-title rows. The first entry after the header shows
        // "On now" in place of a time.
        assertEquals(listOf("Sun, Jun 1", "On now Prime Time", "10:00 PM Cylara News at 10pm", "10:35 PM Late Night",
            "Mon, Jun 2", "12:00 AM Overnight", "6:00 AM Cylara News Today", "10:00 AM Cylara News at 10am"), rows.take(8))
    }

    @Test
    fun asksForTheNext24HoursInUtc() {
        // single() fails unless exactly one schedule request was made.
        val request = ContentServer.requests.single { it.startsWith("GET /tv/schedule?") }
        // Splits the query into name-value pairs and URL-decodes each value before parsing it as a
        // time.
        val query = request.substringAfter('?').split("&").associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // The 'Z' is a literal in the pattern, and parsing happens in UTC, matching how the
        // request times are written.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'H:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val from = utc.parse(query["from"]!!)!!.time
        val to = utc.parse(query["to"]!!)!!.time
        // The start must be within 2 minutes (120,000 ms) of the moment the test checks.
        assertTrue(Math.abs(System.currentTimeMillis() - from) < 120_000)
        // Both ends are whole minutes, read a moment apart.
        assertTrue(to - from in 24 * 3600_000L..24 * 3600_000L + 60_000)
    }
}
