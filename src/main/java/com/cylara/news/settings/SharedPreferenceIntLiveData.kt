/*
 * Observes one Int preference key, reading it with getInt and falling back to the default when the
 * key is absent.
 */
package com.cylara.news.settings

import android.content.SharedPreferences

class SharedPreferenceIntLiveData constructor(
    private val sharedPrefs: SharedPreferences,
    key: String,
    defValue: Int
) : SharedPreferencesLiveData<Int>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defaultValue: Int): Int {
        return sharedPrefs.getInt(key, defaultValue)
    }
}
