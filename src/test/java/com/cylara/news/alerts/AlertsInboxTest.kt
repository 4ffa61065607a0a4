/*
 * Drives the home screen's Alerts tab through AppDriver against the content server and checks the
 * unread badge and the inbox list. Each test starts the server, builds a new driver, clears the
 * cached singletons with startAsNewInstall and stores the served manifest and navigation before
 * any screen opens. Teardown closes the driver's activities and resets the server, so nothing
 * carries into the next test.
 */
package com.cylara.news.alerts

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.host.AppDriver
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.server.ContentServer
import com.cylara.news.startAsNewInstall
import com.cylara.news.storeServedManifestAndNavigation
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.urbanairship.UAirship
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Alerts tab of the home screen (AlertsInboxFragment) with the inbox the server holds. */
@RunWith(RobolectricTestRunner::class)
class AlertsInboxTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        ContentServer.start()
        driver = AppDriver()
        // startAsNewInstall needs driver.app, so it runs only after the driver exists. The
        // manifest and navigation are stored after the singletons are cleared.
        startAsNewInstall(driver.app)
        // What the splash stores before it opens home.
        storeServedManifestAndNavigation()
    }

    @After
    fun tearDown() {
        driver.closeAll()
        ContentServer.reset()
    }

    private fun openInbox() {
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        driver.tap("Alerts")
    }

    /** The dot HomeFragment adds to the Alerts tab. */
    private fun alertsBadge(): View {
        // Walks up the parent chain from the view showing "Alerts" to the BottomNavigationItemView
        // that holds it. The badge is that item's last child, so the lookup depends on the dot
        // being added after the item's own views.
        val tab = generateSequence(driver.find("Alerts")) { it.parent as? View }.first { it is BottomNavigationItemView } as ViewGroup
        return tab.getChildAt(tab.childCount - 1)
    }

    @Test
    fun theTabShowsABadgeForUnreadMessagesUntilTheInboxIsOpened() {
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        assertEquals(View.VISIBLE, alertsBadge().visibility)
        driver.tap("Alerts")
        // Opening the inbox hides the dot. The next launch checks that it stays hidden on a new
        // HomeActivity, not only on the open fragment.
        assertEquals(View.GONE, alertsBadge().visibility)
        // Home again: no message has arrived since the inbox was opened.
        driver.launch(Intent(driver.app, HomeActivity::class.java))
        assertEquals(View.GONE, alertsBadge().visibility)
    }

    @Test
    fun listsTheMessagesNewestFirstWithoutTheExpiredOneAndOpensATappedOne() {
        openInbox()
        val screen = driver.screen()
        val newest = screen.indexOf("Lake Shore Drive lanes reopen after overnight repairs")
        assertTrue(screen, newest >= 0 && newest < screen.indexOf("Snow expected across the city by Sunday night"))
        assertTrue(screen, !screen.contains("Expressway ramp closed for the weekend"))
        // The inbox holds exactly these two ids, so the expired message is missing from the SDK's
        // inbox too, not only from the list.
        assertEquals(setOf("inbox-1001", "inbox-1002"), UAirship.shared().inbox.messageIds)

        val list = driver.find("#list") as ListView
        // Position 0 is the newest message, by the order checked above. settle lets the article
        // screen start before it is checked.
        list.performItemClick(list.getChildAt(0), 0, 0)
        driver.settle()
        assertTrue(driver.screen(), driver.current is ArticleDetailActivity)
        assertTrue(driver.screen(), driver.screen().contains("Crews work on the northbound lanes near Fullerton Avenue."))
    }
}
