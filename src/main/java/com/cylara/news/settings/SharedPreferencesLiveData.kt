/*
 * A LiveData that mirrors one preference key: while it has active observers, it holds the current
 * value and updates when that key changes. Subclasses supply only the typed read.
 */
package com.cylara.news.settings

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

abstract class SharedPreferencesLiveData<T>(
    private val preferences: SharedPreferences,
    private val key: String,
    private val defaultValue: T
) : LiveData<T>() {

    /**
     * The listener fires for every key in the file, so it filters on this one. Keeping it in a
     * field holds a strong reference, because SharedPreferences keeps its listeners only weakly.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == key) {
            value = getValueFromPreferences(changedKey, defaultValue)
        }
    }

    abstract fun getValueFromPreferences(key: String, defaultValue: T): T

    /**
     * Reading on activation picks up changes made while inactive, since the listener is
     * unregistered during that time.
     */
    override fun onActive() {
        super.onActive()
        value = getValueFromPreferences(key, defaultValue)
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        super.onInactive()
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
