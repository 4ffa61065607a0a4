/*
 * Observes one Float preference key, reading it with getFloat and falling back to the default when
 * the key is absent.
 */
package com.cylara.news.settings

import android.content.SharedPreferences

class SharedPreferenceFloatLiveData(
    private val sharedPrefs: SharedPreferences,
    key: String,
    defValue: Float
) : SharedPreferencesLiveData<Float>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defaultValue: Float): Float {
        return sharedPrefs.getFloat(key, defaultValue)
    }
}
