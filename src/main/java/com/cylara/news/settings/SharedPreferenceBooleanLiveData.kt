/*
 * Observes one Boolean preference key, reading it with getBoolean and falling back to the given
 * default when the key is absent.
 */
package com.cylara.news.settings

import android.content.SharedPreferences

class SharedPreferenceBooleanLiveData constructor(
    private val sharedPrefs: SharedPreferences,
    key: String,
    defValue: Boolean
) : SharedPreferencesLiveData<Boolean>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defaultValue: Boolean): Boolean {
        return sharedPrefs.getBoolean(key, defaultValue)
    }
}
