/*
 * The News tab is tested in three ways: how the repository merges the home section's modules with
 * the first page of latest stories, how scrolling loads later pages, and what a module title
 * opens. setUp stores the manifest and navigation the way the splash does, because HomeActivity
 * and latestUrl read them. The screen tests compare the order of visible text and the
 * TopStoriesViewModel's page counter. The merge tests serve canned JSON through
 * ContentServer.answer and observe ArticleRepository.getLatestModule until driver.settle delivers
 * a result.
 */
package com.cylara.news.newnav.section.topstories

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.api.ApiClient
import com.cylara.news.data.Resource
import com.cylara.news.data.Status
import com.cylara.news.data.repository.ArticleRepository
import com.cylara.news.host.AppDriver
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.newnav.section.SectionActivity
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.newnav.section.subsection.SubsectionFragment
import com.cylara.news.other.UrlHelper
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
import org.robolectric.annotation.Config

/** The News tab: the home modules merged with the latest stories, paging, and module taps. */
@RunWith(RobolectricTestRunner::class)
class TopStoriesFeedTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // What the splash stores before it opens home: the manifest and the navigation.
        ManifestUtils.getInstance().storeManifest(ApiClient.nbcApiService.getManifest().execute().body())
        // The navigation URL comes from the manifest stored on the line above, so this order is
        // required.
        NavigationManager.getInstance().setNavigationMenus(ApiClient.nbcApiService
            .getNavigationResponse(ManifestUtils.getInstance().manifest.appUrls.navigation).execute().body()!!)
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    private fun openNewsTab(): RecyclerView {
        driver.launch(HomeActivity.getIntent(driver.app, null))
        return driver.find("#section_recycler_view") as RecyclerView
    }

    /**
     * The page number is added to the latest-stories URL. The request log shows it as
     * "/latest?page=N".
     */
    private fun latestUrl(page: Int) =
        UrlHelper.addParams(ManifestUtils.getInstance().manifest.appBaseUrls.reverseChron, page.toString())

    private fun fetch(url: String) = ApiClient.nbcApiService.getArticles(url).execute().body()!!

    /**
     * Asking with the same activity as owner returns the view model the screen itself uses, so
     * page reflects the screen's state.
     */
    private fun viewModel() = ViewModelProvider(driver.current as FragmentActivity)[TopStoriesViewModel::class.java]

    /**
     * Only the rows the RecyclerView has laid out are read, which is why some tests use the tall
     * h2400dp configuration.
     */
    private fun feedText(list: RecyclerView): String {
        val all = StringBuilder()
        for (i in 0 until list.childCount) all.append(textOf(list.getChildAt(i))).append('\n')
        return all.toString()
    }

    /**
     * Hidden TextViews add nothing, so the text matches what a user could see.
     */
    private fun textOf(v: android.view.View): String = when (v) {
        is android.widget.TextView -> if (v.isShown) v.text.toString() + "\n" else ""
        is android.view.ViewGroup -> (0 until v.childCount).joinToString("") { textOf(v.getChildAt(it)) }
        else -> ""
    }

    @Test
    @Config(qualifiers = "h2400dp")
    fun feedShowsTopStoriesThenLatestThenTheOtherModules() {
        val list = openNewsTab()
        // The first aligned tab's location is the home section whose modules the feed starts with.
        val home = fetch(NavigationManager.getInstance().alignedTabs[0].location).modules
        val latest = fetch(latestUrl(1)).modules[0].items
        val text = feedText(list)

        val topStory = text.indexOf(home[0].items[0].title)
        val firstLatest = text.indexOf(latest[0].title)
        val nextModule = text.indexOf(home[1].title)
        // The expected order is the first top story, then the first latest story, then the second
        // home module's title.
        assertTrue(text, topStory >= 0 && firstLatest > topStory && nextModule > firstLatest)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val list = openNewsTab()
        val page2 = fetch(latestUrl(2)).modules[0].items
        driver.scroll("#section_recycler_view")

        assertTrue(ContentServer.requests.toString(), ContentServer.requests.any { it.contains("/latest?page=2") })
        // page holds the next page to load: after page 2 arrives it reads 3.
        assertEquals(3, viewModel().page)

        // The next page is empty: its number is kept for the next try.
        driver.scroll("#section_recycler_view")
        assertTrue(ContentServer.requests.any { it.contains("/latest?page=3") })
        // Page 3 comes back empty, so the counter stays at 3 and page 2's stories remain in the
        // feed.
        assertEquals(3, viewModel().page)
        assertTrue(feedText(list), feedText(list).contains(page2.last().title))
    }

    @Test
    fun unreachablePageShowsRetryRowAndRetryLoadsIt() {
        val list = openNewsTab()
        // With the server stopped the load fails, page stays at 2 and the feed shows a Retry row.
        ContentServer.stop()
        driver.scroll("#section_recycler_view")
        assertEquals(2, viewModel().page)

        ContentServer.start()
        driver.scroll("#section_recycler_view")
        driver.tap("Retry")
        // After the server restarts, Retry loads the page, the counter advances to 3 and no
        // LOAD_MORE row is left in the adapter.
        assertEquals(3, viewModel().page)
        val adapter = list.adapter as SectionAdapter
        assertTrue((0 until adapter.itemCount).none { adapter.getItemViewType(it) == SectionAdapter.LOAD_MORE })
    }

    @Test
    @Config(qualifiers = "h2400dp")
    fun moduleTitleOpensItsSection() {
        openNewsTab()
        driver.tap("Local")

        assertTrue(driver.current is SectionActivity)
        val fragment = (driver.current as SectionActivity).supportFragmentManager.fragments.single()
        assertTrue(fragment is SubsectionFragment)
        val screen = driver.screen()
        assertTrue(screen, screen.contains("City council approves new bike lanes on the Near West Side"))
    }

    /**
     * Both routes are answered with the given JSON before the call. observeForever needs no
     * lifecycle owner, and settle lets the value arrive. The !! fails the test if nothing was
     * delivered.
     */
    private fun merged(home: String, latest: String): Resource<NavigationMenuModule?> {
        ContentServer.answer("section", 200, home)
        ContentServer.answer("latest", 200, latest)
        var result: Resource<NavigationMenuModule?>? = null
        ArticleRepository.getLatestModule(NewsSection("TopNews", 1, "News", ContentServer.base + "section?path=home"),
            latestUrl(1)).observeForever { result = it }
        driver.settle()
        return result!!
    }

    /**
     * Builds a module whose items have contentIDs "<title>-1" to "<title>-n" and titles "<title>
     * 1" to "<title> n". For example, module("Top", "/x", 2) gives "Top 1" and "Top 2".
     */
    private fun module(title: String, mapping: String, items: Int) =
        """{"title":"$title","mapping":"$mapping","items":[${(1..items).joinToString(",") { """{"contentID":"$title-$it","typeName":"Article","title":"$title $it"}""" }}]}"""

    @Test
    fun latestGoesAfterTopStoriesTrimmedToFiveWithItsUrl() {
        // The top-stories mapping is given in upper case and is still recognised. The latest
        // module goes right after it, is cut from 8 items to 5 and takes latestUrl(1) as its
        // location.
        val result = merged("""{"modules":[${module("Weather", "/home/weather", 1)},${module("Top", "/HOME/TOP-STORIES", 2)},${module("Sports", "/home/sports", 2)}]}""",
            """{"modules":[${module("Latest", "", 8)}]}""")

        assertEquals(Status.SUCCESS, result.status)
        val modules = result.data!!.modules
        assertEquals(listOf("Weather", "Top", "Latest", "Sports"), modules.map { it.title })
        assertEquals((1..5).map { "Latest $it" }, modules[2].items.map { it.title })
        assertEquals(latestUrl(1), modules[2].location)
    }

    @Test
    fun latestGoesThirdWithoutTopStories() {
        // With no top-stories module, the latest module is placed at index 2. Its 3 items are
        // kept, since that is under the limit of 5.
        val result = merged("""{"modules":[${module("A", "/a", 1)},${module("B", "/b", 1)},${module("C", "/c", 1)}]}""",
            """{"modules":[${module("Latest", "/latest", 3)}]}""")

        assertEquals(listOf("A", "B", "Latest", "C"), result.data!!.modules.map { it.title })
        assertEquals(3, result.data!!.modules[2].items.size)
        // With fewer modules than that, the latest stories go last.
        assertEquals(listOf("A", "Latest"), merged("""{"modules":[${module("A", "/a", 1)}]}""",
            """{"modules":[${module("Latest", "/latest", 3)}]}""").data!!.modules.map { it.title })
    }

    @Test
    fun failedLatestCallFailsTheWholeFeed() {
        ContentServer.answer("section", 200, """{"modules":[${module("Top", "/home/top-stories", 1)}]}""")
        // The home section succeeds but the latest call gets a 500, and the whole result is ERROR.
        ContentServer.answer("latest", 500)
        var result: Resource<NavigationMenuModule?>? = null
        ArticleRepository.getLatestModule(NewsSection("TopNews", 1, "News", ContentServer.base + "section?path=home"),
            latestUrl(1)).observeForever { result = it }
        driver.settle()

        assertEquals(Status.ERROR, result!!.status)
    }
}
