/*
 * Holds the home screen's tab bar items and the currently selected tab as LiveData. The tab list
 * is read once from NavigationManager when the model is created. Selecting by position looks the
 * tab up in that list.
 */
package com.cylara.news.newnav.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cylara.news.model.TabBarItem
import com.cylara.news.navigation.NavigationManager

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    val tabBarItemsLiveData = MutableLiveData<List<TabBarItem>>()
    private val selectedTabBarItemLiveData = MutableLiveData<TabBarItem>()

    init {
        val navigationManager = NavigationManager.getInstance()
        tabBarItemsLiveData.value = navigationManager.alignedTabs
    }

    private fun setSelectedTabItem(tabBarItem: TabBarItem?) {
        tabBarItem?.let {
            selectedTabBarItemLiveData.value = it
        }
    }

    fun setSelectedTabItem(position: Int) {
        // Negative positions are clamped, so -1 selects item 0. A position at or past the list
        // size throws from get. A null tab list selects nothing.
        val selectedPosition = if (position < 0) 0 else position
        setSelectedTabItem(tabBarItemsLiveData.value?.get(selectedPosition))
    }

    fun getSelectedTabItem(): MutableLiveData<TabBarItem> {
        return selectedTabBarItemLiveData
    }
}
