/*
 * Drives the featured clips screen and the video screen a tap opens under Robolectric, against the
 * local content server. Each test starts the server, fetches and stores the manifest through
 * ApiClient, and then launches FeaturedClipsActivity through AppDriver. Teardown closes every
 * activity before resetting the server for the next test. The player helpers read views from the
 * current activity's video layout. The last test calls the video service directly to check how a
 * SMIL answer becomes the video's fields.
 */
package com.cylara.news.video

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.cylara.news.R
import com.cylara.news.activity.VideoDetailActivity
import com.cylara.news.api.ApiClient
import com.cylara.news.host.AppDriver
import com.cylara.news.server.ContentServer
import com.cylara.news.tve.featuredclips.FeaturedClipsActivity
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.NbcVideoLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Featured clips (FeaturedClipsActivity) and the video screen a tap opens (VideoDetailActivity), with
 * the clip's SMIL metadata from the content server's video service.
 */
@RunWith(RobolectricTestRunner::class)
class VideoDetailTest {
    /**
     * A new driver is made in each setUp, so it holds only this test's activities and the media
     * players they prepared.
     */
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // The manifest is fetched synchronously with execute() and stored before launch, so it is
        // already in place when FeaturedClipsActivity is created; !! is absent, so a null body is
        // stored as is.
        ManifestUtils.getInstance().storeManifest(ApiClient.nbcApiService.getManifest().execute().body())
        driver.launch(FeaturedClipsActivity.getIntent(driver.app))
    }

    @After
    fun tearDown() {
        // Activities are destroyed first, while the server is still up; the reset follows.
        driver.closeAll()
        ContentServer.reset()
    }

    /**
     * This throws when no activity is open, and it looks in whichever activity is current, so it
     * is meant for use after a clip has been tapped.
     */
    private fun player(): NbcVideoLayout = driver.current!!.findViewById(R.id.video_layout)

    /**
     * Only the layout's direct children are searched, not deeper descendants; first throws when
     * none is of the type, which fails the test instead of yielding null.
     */
    private fun <T : View> child(type: Class<T>): T =
        player().let { p -> (0 until p.childCount).map { p.getChildAt(it) }.first { type.isInstance(it) } }.let(type::cast)

    @Test
    fun tappedClipPlaysTheStreamFromItsMetadata() {
        // The driver's tap settles afterwards, so the new activity and its requests have run
        // before the asserts.
        driver.tap("Lakefront trail reopens after storm repairs")
        assertTrue(driver.current is VideoDetailActivity)
        assertEquals("Lakefront trail reopens after storm repairs",
            driver.current!!.findViewById<TextView>(R.id.title).text.toString())
        // The Robolectric shadow records the URI that the app handed the VideoView.
        val videoView = shadowOf(child(VideoView::class.java))
        assertEquals(ContentServer.base + "streams/clip-3101/master.m3u8", videoView.videoURIString)
        // AppDriver prepares one MediaPlayer per view and URI while settling, so single() also
        // checks that the clip was prepared exactly once.
        assertTrue(driver.mediaPlayers.single().isPlaying)
        assertEquals(View.GONE, child(ProgressBar::class.java).visibility)
    }

    @Test
    fun clipWithoutMetadataShowsThePlayerError() {
        driver.tap("Transit board votes on new bus routes")
        // The trailing ? leaves the query open, so whatever parameters the app adds still match.
        assertTrue(ContentServer.requests.any { it.startsWith("GET /video/clip-3103?") })
        // With no URI on the view, AppDriver prepares no player for it.
        assertNull(shadowOf(child(VideoView::class.java)).videoURIString)
        assertEquals(View.GONE, child(ProgressBar::class.java).visibility)
        // The controller shows with its controls disabled.
        assertFalse(player().findViewById<View>(R.id.pause).isEnabled)
    }

    @Test
    fun smilDocumentIsReadIntoTheVideo() {
        // This call needs no activity; !! fails the test on an empty body.
        val video = ApiClient.videoApiService.getVideo("clip-3102").execute().body()!!
        assertEquals(ContentServer.base + "streams/clip-3102/master.m3u8", video.url)
        assertEquals("Neighborhood food pantry doubles its hours", video.title)
        assertEquals("clip-3102", video.videoAssetId)
        // A delta of 0.0 demands the exact duration.
        assertEquals(128.0, video.durationInSec, 0.0)
        assertEquals("pid=clip-3102|cid=cylara-news", video.trackingData)
        assertEquals(ContentServer.base + "streams/clip-3102/captions.vtt", video.textStreamUrl)
        assertEquals("text/vtt", video.textStreamMimeType)

        // The first video wins, spaces in a source are escaped, and a ref title stands in for a
        // missing video title.
        ContentServer.answer("video/clip-x", 200, """<smil><body><seq>
            <video src="http://localhost/a b.m3u8" guid="x"/><video src="http://localhost/second.m3u8" title="Second"/>
            <ref src="a" title="From the ref"/>
            </seq></body></smil>""")
        // This request receives the answer just registered for video/clip-x.
        val other = ApiClient.videoApiService.getVideo("clip-x").execute().body()!!
        // The space in the first source comes back as %20, and the second video's source and title
        // are not used.
        assertEquals("http://localhost/a%20b.m3u8", other.url)
        assertEquals("From the ref", other.title)
    }
}
