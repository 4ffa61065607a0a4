package com.cylara.news.newnav.home

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Follows the radar map being pulled open on the weather tab (slide offset 0 = closed, 1 = open):
 * the bottom bar slides down out of the map's way by the same fraction.
 */
class MapOpenedObserver(private val fragment: HomeFragment) : Observer<Float> {

    override fun onChanged(value: Float) {
        // Looked up on every change; nothing moves until the fragment has a view containing a
        // bottom bar.
        val bottomNavigation = findBottomNavigation(fragment.view) ?: return
        // Clamped so an overshooting offset never moves the bar past its height. For example, 0.5
        // on a 56 px bar moves it 28 px.
        bottomNavigation.translationY = bottomNavigation.height * value.coerceIn(0f, 1f)
    }

    private fun findBottomNavigation(view: View?): BottomNavigationView? {
        if (view is BottomNavigationView) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findBottomNavigation(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
