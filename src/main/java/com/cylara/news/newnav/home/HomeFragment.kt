/*
 * Hosts the home screen's bottom navigation bar and keeps exactly one child fragment in its
 * container, swapping it as tabs are picked. Tab items come from the activity-scoped
 * HomeViewModel: the tabs observer builds the menu entries and badge views, installs the
 * listeners, shows top stories, then applies any navigation request carried in the activity intent
 * extras. Each selection stores a position in HomeViewModel, whose selected-item LiveData drives
 * the saved home page, the navigation section and the bar, action bar and window colors. The live
 * TV red dot combines the first live-context module, the TVE authentication preference and the
 * current tab, while full-screen video and the weather tab zero the toolbar and bar margins.
 */
package com.cylara.news.newnav.home

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylara.news.R
import com.cylara.news.activity.TwcNotificationActivity
import com.cylara.news.alertsinbox.AlertsInboxFetchListener
import com.cylara.news.alertsinbox.AlertsInboxFragment
import com.cylara.news.alertsinbox.AlertsInboxUtils
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.data.Resource
import com.cylara.news.data.Status
import com.cylara.news.data.repository.BreakingNewsRepository
import com.cylara.news.databinding.FragmentHomeBinding
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.home.HomeActivityCallback
import com.cylara.news.model.Article
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.TabBarItem
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.section.topstories.LiveContextDataViewModel
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.newnav.section.topstories.TopStoriesFragment
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.settings.AppSettings
import com.cylara.news.settings.SettingsFragment
import com.cylara.news.tve.TveFragment
import com.cylara.news.twcalerts.TwcPushMessageParser
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.FragmentStateHelper
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.view.BreakingNewsView.OnBreakingNewsVisibilityChangeListener
import com.cylara.news.weather.MapEventViewModel
import com.cylara.news.weather.VideoPlayerStateModel
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.WeatherFragment

/**
 * Serves as the bottom bar's item listener once the tabs arrive, and as a shared preference
 * listener only when the host is a HomeActivity, since registration happens inside that check in
 * onActivityCreated.
 */
