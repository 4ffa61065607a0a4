/*
 * Observes one String preference key; the default may be null, so the emitted value may also be
 * null.
 */
package com.cylara.news.settings

import android.content.SharedPreferences

class SharedPreferenceStringLiveData(
    private val sharedPrefs: SharedPreferences,
    key: String,
    defValue: String?
) : SharedPreferencesLiveData<String?>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defaultValue: String?): String? {
        return sharedPrefs.getString(key, defaultValue)
    }
}
