/*
 * Reacts to this app's own package being replaced by fetching the manifest, at most once per
 * process. When a successful response has a non-null body, it stores the manifest, runs the
 * one-time alerts unsubscribe and re-register if that flag is set, and restarts location work.
 * Every other outcome (an HTTP error, an empty body or a network failure) clears the stored
 * manifest, and the HTTP-error and network-failure paths also log the request URL. The
 * companion-level intentHandled flag is shared by all receiver instances, so later broadcasts in
 * the same process are ignored.
 */
package com.cylara.news.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.cylara.news.api.ApiClient
import com.cylara.news.extensions.startLocationService
import com.cylara.news.extensions.stopOngoingNotification
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.settings.AppSettings
import com.cylara.news.twcalerts.TwcAlertsManager
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppUpgradeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // The guard holds for the life of the process, because the flag lives in the companion
        // object.
        if (intentHandled || intent == null) return

        // A null action yields null, which fails the == true check, and the comparison ignores
        // case.
        if (intent.action?.equals(Intent.ACTION_MY_PACKAGE_REPLACED, true) == true) {
            // The flag is set before the asynchronous request starts, so a second broadcast that
            // arrives while the request is in flight does not start another download.
            intentHandled = true
            downloadManifest(context)
        }
    }

    private fun downloadManifest(context: Context) {
        // enqueue is asynchronous, so onReceive returns before either callback runs.
        ApiClient.nbcApiService.getManifest().enqueue(object : Callback<Manifest> {
            override fun onResponse(call: Call<Manifest>, response: Response<Manifest>) {
                if (response.isSuccessful) {
                    val manifest = response.body()
                    // A successful response with no body is handled like a failure, and the stored
                    // manifest is cleared.
                    if (manifest == null) {
                        Log.e(LOG_TAG, "Manifest Object null on App Upgrade")
                        ManifestUtils.getInstance().clearManifest()
                    } else {
                        ManifestUtils.getInstance().storeManifest(manifest!!)
                        setUpTwcAlerts(context)
                        //Stop the ongoing notification and start the location service after updating manifest
                        if (AppSettings(context).isOnGoingNotificationEnabled) {
                            stopOngoingNotification(context)
                        }
                        startLocationService(context)
                    }
                } else {
                    ManifestUtils.getInstance().clearManifest()
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
            }

            override fun onFailure(call: Call<Manifest>, t: Throwable) {
                ManifestUtils.getInstance().clearManifest()
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
            }
        })
    }

    private fun setUpTwcAlerts(context: Context) {
        // The flag defaults to false when it is missing.
        if (SharedPreferences.getInstance()
                .getBoolean("TWC_ONE_TIME_UNSUBSCRIBE", false)) {
            // The flag is reset before the unsubscribe and register calls, so that work runs once
            // each time the flag is set, even if a later call fails.
            SharedPreferences.getInstance().put("TWC_ONE_TIME_UNSUBSCRIBE", false)
            val utils = AlertUtils(context)
            val alertsManager = TwcAlertsManager.getInstance(context)
            // Unsubscribing comes before registerTwcAlerts, so registration starts from a cleared
            // subscription.
            alertsManager.oneTimeUnsubscribe()
            utils.registerTwcAlerts()
        }
    }

    companion object {

        private var intentHandled: Boolean = false
        private val LOG_TAG = AppUpgradeReceiver::class.java.simpleName
    }
}