class HomeFragment : NbcFragment(),
    BottomNavigationView.OnNavigationItemSelectedListener, OnSharedPreferenceChangeListener {

    /**
     * Resolved from the activity's ViewModelProvider, so the instance is shared with other
     * fragments of the same activity; the lazy delegate defers the lookup, and activity!! means
     * the first access must happen while attached.
     */
    private val liveStreamingVideoViewModel: LiveStreamingVideoViewModel by lazy {
        ViewModelProvider(activity!!).get(
            LiveStreamingVideoViewModel::class.java
        )
    }

    /**
     * Activity-scoped like the model above; it owns both the tab list and the selected tab that
     * this fragment observes and writes.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(activity!!).get(
            HomeViewModel::class.java
        )
    }

    private val lcbDataViewModel: LiveContextDataViewModel by lazy {
        ViewModelProvider(activity!!).get(
            LiveContextDataViewModel::class.java
        )
    }

    /**
     * Built lazily on first use; only its TVE authentication flag is read here, each time the live
     * TV red dot is recomputed.
     */
    private val appSettings: AppSettings by lazy {
        AppSettings(context!!)
    }
    /**
     * Scoped to this fragment rather than the activity, and assigned only when the host is a
     * HomeActivity.
     */
    private var viewModel: WeatherViewModel? = null
    /**
     * Red dot view inflated into the third bottom bar item when live TV is enabled; it stays null
     * otherwise, so every use goes through a safe call.
     */
    private var liveTvBadgeView: ImageView? = null
    /**
     * First item of the first live-context module while that module has articles, and null after a
     * result without them; its lead media is reused to recompute the red dot on tab changes and
     * authentication changes.
     */
    private var liveContextArticle: Article? = null
    /**
     * Badge inflated into the alerts item view by initAlertInboxBadge; shown or hidden from the
     * unread count fetched on resume.
     */
    private var alertInboxBadgeView: ImageView? = null
    private val mapEventViewModel: MapEventViewModel by lazy {
        ViewModelProvider(activity!!).get(
            MapEventViewModel::class.java
        )
    }
    private val videoPlayerStateObserver: VideoPlayerStateModel by lazy {
        ViewModelProvider(activity!!).get(
            VideoPlayerStateModel::class.java
        )
    }
    /**
     * Receives the map sliding offset from the activity-scoped map model once observation starts
     * in onActivityCreated.
     */
    private val mapOpenedObserver = MapOpenedObserver(this)
    private var isBottomBarAnimating: Boolean = false
    private lateinit var binding: FragmentHomeBinding
    private lateinit var fragmentStateHelper: FragmentStateHelper
    /**
     * Kept so that a repeated alert request does not stack a second dialog while the first is
     * still showing.
     */
    private var weatherAlertDialog: AlertDialog? = null
    /**
     * Top margin in pixels for the activity's fragment container; 0 until onActivityCreated reads
     * the toolbar dimension, or when no context is available then.
     */
    private var toolbarHeight: Int = 0
    /**
     * Bottom margin in pixels for the child container, from 56 dp; used so non-weather content
     * ends above the bar.
     */
    private var bottomNavigationHeight: Int = 0
    /**
     * Tab index: 0 news, 1 weather, 2 live TV, and 3 for alerts or settings when live TV is
     * enabled, otherwise 2. Pushed back into HomeViewModel on each resume.
     */
    private var selectedPosition = 0
    /**
     * Recomputed on every item selection; it picks the dark or light alerts badge asset and feeds
     * the red dot calculation.
     */
    private var isLiveTVSelected: Boolean = false
    private lateinit var tabBarItem: List<TabBarItem>
    private lateinit var settings: AppSettings

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        /**
         * Extras key for a NavigationMenu parcelable that handleNavigation turns into a tab when
         * no other extra matches.
         */
        private const val ARG_SECTION = "section"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created in onAttach so it exists before the first addFragment call, which happens in the
        // tabs observer after onActivityCreated.
        fragmentStateHelper = FragmentStateHelper(childFragmentManager)
        settings = AppSettings(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registered before any layout pass so the bar height is published once, right after the
        // bar is first measured.
        setBottomBarHeight()
        if (activity is HomeActivity) {
            (activity as HomeActivity).let { activity ->
                activity.showBackButton(false)
                activity.setEmptyTitle()
                activity.showHomeButton()
            }
            // The host casts and preference registration only happen with a HomeActivity host; the
            // live-context model is also tied to this fragment's lifecycle only in that case.
            viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
            SharedPreferences.getInstance().preference.registerOnSharedPreferenceChangeListener(
                this
            )
            lifecycle.addObserver(lcbDataViewModel)
        }
        toolbarHeight = context?.resources?.getDimension(R.dimen.toolbar_height)?.toInt() ?: 0
        // Example: at a density of 3, 56 dp becomes 168 px, which is what non-weather tabs use as
        // the bottom margin.
        bottomNavigationHeight = DeviceInfo.getValuesInPixel(56)
        // Each of these observers uses the fragment itself as lifecycle owner, not the view
        // lifecycle, so each lives until the fragment is destroyed.
        mapEventViewModel.slidingOffset.observe(this, mapOpenedObserver)
        videoPlayerStateObserver.isVideoFullScreen.observe(this, videoPlayerObserver)
        // Every emission of the tab list rebuilds menu entries, adds badge views and replaces the
        // child with top stories.
        homeViewModel.tabBarItemsLiveData.observe(this, tabBarItemsObserver)
        homeViewModel.getSelectedTabItem().observe(this, selectedTabBarItemObserver)
    }

    override fun onResume() {
        super.onResume()
        // Re-publishes the last position so the selected-tab observer reapplies the preference,
        // section and colors when the screen returns.
        homeViewModel!!.setSelectedTabItem(selectedPosition)
        // Observing again with the same owner and observer on every resume is ignored by LiveData,
        // so this does not stack observers; a null LiveData skips it.
        LocationUtils.getInstance().selectedLocationLiveData?.observe(
            this,
            selectedLocationObserver
        )
        // Missing key reads as false here, so the breaking bar is hidden on resume only when the
        // elapsed flag was explicitly stored as true.
        val isTimeElapsed =
            SharedPreferences.getInstance()
                .getBoolean(BreakingNewsRepository.IS_TIME_ELAPSED, false)
        if (isTimeElapsed) {
            val listener = nbcActivity as OnBreakingNewsVisibilityChangeListener?
            listener?.onBreakingNewsVisibilityChanged(false)
        }
        // Once the inbox is fetched, the Alerts tab shows its badge if messages have arrived since
        // the inbox was last opened.
        AlertsInboxUtils.fetchAlertInboxMessages(nbcActivity!!, object : AlertsInboxFetchListener {
            override fun onFetchComplete(isSuccess: Boolean) {
                // Runs after the fetch whether it succeeded or not; the badge shows only for a
                // positive unread count.
                refreshAlertTab(AlertsInboxUtils.unreadAlertsSinceLastVisit > 0)
            }
        })
    }

    /**
     * reset the selected section as per selected bottom icon
     */
    private fun resetSelectedSection(tabType: Int?) {
        // Scans every top-level menu without stopping, so each matching menu or submenu calls
        // setSelectedSection in turn and the last match is the last call. Within a menu, only the
        // first matching submenu is used. A null type matches nothing; for example tabType 24 with
        // a plain menu of type 24 selects that menu with no submenu.
        val menus = NavigationManager.getInstance().navigationMenus
        for (menu in menus!!) {
            if (menu.hasSubNavigationMenus()) {
                for (subMenu in menu.items!!) {
                    val subMenuType = subMenu.type
                    if (null != tabType && subMenuType == tabType) {
                        NavigationManager.getInstance().setSelectedSection(menu, subMenu)
                        break
                    }
                }
            } else {
                val menuType = menu.type
                if (null != tabType && menuType == tabType) {
                    NavigationManager.getInstance().setSelectedSection(menu, null)
                }
            }
        }
    }

    /**
     * Adjusts the activity's fragment container, which lies outside this fragment's own view;
     * nothing happens if the activity or that view is absent.
     */
    private fun updateTopMargin(topMargin: Int) {
        (nbcActivity?.findViewById(R.id.fragmentContainer) as FrameLayout?)?.apply {
            (layoutParams as ConstraintLayout.LayoutParams).topMargin = topMargin
        }
    }

    /**
     * Sets the margin on this fragment's child container; it must use ConstraintLayout params
     * because the cast assumes that parent.
     */
    private fun updateBottomMargin(bottomMargin: Int) {
        (binding.fragmentContainerHome.layoutParams as ConstraintLayout.LayoutParams).apply {
            this.bottomMargin = bottomMargin
        }
    }

    private fun selectSection(navigationMenu: NavigationMenu?) {
        // With no menu passed, falls back to the saved home page, which is always 1 or 24.
        setHomePageSection(navigationMenu?.type ?: homePageType)
    }

    /**
     * Maps section types to bar items: 1 news, 24 weather, 5 live TV; any other value leaves the
     * selection unchanged. Changing the selected id goes through the bar's item listener, so
     * onNavigationItemSelected performs the actual swap.
     */
    private fun setHomePageSection(section: Int) {
        when (section) {
            1 -> binding.bottomNavigation.selectedItemId =
                R.id.home_type_news
            24 -> binding.bottomNavigation.selectedItemId =
                R.id.home_type_weather
            5 -> {
                binding.bottomNavigation.selectedItemId = R.id.home_type_tve
            }
        }
    }

    private val homePageType: Int
        get() {
            // Reduces the stored value to 24 or 1; for example a stored 5 yields 1, so live TV is
            // never restored as the default home page.
            val section = sharedPreference
                .getInt("selected_home_page", 1)
            return if (section == 24) 24 else 1
        }

    private fun resetOrientation() {
        // Phones are held in portrait; other devices follow the full sensor.
        val orientation =
            if (DeviceInfo.isDeviceAPhone(activity)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        nbcActivity?.requestedOrientation = orientation
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every child fragment gets the result before the fragment's own handling runs.
        for (i in childFragmentManager.fragments) {
            i.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /*
    * replace the fragment
    * */
    private fun addFragment(fragment: Fragment) {
        addFragment(fragment, null)
    }

    /*
     * replace the fragment
     * */
    private fun addFragment(fragment: Fragment, onCommit: Runnable?) {
        // Weather is laid out edge to edge with zero margins. Example: with a 168 px toolbar, news
        // gets a 168 px top margin on phones and the bar height at the bottom, weather gets 0 for
        // both.
        if (DeviceInfo.isDeviceAPhone(context)) {
            updateTopMargin(if (fragment is WeatherFragment) 0 else toolbarHeight)
        }
        updateBottomMargin(if (fragment is WeatherFragment) 0 else bottomNavigationHeight)
        val oldFragments = childFragmentManager.fragments
        if (oldFragments.isNotEmpty()) {
            // Only the first child counts as the current tab, which holds because each swap leaves
            // a single fragment in the container.
            val oldFragment = oldFragments[0]
            // Save the current child's state and restore the new one's before swapping
            fragmentStateHelper.saveState(oldFragment, oldFragment.javaClass.name)
            fragmentStateHelper.restoreState(fragment, fragment.javaClass.name)
            // Removed synchronously so the old child is gone before the replace below is queued;
            // the state-loss variant allows swaps after state is saved.
            childFragmentManager.beginTransaction().remove(oldFragment).commitNowAllowingStateLoss()
        }
        if (null != onCommit) {
            // The callback runs once this transaction is committed, so actions that depend on the
            // new child see it in place.
            childFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainerHome, fragment)
                .runOnCommit(onCommit)
                .commitAllowingStateLoss()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainerHome, fragment)
                .commitAllowingStateLoss()
        }
        (activity as HomeActivity).toolbar?.elevation =
            resources.getDimension(R.dimen.toolbar_elevation)
    }

    override fun onBackPressed(): Boolean {
        val oldFragments = childFragmentManager.fragments
        return if (oldFragments != null && oldFragments.size > 0) {
            val currentFragment = oldFragments[0]
            // Weather handles its own back navigation, for example closing an opened map; every
            // other tab defers to the base behavior.
            if (currentFragment is WeatherFragment) {
                return (currentFragment as WeatherFragment).onBackPressed()
            }
            super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Initialized at construction, so it already exists when onResume first observes the location.
     */
    private val selectedLocationObserver = SelectedLocationObserver(this)

    private fun isOnWeatherScreen(): Boolean {
        // Answers from the bar's selected id, which during onNavigationItemSelected still holds
        // the previous tab.
        return binding.bottomNavigation.selectedItemId == R.id.home_type_weather
    }

    private fun isOnNewsScreen(): Boolean {
        return binding.bottomNavigation.selectedItemId == R.id.home_type_news
    }

    /**
     * Returning true tells the bar to show the item as selected; unknown ids return false and the
     * previous selection remains. Badges and the action bar are updated before the child is
     * swapped.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        var isBreakingVisible = false;
        val isWatchLiveTvEnabled = ManifestUtils.getInstance().isWatchLiveTvEnabled
        this.isLiveTVSelected = item.itemId == R.id.home_type_tve
        nbcActivity?.let {
            // Live TV hides the home icon and switches the drawer toggle through the HomeActivity.
            it.supportActionBar?.setDisplayShowHomeEnabled(!isLiveTVSelected)
            if (it is HomeActivity) {
                it.breakingNewsView.isBreakingAnimationFinished = true
                it.updateActionBarDrawableToggle(isLiveTVSelected)
            }
        }
        // The default here is true, so a missing key leaves the breaking bar hidden; for example
        // only a stored false makes it visible.
        isBreakingVisible = !SharedPreferences.getInstance()
            .getBoolean(BreakingNewsRepository.IS_TIME_ELAPSED, true)

        // Without a live article the red dot is hidden; otherwise visibility depends on
        // authentication, the lead media and whether live TV is now selected.
        if (isWatchLiveTvEnabled) {
            val article = liveContextArticle?.leadMedia
            liveTvBadgeView?.let {
                it.visibility =
                    if (article != null) LiveContextDataViewModel.getRedDotVisibility(
                        appSettings!!.isTveAuthenticated, article, isLiveTVSelected
                    ) else View.GONE
            }
        }
        if (ManifestUtils.getInstance().manifest.alertsInbox.isEnabled) {
            // A visible alerts badge is re-tinted only when moving to a non-alerts tab, since
            // opening alerts hides it anyway.
            if (alertInboxBadgeView?.visibility == View.VISIBLE && item.itemId != R.id.home_type_alert_inbox) {
                updateAlertInboxBadgeIcon(isLiveTVSelected)
            }
        }

        when (item.itemId) {
            R.id.home_type_news -> {
                // Top stories is built from the first tab item, so the tab list must contain at
                // least one entry before news can be selected.
                val frag =
                    TopStoriesFragment.newInstance(
                        homeViewModel.tabBarItemsLiveData.getValue()!!.get(0)
                    )
                selectedPosition = 0
                // The position is published before the swap so the selected-tab observer recolors
                // the bar and action bar right away.
                homeViewModel.setSelectedTabItem(selectedPosition)
                addFragment(
                    frag, object : Runnable {
                        override fun run() {
                            // Only the news tab resets orientation, after its fragment is
                            // committed.
                            resetOrientation()
                            val listener =
                                nbcActivity as OnBreakingNewsVisibilityChangeListener?
                            listener?.onBreakingNewsVisibilityChanged(isBreakingVisible)
                            // Analytics fire only when the breaking bar is actually shown.
                            trackBreakingBarOverlay(isBreakingVisible)
                        }
                    })

                trackBottomNavigationOverlay("news")
                return true
            }
            R.id.home_type_weather -> {
                val frag = WeatherFragment.newInstance()
                selectedPosition = 1
                homeViewModel.setSelectedTabItem(selectedPosition)
                addFragment(
                    frag, object : Runnable {
                        override fun run() {
                            val listener =
                                nbcActivity as OnBreakingNewsVisibilityChangeListener?
                            listener?.onBreakingNewsVisibilityChanged(isBreakingVisible)
                            trackBreakingBarOverlay(isBreakingVisible)
                        }
                    })
                trackBottomNavigationOverlay("weather")
                return true
            }
            R.id.home_type_tve -> {
                val frag = TveFragment.newInstance()
                selectedPosition = 2
                homeViewModel.setSelectedTabItem(selectedPosition)
                addFragment(
                    frag, object : Runnable {
                        override fun run() {
                            // Live TV clears the title and always hides the breaking bar,
                            // regardless of the elapsed flag.
                            nbcActivity?.setEmptyTitle()
                            // Show gone for TVE
                            val listener =
                                nbcActivity as OnBreakingNewsVisibilityChangeListener?
                            listener?.onBreakingNewsVisibilityChanged(false)
                        }
                    })
                trackBottomNavigationOverlay("livetv")
                return true
            }
            R.id.home_type_alert_inbox -> {
                val frag = AlertsInboxFragment.newInstance()
                // Alerts sits after live TV when that tab exists, otherwise it takes index 2.
                selectedPosition = if (isWatchLiveTvEnabled) 3 else 2
                homeViewModel.setSelectedTabItem(selectedPosition)
                addFragment(
                    frag, object : Runnable {
                        override fun run() {
                            val listener =
                                nbcActivity as OnBreakingNewsVisibilityChangeListener?
                            listener?.onBreakingNewsVisibilityChanged(false)
                            // Opening the inbox hides the badge and stores the current time in
                            // milliseconds as the last inbox visit, once the inbox fragment is
                            // committed.
                            alertInboxBadgeView?.visibility = View.GONE
                            SharedPreferences.getInstance().put("last_inbox_message_time", System.currentTimeMillis())
                        }
                    })
                trackBottomNavigationOverlay("alerts")
                return true

            }
            R.id.home_type_settings -> {
                val frag = SettingsFragment.newInstance()
                // Shares its index with alerts; both cannot collide because settings is only added
                // to the bar when the alerts inbox is disabled.
                selectedPosition = if (isWatchLiveTvEnabled) 3 else 2
                homeViewModel.setSelectedTabItem(selectedPosition)
                addFragment(
                    frag, object : Runnable {
                        override fun run() {
                            nbcActivity?.setEmptyTitle()
                            // Show gone for Settings
                            val listener =
                                nbcActivity as OnBreakingNewsVisibilityChangeListener?
                            listener?.onBreakingNewsVisibilityChanged(false)
                        }
                    })
                trackBottomNavigationOverlay("settings")
                // Settings records an extra overlay action on top of the bottom bar action.
                AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("General Settings"))
                return true
            }
        }
        return false
    }

    private fun trackBreakingBarOverlay(breakingBarVisible: Boolean) {
        // Only track if breaking bar is visible
        if (breakingBarVisible) {
            AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("breaking news bar"))
        }
    }

    private fun initLiveTvBadgeIcon() {
        if (ManifestUtils.getInstance().isWatchLiveTvEnabled) {
            // Assumes the bar's first child is its menu view and live TV is the third item,
            // matching the order 2 given when the live TV entry is added.
            val menuView: BottomNavigationMenuView =
                binding.bottomNavigation.getChildAt(0) as BottomNavigationMenuView
            val itemView =
                menuView.getChildAt(2) as BottomNavigationItemView
            liveTvBadgeView = LayoutInflater.from(context)
                .inflate(R.layout.tve_badge_layout, itemView, false) as ImageView
            itemView.addView(liveTvBadgeView)
        }
    }

    private fun updateAlertInboxBadgeIcon(isLiveTVSelected: Boolean) {
        // The dark asset suits the dark live TV bar; the light one suits the white bar of other
        // tabs.
        alertInboxBadgeView?.setImageResource(if (isLiveTVSelected) R.drawable.alert_red_dot_dark else R.drawable.alert_red_dot_light)
    }

    private fun initAlertInboxBadge(position: Int) {
        val menuView = binding.bottomNavigation.getChildAt(0) as BottomNavigationMenuView
        // The position must match the order used when the alerts entry was added, or the badge
        // lands on another item.
        val itemView = menuView.getChildAt(position) as BottomNavigationItemView
        alertInboxBadgeView = LayoutInflater.from(context)
            .inflate(R.layout.alert_inbox_badge_layout, itemView, false) as ImageView
        itemView.addView(alertInboxBadgeView)
    }

    /**
     * Loading is ignored, and errors are logged with an empty tag. On success with live TV
     * enabled, the dot is hidden first and reshown only when the first module has articles and its
     * first item has lead media. Example: a first module whose hasArticles is false hides the dot
     * and clears the stored article.
     */
    private val updateTveBadgeIcon: Observer<Resource<NavigationMenuModule>?> =
        object : Observer<Resource<NavigationMenuModule>?> {
            override fun onChanged(resource: Resource<NavigationMenuModule>?) {
                resource?.let {
                    when (it.status) {
                        Status.LOADING -> {
                        }
                        Status.SUCCESS -> {
                            it.data?.let { navigationMenuModule ->
                                if (ManifestUtils.getInstance().isWatchLiveTvEnabled && navigationMenuModule.modules != null) {
                                    val module = navigationMenuModule.modules?.firstOrNull()
                                    val isLive = module?.hasArticles() ?: false
                                    liveTvBadgeView?.visibility = View.GONE
                                    if (isLive && module != null && module.items != null && module.items!!.isNotEmpty()) {
                                        // The article is stored even when it has no lead media; in
                                        // that case the dot stays hidden.
                                        liveContextArticle = module.items!![0]
                                        val article =
                                            module.items!![0]?.leadMedia
                                        article?.let { leadMedia ->
                                            liveTvBadgeView?.visibility =
                                                LiveContextDataViewModel.getRedDotVisibility(
                                                    appSettings.isTveAuthenticated, leadMedia,
                                                    isLiveTVSelected
                                                )
                                        }
                                    } else {
                                        liveTvBadgeView?.visibility = View.GONE
                                        liveContextArticle = null
                                    }
                                }
                            }
                        }

                        Status.ERROR -> {
                            NbcErrorResponseCaller.logError(
                                "",
                                it.error!!
                            )

                        }
                    }
                }
            }
        }

    /**
     * Titles are read by index, not from the loop item, so the list order must be news, weather,
     * live TV, then alerts or settings at 3 (or 2 without live TV). Settings is added only when
     * the alerts inbox is disabled.
     */
    private val tabBarItemsObserver: Observer<List<TabBarItem>> =
        object : Observer<List<TabBarItem>> {
            override fun onChanged(tabBarItems: List<TabBarItem>) {
                tabBarItem = tabBarItems
                val menuView = binding.bottomNavigation
                val bottomMenu = menuView.menu
                for (tabBarItem in tabBarItems) {
                    when (tabBarItem.id) {
                        R.id.home_type_news -> bottomMenu.add(
                            Menu.NONE, tabBarItem.id, 0,
                            tabBarItems[0].title
                        ).setIcon(R.drawable.bottom_nav_news)
                        R.id.home_type_weather ->
                            bottomMenu.add(
                                Menu.NONE, tabBarItem.id, 1,
                                tabBarItems[1].title
                            ).setIcon(
                                R.drawable.bottom_nav_weather
                            )
                        R.id.home_type_tve -> {
                            //set observer for update tve bottom bar icon with red dot
                            lcbDataViewModel.liveContextData.observe(viewLifecycleOwner!!,
                                updateTveBadgeIcon
                            )
                            bottomMenu.add(
                                Menu.NONE, tabBarItem.id, 2,
                                tabBarItems[2].title
                            ).setIcon(
                                R.drawable.bottom_nav_tve
                            )
                        }
                        R.id.home_type_alert_inbox -> {
                            val alertInboxBottomBarPosition =
                                if (ManifestUtils.getInstance().isWatchLiveTvEnabled) 3 else 2
                            bottomMenu.add(
                                Menu.NONE, tabBarItem.id, alertInboxBottomBarPosition,
                                tabBarItems[alertInboxBottomBarPosition].title
                            ).setIcon(
                                R.drawable.bottom_nav_alerts
                            )
                            initAlertInboxBadge(alertInboxBottomBarPosition)
                        }
                        R.id.home_type_settings -> {
                            if (!ManifestUtils.getInstance().manifest.alertsInbox.isEnabled) {
                                val settingsBottomBarPosition =
                                    if (ManifestUtils.getInstance().isWatchLiveTvEnabled) 3 else 2
                                bottomMenu.add(
                                    Menu.NONE, tabBarItem.id,
                                    settingsBottomBarPosition,
                                    tabBarItems[settingsBottomBarPosition].title
                                ).setIcon(
                                    R.drawable.bottom_nav_settings
                                )
                            }
                        }
                    }
                }
                // Runs after the menu entries exist, since it looks up the third item view.
                initLiveTvBadgeIcon()
                binding.bottomNavigation.setOnNavigationItemSelectedListener(this@HomeFragment)
                binding.bottomNavigation.setOnNavigationItemReselectedListener(TabBarItemReselectedListener)
                // Adds top stories without a commit callback, so no breaking bar or orientation
                // changes happen on this first load.
                addFragment(
                    TopStoriesFragment.newInstance(
                        tabBarItem = tabBarItems[0]
                    )
                )
                // Runs after the listener is installed so any tab change requested by the intent
                // extras reaches onNavigationItemSelected.
                handleNavigation()
            }
        }

    private val selectedTabBarItemObserver: Observer<TabBarItem?> =
        object : Observer<TabBarItem?> {
            override fun onChanged(tabBarItem: TabBarItem?) {
                tabBarItem?.let {
                    // Only weather is stored as itself; any other type, for example 5 for live TV,
                    // is saved as 1, matching homePageType.
                    val section =
                        if (it.type != 24) 1 else 24
                    sharedPreference
                        .put("selected_home_page", section)
                    // Passing the type lets the navigation manager's selected section follow the
                    // bottom bar.
                    resetSelectedSection(it.type)
                    context?.let {
                        // Live TV gets the dark bar, black action bar and dark window background;
                        // every other tab gets white, the primary color and the white divider
                        // color.
                        val bottomColor =
                            if (tabBarItem.type == ArticleUtils.TYPE_LIVE_TV) R.color.bottom_bar_bg_color_tve else R.color.white
                        binding.bottomNavigation.setBackgroundColor(
                            ContextCompat.getColor(
                                it,
                                bottomColor
                            )
                        )
                        val actionBarColor =
                            if (tabBarItem.type == ArticleUtils.TYPE_LIVE_TV) R.color.black else R.color.primary_color
                        nbcActivity?.supportActionBar?.setBackgroundDrawable(
                            ColorDrawable(
                                ContextCompat.getColor(
                                    it, actionBarColor
                                )
                            )
                        )
                        val spaceColor =
                            if (tabBarItem.type == ArticleUtils.TYPE_LIVE_TV) R.color.tve_background_color else R.color.divider_white
                        nbcActivity?.window?.decorView?.setBackgroundColor(
                            ContextCompat.getColor(
                                it, spaceColor
                            )
                        )
                    }
                }
            }
        }

    private val videoPlayerObserver = object : Observer<Boolean?> {
        override fun onChanged(videoIsVisible: Boolean?) {
            // Only applies when the host implements HomeActivityCallback, which also provides the
            // drawer control.
            if (activity is HomeActivityCallback) {
                val selectedTabBar = homeViewModel.getSelectedTabItem().value
                // Weather keeps zero margins even when no video is full screen, matching
                // addFragment.
                val isWeatherItem =
                    selectedTabBar != null && selectedTabBar.type == ArticleUtils.TYPE_WEATHER_FORECAST
                // Example: video not full screen on news gives the toolbar height on top and the
                // bar height below; full-screen video gives 0 for both.
                if (DeviceInfo.isDeviceAPhone(context)) {
                    updateTopMargin(
                        if (!videoIsVisible!! && !isWeatherItem) toolbarHeight else 0
                    )
                }
                updateBottomMargin(
                    if (!videoIsVisible!! && !isWeatherItem) bottomNavigationHeight else 0
                )
                val space = nbcActivity?.findViewById<View?>(R.id.space)
                // Full-screen video hides the space view and the bar and disables the drawer;
                // leaving full screen restores all three.
                space?.visibility = if (videoIsVisible) View.GONE else View.VISIBLE
                (activity as HomeActivityCallback).disableDrawer(videoIsVisible)
                binding.bottomNavigation.visibility =
                    if (videoIsVisible) View.GONE else View.VISIBLE
            }
        }
    }

    private fun trackBottomNavigationOverlay(suffix: String) {
        // The suffix is the action name and the bar label its category, for example "weather".
        AnalyticsManager.getInstance().trackAction(suffix, "bottom navigation bar buttons")
    }

    fun refreshAlertTab(isShow: Boolean) {
        // Re-tints before changing visibility so the badge uses the asset of the currently
        // selected tab.
        updateAlertInboxBadgeIcon(isLiveTVSelected)
        alertInboxBadgeView?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun setBottomBarHeight() {
        binding.bottomNavigation.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removes itself first so the height is published to the map model only once,
                    // after the first layout, when the bar height is no longer 0.
                    binding.bottomNavigation.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    mapEventViewModel.bottomNavigationBarHeight = binding.bottomNavigation.height
                }
            })
    }


    fun handleNavigation() {
        // Checks the intent extras in priority order: the weather flags first, then the weather
        // alert flag, then the live TV deep link, and otherwise the section parcelable.
        nbcActivity?.let { activity ->
            activity.intent?.extras?.let { bundle ->
                if (bundle.getBoolean("isOngoing") || bundle.getBoolean(
                        "WEATHER_HOME_PUSH",
                        false
                    )
                    || bundle.getBoolean("GO_TO_WEATHER", false)
                ) {
                    // Select weather
                    NavigationManager.getInstance().findWeatherForecastModule()
                    // Selecting weather goes through the bar, so the usual swap and tracking run.
                    setHomePageSection(24)
                    if (bundle.getBoolean("isOngoing")) {
                        AnalyticsManager.getInstance()
                            .trackAction("android ongoing notification screen tap", "push alerts")
                    }
                } else if (bundle.getBoolean(TwcNotificationActivity.ALERT)) {
                    // Show weather alert dialog.
                    showWeatherAlertDialog(bundle)
                    AnalyticsManager.getInstance()
                        .trackAction("android ongoing notification screen tap", "push alerts")
                } else if (bundle.getBoolean("TVE_WATCH_LIVE_TV_NOW", false)) {
                    // A missing article keeps the one already stored; the article is placed in the
                    // shared model before the tab switch creates the live TV fragment.
                    setLCBArticle(bundle.getParcelable("LCB_ARTICLE"))
                    setHomePageSection(5)
                    (activity as HomeActivity).setBreakingBarVisibilityOnTVEDeepLinkAtLaunch()
                    var listener =
                        nbcActivity as OnBreakingNewsVisibilityChangeListener?
                    listener?.onBreakingNewsVisibilityChanged(false)
                } else {
                    selectSection(bundle.getParcelable<NavigationMenu>(ARG_SECTION))
                }
            }
        }
    }

    //<editor-fold desc="weather notifications">
    private fun showWeatherAlertDialog(bundle: Bundle) {
        // Returns while a previous alert is still on screen, so repeated requests do not stack
        // dialogs.
        if (weatherAlertDialog != null && weatherAlertDialog!!.isShowing) {
            return
        }
        context?.let {
            // A null or empty parsed message shows nothing.
            val message = TwcPushMessageParser.getPushAlertMessage(it, bundle) ?: return
            if (message.isNullOrEmpty()) {
                return
            }
            val builder =
                AlertDialog.Builder(it, android.R.style.Theme_Material_Light_Dialog_Alert)
            builder.setTitle(it.resources.getQuantityString(R.plurals.weather_alert_text, 1))
            builder.setMessage(message)
            // The label reads OK on the weather tab and offers to go to weather elsewhere; either
            // way the click selects weather, which on the weather tab changes nothing.
            builder.setPositiveButton(
                if (isOnWeatherScreen()) it.getString(R.string.ok_text) else it.getString(R.string.go_to_weather),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                        AnalyticsManager.getInstance()
                            .trackAction("go to weather", "TWC Alert Setting")
                        setHomePageSection(24)
                    }
                })
            // A cancel button is offered only on the news tab; its button color is set below under
            // the same check.
            if (isOnNewsScreen()) {
                builder.setNegativeButton(
                    it.getString(R.string.cancel_string),
                    WeatherAlertNegativeListener
                )
            }

            builder.setCancelable(true)
            builder.setOnCancelListener(WeatherAlertCancelListener)
            // show returns the dialog, which is kept for the showing check above.
            weatherAlertDialog = builder.show()
            weatherAlertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                ?.setTextColor(ContextCompat.getColor(it, R.color.blue))
            if (isOnNewsScreen()) {
                weatherAlertDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
                    ?.setTextColor(ContextCompat.getColor(it, R.color.blue))
            }
        }
    }
    //</editor-fold>

    private fun setLCBArticle(parcelable: Article?) {
        // A null article leaves the current live stream article unchanged.
        if (parcelable != null) {
            liveStreamingVideoViewModel.liveStreamArticle = parcelable
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: android.content.SharedPreferences?, key: String?) {
        // Only the authentication key matters; the red dot is recomputed from the stored article's
        // lead media and is left alone when there is none.
        when (key) {
            "PREF_IS_TVE_AUTHENTICATED" -> {
                liveContextArticle?.leadMedia?.let {
                    liveTvBadgeView?.visibility =
                        LiveContextDataViewModel.getRedDotVisibility(
                            appSettings.isTveAuthenticated, it,
                            isLiveTVSelected
                        )
                }

            }
            else -> {}
        }
    }
}
