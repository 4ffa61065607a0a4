/*
 * Each test stores a served manifest with a chosen gallery ad interval and opens an article. It
 * then taps a trending gallery story and checks the gallery pager's pages, captions, titles and
 * metadata. openGalleryFromTrending must run first, because swipeTo is an extension on the
 * activity it returns. Both helpers idle the main looper for 200 ms so the caption measurement has
 * run before any assertion. tearDown closes every screen the driver opened and resets the server
 * after each test.
 */
package com.cylara.news.gallery

import android.content.Intent
import android.os.Looper
import android.view.View
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.api.ApiClient
import com.cylara.news.host.AppDriver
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
import java.time.Duration

/**
 * The photo gallery screen (GalleryDetailActivity), opened from a trending gallery story below an
 * article, with the gallery the content server holds.
 */
@RunWith(RobolectricTestRunner::class)
class GalleryDetailTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        driver = AppDriver()
        ContentServer.start()
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    /**
     * The manifest is fetched through the real API client, so the server must already be started
     * in setUp. It has to be stored before the launch so the gallery reads the overridden value.
     */
    private fun openGalleryFromTrending(galleryInterstitial: Int): GalleryDetailActivity {
        val manifest = ApiClient.nbcApiService.getManifest().execute().body()!!
        // This is the number of images per ad page. With 2 and three images, the second test
        // expects one ad page after the second image.
        manifest.advertising.galleryInterstitial = galleryInterstitial
        ManifestUtils.getInstance().storeManifest(manifest)
        driver.launch(Intent(driver.app, ArticleDetailActivity::class.java)
            .putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, "1001")
            .putExtra(ArticleDetailActivity.EXTRA_IS_TABOOLA_ORGANIC, true))
        // The title is a trending gallery story listed below article 1001. If the tap opened
        // anything other than the gallery, the cast on the next line throws ClassCastException.
        driver.tap("Photos: Holiday Lights Along the Riverwalk")
        val gallery = driver.current as GalleryDetailActivity
        // The caption is laid out, then measured a moment later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return gallery
    }

    /**
     * Setting currentItem jumps the pager directly instead of swiping. settle and the 200 ms idle
     * let the new page's caption be laid out and measured, as on opening.
     */
    private fun GalleryDetailActivity.swipeTo(position: Int) {
        binding.galleryPager.currentItem = position
        driver.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun galleryShowsTheFirstCaptionAndTheNextOnSwipe() {
        // 5 is more than the gallery's three images, so no ad page falls between them and
        // positions 0 and 1 are both images.
        val gallery = openGalleryFromTrending(galleryInterstitial = 5)
        assertEquals(View.VISIBLE, gallery.binding.imageCaptionText.visibility)
        assertEquals("The Wabash Avenue bridge was lit in red and green on Friday night.",
            gallery.binding.imageCaptionText.text.toString())
        assertEquals("Lights on the bridge", gallery.binding.imageTitleText.text.toString())

        gallery.swipeTo(1)
        assertEquals("Skaters circled the rink next to the river.", gallery.binding.imageCaptionText.text.toString())
        assertEquals("Skaters at the plaza", gallery.binding.imageTitleText.text.toString())
    }

    @Test
    fun anAdPageFollowsEveryConfiguredNumberOfImages() {
        val gallery = openGalleryFromTrending(galleryInterstitial = 2)
        // Three images with an ad page after the second: four pages.
        assertEquals(4, gallery.binding.galleryPager.adapter!!.count)
        assertTrue(gallery.toolbar!!.title.toString(), gallery.toolbar!!.title.toString().contains("4"))

        // Position 2 is the ad page that follows images 0 and 1, so the image metadata is hidden.
        // Position 3 is the third image, so the metadata and its caption show again.
        gallery.swipeTo(2)
        assertEquals(View.GONE, gallery.binding.imageMetadataLayout.visibility)
        gallery.swipeTo(3)
        assertEquals(View.VISIBLE, gallery.binding.imageMetadataLayout.visibility)
        assertEquals("A youth choir sang carols by the water taxi stop.", gallery.binding.imageCaptionText.text.toString())
    }
}
