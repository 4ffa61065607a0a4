/*
 * Observes one Long preference key, reading it with getLong and falling back to the default when
 * absent.
 */
package com.cylara.news.settings

import android.content.SharedPreferences

class SharedPreferenceLongLiveData(
    private val sharedPrefs: SharedPreferences,
    key: String,
    defValue: Long
) : SharedPreferencesLiveData<Long>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defaultValue: Long): Long {
        return sharedPrefs.getLong(key, defaultValue)
    }
}
