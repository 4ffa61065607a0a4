/*
 * Hosts HomeFragment under a toolbar whose drawer toggle uses a badge drawable, with drawer
 * sections taken from NavigationManager. A tap on a drawer section either opens a browser,
 * relaunches this activity so onNewIntent switches the home tab, or opens a feature screen,
 * storing the chosen section in NavigationManager first. Back presses go to the open drawer, then
 * to HomeFragment, then to the default handling. The breaking-news bar's visibility follows the
 * view's own listener callback, except that isTveDeepLinkAtLaunch forces it hidden until
 * updateActionBarDrawableToggle(false) clears the flag.
 */
package com.cylara.news.newnav.home

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.activity.search.SearchActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.databinding.ActivityHomeBinding
import com.cylara.news.home.HomeActivityCallback
import com.cylara.news.model.NavigationMenu
import com.cylara.news.navigation.NavigationAdapter
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.section.Refreshable
import com.cylara.news.other.Launcher
import com.cylara.news.settings.SettingsActivity
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.hamburgerbadge.BadgeDrawerArrowDrawable
import com.cylara.news.view.BreakingNewsView

/**
 * The home screen: toolbar, breaking-news bar and navigation drawer around HomeFragment, which
 * holds the bottom tabs.
 */
class HomeActivity : NbcActivity(), HomeActivityCallback,
    BreakingNewsView.OnBreakingNewsVisibilityChangeListener, Refreshable.Listener {

    /**
     * These three are set in onCreate; any access before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityHomeBinding
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var drawerArrowDrawable: BadgeDrawerArrowDrawable

    /**
     * Set when the app is opened straight onto live TV; the breaking-news bar then stays hidden
     * until another tab is chosen.
     */
    private var isTveDeepLinkAtLaunch = false
    /**
     * Only stored and read through the getter and setter below; nothing else in this class reads
     * it.
     */
    private var trackHomePageView = false

    /**
     * Reads through binding, so it must not be used before onCreate has run.
     */
    val breakingNewsView: BreakingNewsView
        get() = binding.breakingNewsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewBinding(R.layout.activity_home, OVERLAY_TOOLBAR)
        setEmptyTitle()

        drawerArrowDrawable = BadgeDrawerArrowDrawable(this)
        drawerToggle = ActionBarDrawerToggle(this, binding.drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // Replacing the toggle's own drawable is what lets updateActionBarDrawableToggle recolor
        // the icon that is actually shown.
        drawerToggle.drawerArrowDrawable = drawerArrowDrawable
        // With the back arrow shown instead of the drawer icon, the toolbar button goes back.
        drawerToggle.toolbarNavigationClickListener = View.OnClickListener { onBackPressed() }
        // Registered as a drawer listener so the icon animates with the drawer's slide.
        binding.drawerLayout.addDrawerListener(drawerToggle)
        showHomeButton()
        drawerToggle.syncState()
        // Starts on the navy icon used by every tab but live TV.
        updateActionBarDrawableToggle(false)

        // Before any menu has loaded this is null and the drawer keeps no sections.
        NavigationManager.getInstance().navigationMenus?.let {
            binding.navigationLayout.setNavigationMenus(it)
        }
        binding.navigationLayout.setOnNavigationItemSelectionListener(navigationItemSelectionListener)
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                // The selected section may have changed since the drawer was last shown.
                binding.navigationLayout.refresh()
                AnalyticsManager.getInstance().trackAction("open", "navigation drawer")
            }
        })

        binding.breakingNewsView.setOnBreakingNewsVisibilityChangeListener(this)
        // The visibility listener is set first so that the result of this request reaches
        // onBreakingNewsVisibilityChanged.
        binding.breakingNewsView.getBreakingNewsData()

        // On recreation the fragment manager restores HomeFragment itself; replacing it again
        // would build a second instance and drop the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, HomeFragment.newInstance(), HOME_FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Synced again here, after the drawer's saved open or closed state has been restored, so
        // the icon matches it.
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the toggle reload its resources for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * A new launch of home (a push, a deep link, a tap on live TV or weather elsewhere) reuses
     * this screen and picks the tab its extras ask for.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without this, getIntent() would keep returning the intent the activity was first created
        // with.
        setIntent(intent)
        homeFragment?.handleNavigation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While the drawer icon shows, the toggle takes the home button and opens or closes the
        // drawer; with the back arrow it returns false and the next check goes back.
        if (drawerToggle.isDrawerIndicatorEnabled && drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Order matters: an open drawer only closes, and HomeFragment returning true means it used
        // the press itself.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        if (homeFragment?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Null until the transaction in onCreate has run, and whenever no fragment carries the tag.
     */
    private val homeFragment: HomeFragment?
        get() = supportFragmentManager.findFragmentByTag(HOME_FRAGMENT_TAG) as HomeFragment?

    /**
     * Shows the back arrow instead of the drawer icon (true), or the drawer icon again.
     */
    fun showBackButton(show: Boolean) {
        drawerToggle.isDrawerIndicatorEnabled = !show
        // Home-as-up stays on in both cases; only the indicator flag decides between drawer icon
        // and back arrow.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle.syncState()
    }

    /**
     * The live TV tab has a black toolbar, so the drawer icon turns white there.
     */
    fun updateActionBarDrawableToggle(isLiveTVSelected: Boolean) {
        if (!isLiveTVSelected) {
            // Any tab other than live TV ends the launch-time hiding, so later visibility changes
            // can show the bar again.
            isTveDeepLinkAtLaunch = false
        }
        drawerArrowDrawable.color = ContextCompat.getColor(this, if (isLiveTVSelected) R.color.white else R.color.navy_blue)
    }

    fun setBreakingBarVisibilityOnTVEDeepLinkAtLaunch() {
        // The flag is set before hiding so that a later visible callback is hidden too.
        isTveDeepLinkAtLaunch = true
        binding.breakingNewsView.hide(false)
    }

    fun getTrackHomePageView(): Boolean = trackHomePageView

    fun setTrackHomePageView(trackHomePageView: Boolean) {
        this.trackHomePageView = trackHomePageView
    }

    /**
     * The drawer can't be opened while the radar map is pulled open.
     */
    fun updateNavigationDrawerEnabled(enabled: Boolean) {
        disableDrawer(!enabled)
    }

    override fun disableDrawer(disable: Boolean) {
        // Locked closed stops the swipe as well as the icon; with the indicator off the toolbar
        // shows the back arrow, whose tap goes to onBackPressed. showBackButton also writes the
        // indicator flag, so the last call of the two wins.
        binding.drawerLayout.setDrawerLockMode(
                if (disable) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
        drawerToggle.isDrawerIndicatorEnabled = !disable
        drawerToggle.syncState()
    }

    override fun onBreakingNewsVisibilityChanged(visible: Boolean) {
        // For example, visible true while the app was opened on live TV still hides the bar.
        if (visible && !isTveDeepLinkAtLaunch) {
            binding.breakingNewsView.show(false)
        } else {
            binding.breakingNewsView.hide(false)
        }
    }

    /**
     * A feed refresh also refreshes the breaking-news bar.
     */
    override fun onRefresh() {
        binding.breakingNewsView.refresh()
    }

    private val navigationItemSelectionListener = object : NavigationAdapter.OnNavigationItemSelectionListener {
        override fun onHeaderSelected(view: View) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            when (view.id) {
                // Other header views only close the drawer.
                R.id.search_text -> startActivity(SearchActivity.getIntent(this@HomeActivity, "navigation drawer"))
                R.id.settings_text -> startActivity(SettingsActivity.getIntent(this@HomeActivity))
            }
        }

        override fun onNavigationSectionSelected(section: NavigationMenu, subsection: NavigationMenu?) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            // A chosen sub-section takes precedence over its parent section for tracking and
            // routing.
            val target = subsection ?: section
            AnalyticsManager.getInstance().trackAction(target.title, "navigation drawer")
            when (target.type) {
                // A link opens its location in a browser and leaves the selected section
                // unchanged.
                ArticleUtils.TYPE_LINK -> Launcher.launchBrowserActivity(this@HomeActivity, target.location)
                // Sections that are home tabs switch the tab instead of opening a new screen.
                ArticleUtils.TYPE_HOME, ArticleUtils.TYPE_WEATHER_FORECAST, ArticleUtils.TYPE_LIVE_TV -> {
                    // Stored before the relaunch so NavigationManager.getSection already returns
                    // the new section when the tab switches.
                    NavigationManager.getInstance().setSelectedSection(section, subsection)
                    // Weather and live TV are asked for by boolean extras; home carries the
                    // section itself under ARG_SECTION.
                    val intent = when (target.type) {
                        ArticleUtils.TYPE_WEATHER_FORECAST -> Intent(this@HomeActivity, HomeActivity::class.java)
                                .putExtra("GO_TO_WEATHER", true)
                        ArticleUtils.TYPE_LIVE_TV -> Intent(this@HomeActivity, HomeActivity::class.java)
                                .putExtra("TVE_WATCH_LIVE_TV_NOW", true)
                        else -> getIntent(this@HomeActivity, target)
                    }
                    // With both flags, screens above the existing HomeActivity close and it
                    // receives the intent in onNewIntent instead of a new instance being created.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(intent)
                }
                else -> {
                    // Any other type opens a separate feature screen for the target.
                    NavigationManager.getInstance().setSelectedSection(section, subsection)
                    Launcher.launchFeatureActivity(this@HomeActivity, target)
                }
            }
        }
    }

    companion object {
        private const val ARG_SECTION = "section"
        /**
         * The same tag is used when adding HomeFragment and when looking it up, so both must stay
         * in step.
         */
        private const val HOME_FRAGMENT_TAG = "HomeFragment"

        /**
         * @param section the section to open home on (its type picks the tab); null for the
         * stored home page
         */
        @JvmStatic
        fun getIntent(context: Context, section: NavigationMenu?): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(ARG_SECTION, section)
            return intent
        }

        @JvmStatic
        fun getIntent(context: Context, section: NavigationMenu?, flags: Int): Intent {
            // The flags are added to those the two-argument getIntent sets, which are none.
            return getIntent(context, section).addFlags(flags)
        }
    }
}
