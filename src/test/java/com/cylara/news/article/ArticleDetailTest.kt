/*
 * Opens the article pager the way a tapped feed story does, then checks article bodies, link
 * handling and the interstitial overlay. Setup stores the served manifest with interstitials off.
 * It then fetches articles 1001 to 1003 into one module and caches it in Global under SECTION. The
 * activity reads its pages from that key, so the cache must be filled before open. Teardown
 * removes the cached section.
 */
package com.cylara.news.article

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.BrowserActivity
import com.cylara.news.adapter.ArticleViewPagerAdapter
import com.cylara.news.api.ApiClient
import com.cylara.news.fragment.BrowserFragment
import com.cylara.news.host.AppDriver
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.other.Global
import com.cylara.news.server.ContentServer
import com.cylara.news.utils.ManifestUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The article pager (ArticleDetailActivity) over a section's cached articles, as a tap on a feed
 * story opens it, with the articles and manifest the content server holds.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleDetailTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        driver = AppDriver()
        // The manifest and article fetches below need the server running.
        ContentServer.start()
        // A count of 0 keeps the overlay off, except in the test that reloads the manifest with 2.
        loadManifest(articleInterstitial = 0)
        // The feed caches a section's modules under the section key; the pager reads them there.
        val manifest = ManifestUtils.getInstance().manifest
        val module = ItemModule()
        module.moduleID = "1"
        module.title = "Local"
        // The path is set on the module's existing section object, so ItemModule must already hold
        // one.
        module.section.path = "/news/local"
        listOf("1001", "1002", "1003").forEach {
            // Articles are added in id order, so pager position 0 is 1001, position 1 is 1002 and
            // position 2 is 1003.
            module.items.add(ApiClient.nbcApiService.getArticle(manifest.appBaseUrls.getContentUrl(it)).execute().body()!!)
        }
        Global.getInstance().putArticles(SECTION, NavigationMenuModule().apply { modules = arrayListOf(module) })
    }

    @After
    fun tearDown() {
        driver.closeAll()
        Global.getInstance().removeArticles(SECTION)
        ContentServer.reset()
    }

    private fun loadManifest(articleInterstitial: Int) {
        val manifest = ApiClient.nbcApiService.getManifest().execute().body()!!
        // The served value is overridden before storing, so the activity sees this count.
        manifest.advertising.articleInterstitial = articleInterstitial
        ManifestUtils.getInstance().storeManifest(manifest)
    }

    private fun open(articleId: String): ArticleDetailActivity {
        // The extras Launcher.launchDetailActivityForArticle gives a tapped feed story.
        val intent = Intent(driver.app, ArticleDetailActivity::class.java)
            .putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, articleId)
            .putExtra(ArticleDetailActivity.EXTRA_SECTION_KEY, SECTION)
        return driver.launch(intent) as ArticleDetailActivity
    }

    private fun ArticleDetailActivity.pageBody(): WebView {
        // The primary item is the fragment of the current page. Its web view holds the rendered
        // article, which the tests read through the last loadDataWithBaseURL call.
        val page = (binding.viewPager.adapter as ArticleViewPagerAdapter).getPrimaryItem()!!
        return page.requireView().findViewById(R.id.web_view)
    }

    private fun ArticleDetailActivity.swipeTo(position: Int) {
        binding.viewPager.currentItem = position
        // settle runs the pending work, so the new page has become the primary item before it is
        // read.
        driver.settle()
    }

    @Test
    fun articleShowsTheServersTextAndSwipeShowsTheNextArticle() {
        val activity = open("1001")
        val first = shadowOf(activity.pageBody()).lastLoadDataWithBaseURL.data
        assertTrue(first.contains("Lake Shore Drive Lanes Reopen After Overnight Repairs"))
        assertTrue(first.contains("By Dana Reyes"))
        assertTrue(first.contains("All northbound lanes of Lake Shore Drive"))

        activity.swipeTo(1)
        val second = shadowOf(activity.pageBody()).lastLoadDataWithBaseURL.data
        assertTrue(second.contains("Snow Expected Across the City by Sunday Night"))
        assertTrue(second.contains("By Marcus Bell"))
    }

    @Test
    fun webLinkInTheArticleOpensTheBrowserOnThatUrl() {
        val activity = open("1001")
        val body = activity.pageBody()
        val link = ContentServer.base + "pages/road-closures.html"
        // A tap on the link in the body goes to the body's web client.
        @Suppress("DEPRECATION")
        shadowOf(body).webViewClient.shouldOverrideUrlLoading(body, link)
        driver.settle()

        val browser = driver.current as BrowserActivity
        assertEquals(link, browser.intent.getStringExtra("url"))
        val page = browser.supportFragmentManager.findFragmentById(R.id.nbcLayout) as BrowserFragment
        val loaded = shadowOf(page.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // startsWith lets the browser add to the url it loads.
        assertTrue(loaded, loaded.startsWith(link))
    }

    @Test
    fun linkToAnArticleTheServerDoesNotHoldShowsTheNotAvailableError() {
        val activity = open("1001")
        val body = activity.pageBody()
        @Suppress("DEPRECATION")
        shadowOf(body).webViewClient.shouldOverrideUrlLoading(body,
            ContentServer.base + "news/local/water-main-break-near-north-side/1999/")
        driver.settle()

        // The last path segment, 1999, is requested as contentId=1999. The server doesn't hold it,
        // so the pager stays open and shows the unavailable message.
        assertTrue(ContentServer.requests.any { it.contains("content?contentId=1999") })
        assertTrue(driver.current is ArticleDetailActivity)
        assertNotNull(driver.find("Story unavailable"))
        assertNotNull(driver.find("This story is no longer available."))
    }

    @Test
    fun interstitialCoversTheArticleOnEveryConfiguredPageSelection() {
        // With 2, the overlay shows on every second page selection, counting the opening page as
        // the first. Open (1) shows no overlay, the swipe to 1 (2) shows it, the swipe to 2 (3)
        // doesn't, and the swipe back to 1 (4) shows it again.
        loadManifest(articleInterstitial = 2)
        val activity = open("1001")
        assertFalse(activity.isAdVisible)

        activity.swipeTo(1)
        assertTrue(activity.isAdVisible)
        // A touch on the overlay closes it.
        val overlay = driver.find("#swipe_image")!!.parent as View
        // A single ACTION_UP at the origin closes it; no ACTION_DOWN is sent first.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertFalse(activity.isAdVisible)

        activity.swipeTo(2)
        assertFalse(activity.isAdVisible)
        activity.swipeTo(1)
        assertTrue(activity.isAdVisible)
    }

    private companion object {
        /**
         * Setup caches the module under this key, the activity reads it from there, and teardown
         * removes it.
         */
        const val SECTION = "local"
    }
}
