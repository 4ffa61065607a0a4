package com.cylara.news.newnav.home

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Tapping the tab already shown keeps it as it is; without this listener the bottom bar would
 * select it again and rebuild the tab's screen.
 */
object TabBarItemReselectedListener : BottomNavigationView.OnNavigationItemReselectedListener {

    /**
     * Left empty: setting a reselect listener alone stops a repeat selection.
     */
    override fun onNavigationItemReselected(item: MenuItem) {
    }
}
