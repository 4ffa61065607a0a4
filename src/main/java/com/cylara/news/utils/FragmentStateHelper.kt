package com.cylara.news.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Keeps the saved state of fragments swapped in and out of one container, so a fragment shown
 * again starts from the state its predecessor of the same key had.
 */
class FragmentStateHelper(private val fragmentManager: FragmentManager) {

    /**
     * Keyed by the caller's key, not the fragment, so a new instance can take an old one's state;
     * one entry per key.
     */
    private val savedStates = HashMap<String, Fragment.SavedState?>()

    /**
     * Only a fragment still added to the manager has a state to save.
     */
    fun saveState(fragment: Fragment, key: String) {
        if (fragment.isAdded) {
            savedStates[key] = fragmentManager.saveFragmentInstanceState(fragment)
        }
    }

    /**
     * Gives a fragment that is not yet added the state saved under the key, if any.
     */
    fun restoreState(fragment: Fragment, key: String) {
        if (!fragment.isAdded) {
            // setInitialSavedState is rejected once a fragment is added, hence the check.
            savedStates[key]?.let { fragment.setInitialSavedState(it) }
        }
    }
}
