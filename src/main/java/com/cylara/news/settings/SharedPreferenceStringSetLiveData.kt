/*
 * Observes one string-set preference key through getStringSet; a null default allows null values
 * to be emitted.
 */
package com.cylara.news.settings

import android.content.SharedPreferences

class SharedPreferenceStringSetLiveData(
    private val sharedPrefs: SharedPreferences,
    key: String,
    defValue: Set<String>?
) : SharedPreferencesLiveData<Set<String>?>(sharedPrefs, key, defValue) {

    override fun getValueFromPreferences(key: String, defaultValue: Set<String>?): Set<String>? {
        return sharedPrefs.getStringSet(key, defaultValue)
    }
}
