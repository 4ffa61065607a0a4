/*
 * Keeps a map from pager position to each live NbcFragment, and the current primary page, so
 * callers can reach pages the pager has created. instantiateItem adds map entries and destroyItem
 * drops them. restoreState refills the map from the saved bundle before the superclass restores,
 * so the map follows the fragments the pager holds.
 */
package com.cylara.news.adapter

import android.os.Bundle
import android.os.Parcelable
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cylara.news.fragment.NbcFragment

abstract class NbcViewPagerAdapter(private val fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {
    private var primaryFragment: NbcFragment? = null
    /**
     * Filled by instantiateItem and restoreState, and cleared one position at a time by
     * destroyItem.
     */
    val cachedFragments = HashMap<Int, NbcFragment>()

    /**
     * Return primary fragment of the currently displayed ViewPager
     */
    fun getPrimaryItem(): NbcFragment? {
        return primaryFragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The cast requires subclasses to return an NbcFragment from getItem for every position;
        // any other fragment type throws here.
        val fragment = super.instantiateItem(container, position) as NbcFragment
        cachedFragments.put(position, fragment)
        return fragment
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        // Objects that are not an NbcFragment leave the previous primary fragment in place.
        if (`object` is NbcFragment) {
            val fragment = `object`
            if (fragment != primaryFragment) {
                primaryFragment = fragment
            }
        }
        super.setPrimaryItem(container, position, `object`)
    }

    private var updatedPosition = -1

    override fun getItemPosition(`object`: Any): Int {
        if (updatedPosition != -1) {
            if (cachedFragments[updatedPosition] === `object`) {
                updatedPosition = -1
                return POSITION_NONE
            }
        }
        return super.getItemPosition(`object`)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        cachedFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * Restore cached fragment when trying to restore state.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        if (state != null) {
            // Cache keys here are pager positions, taken from the "f<position>" entries that
            // the superclass wrote into the saved bundle.
            val bundle = state as Bundle
            // The loader must be set before getFragment reads the bundle, so the classes in the
            // saved state can be loaded.
            bundle.classLoader = loader
            for (key in bundle.keySet()) {
                if (key.startsWith("f")) {
                    val fragment = fragmentManager.getFragment(bundle, key)
                    if (fragment is NbcFragment) {
                        cachedFragments[key.substring(1).toInt()] = fragment
                    }
                }
            }
        }
        // The superclass runs last; the lookup above reads the same bundle that the superclass
        // then restores its pages from.
        super.restoreState(state, loader)
    }
}
