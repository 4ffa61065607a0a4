/*
 * Sets up the Firebase Remote Config instance with a twelve-hour minimum fetch interval and
 * defaults from an XML resource, and keeps it in remoteConfig. updateTestValues reacts to a fetch
 * result by logging it, reading the feature_flags string and writing developer feature
 * preferences. setFirebaseRemoteConfig must run before updateTestValues; otherwise remoteConfig is
 * null and a null string is passed on.
 */
package com.cylara.news.other

import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.cylara.news.R
import com.cylara.news.model.FeatureFlags
import com.cylara.news.utils.Log

import java.util.concurrent.TimeUnit

object NBCRemoteConfig {
    private val TAG = NBCRemoteConfig::class.java.simpleName
    private const val TEST_KEY = "feature_flags"
    private const val PREF_DEV_WEATHER_ALERTS = "pref_dev_weather_alerts"
    private const val PREF_DEV_BREAKING_NEWS = "pref_dev_breaking_news"
    private const val PREF_DEV_MARKETING_BUILD = "pref_dev_marketing_build"
    private const val PREF_DEV_SCHOOL_ALERTS = "pref_dev_school_alerts"
    private var remoteConfig: FirebaseRemoteConfig? = null

    fun setFirebaseRemoteConfig(): FirebaseRemoteConfig? {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(12)).build()
        remoteConfig?.setConfigSettingsAsync(configSettings)
        remoteConfig?.setDefaultsAsync(R.xml.default_remote_config)
        return remoteConfig
    }

    fun updateTestValues(context: Context, testResult: Task<Boolean>) {
        if (testResult.isSuccessful) {
            Log.d(TAG, "Config Params updated: " + testResult.result)
            Log.d(TAG, "Fetch and activate succeeded")
        } else {
            Log.d(TAG, "Fetch failed")
        }
        // Runs whether or not the fetch succeeded, so the value read is whatever config is active
        // at the time, defaults included.
        setFeatureValues(context, remoteConfig?.getString(TEST_KEY))
    }

    private fun setFeatureValues(context: Context, featureFlags: String?) {
        // The preferences file is named by the database_name string resource and opened in private
        // mode.
        val preferences = context.getSharedPreferences(context.getString(R.string.database_name), Context.MODE_PRIVATE)
        val gson = Gson()
        val featureFlagTestItems = gson.fromJson(featureFlags, FeatureFlags::class.java)
        // Every call writes false for all four developer keys in one batched edit, and apply saves
        // it asynchronously.
        preferences.edit().putBoolean(PREF_DEV_MARKETING_BUILD, false).putBoolean(PREF_DEV_BREAKING_NEWS, false).putBoolean(PREF_DEV_WEATHER_ALERTS, false).putBoolean(PREF_DEV_SCHOOL_ALERTS, false).apply()
    }
}
