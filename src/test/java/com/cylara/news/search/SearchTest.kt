/*
 * Drives the search screen the way a user reaches it. setUp starts the content server, stores the
 * served manifest and navigation, opens home, taps Search and confirms the search screen is
 * showing. search() types a query and taps the search icon. The assertions read the rendered
 * screen text and the server's request log, which searches() narrows to search calls. tearDown
 * closes every activity and resets the server after each test.
 */
package com.cylara.news.search

import android.content.Intent
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.search.SearchActivity
import com.cylara.news.host.AppDriver
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.storeServedManifestAndNavigation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Article search (SearchActivity) from the News tab's search action, over the articles the server holds. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // Stored before HomeActivity launches, because the test opens home directly and does not
        // pass through the splash that normally stores these.
        storeServedManifestAndNavigation()
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        driver.tap("Search")
        // Each test begins on the search screen. If the Search tap stopped reaching it, setUp
        // fails here instead of in a later assertion.
        assertTrue(driver.current is SearchActivity)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    private fun search(text: String) {
        driver.type("#search_text", text)
        driver.tap("#search_icon")
    }

    /**
     * Log entries start with the method and path, so only search calls are counted. Manifest,
     * navigation and other loads leave the counts unchanged.
     */
    private fun searches() = ContentServer.requests.filter { it.startsWith("GET /search") }

    @Test
    fun searchListsTheMatchingArticlesAndATapOpensOne() {
        search("morning")

        val screen = driver.screen()
        assertTrue(screen, screen.contains("Lake Shore Drive lanes reopen after overnight repairs"))
        assertTrue(screen, screen.contains("Snow expected across the city by Sunday night"))
        // Both matches fit on one page, so no "more" control is expected. Compare the full-page
        // case below.
        assertTrue(screen, screen.contains("Results: 2"))
        assertNull(driver.find("#search_more"))

        driver.tap("Snow expected across the city by Sunday night")
        assertTrue(driver.current is ArticleDetailActivity)
        // The tapped row passes its article id to the detail screen as the EXTRA_ARTICLE_ID
        // string.
        assertEquals("1002", driver.current!!.intent.getStringExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID))
    }

    @Test
    fun aWordNoArticleHoldsShowsNoResultsAndABlankQueryIsNotSent() {
        search("volcano")
        assertNotNull(driver.screen(), driver.find("No results found."))
        // The unmatched word is still sent, once.
        assertEquals(1, searches().size)

        search("   ")
        // A whitespace-only query sends no request, so the count stays at the single earlier call.
        assertEquals(1, searches().size)
    }

    @Test
    fun aFullPageOffersTheNextPage() {
        val hit = """{"id": 1001, "title": "Lake Shore Drive lanes reopen", "typeName": "Article"}"""
        // Ten identical hits against a total of 12 fill the first page and leave 2, so the screen
        // should offer the next page.
        ContentServer.answer("search", 200,
            """{"metaData": {"totalResults": 12}, "results": [${List(10) { hit }.joinToString(",")}]}""")
        search("lanes")

        // Scrolled first so that the more control at the end of the list is laid out and can be
        // found.
        driver.scroll("#search_results")
        driver.tap("#search_more")

        // The next-page request repeats the query text, moved to page 2.
        assertTrue(searches().last(), searches().last().contains("q=lanes&page=2"))
    }
}
