/*
 * Registers and unregisters alert push settings by posting JSON to the register and unregister
 * URLs taken from the manifest's weather section. Each request uses the Firebase instance-id token
 * as its address, plus a random device ID that is kept in preferences. That token lives in
 * fcmToken, which the constructor and the public register and unregister calls fill from
 * asynchronous completion listeners. A call made before the token is known waits for a fresh token
 * and is dropped if that lookup fails. Every HTTP call runs on its own new thread, and success
 * only writes preference flags; failures are printed and not retried.
 */
package com.cylara.news.twcalerts

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.cylara.news.twcalerts.models.PushSetting
import com.cylara.news.twcalerts.models.Registration
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException

/**
 * Class for interacting with TWC alerts manager.  Is essentially a singleton object.  This class manages any calls to The Weather Channel Rest service for
 * registering and unregistering localized weather alerts, including Lightning, NWS, PrecipTime and PrecipDistance.
 */
class TwcAlertsManager(val context: Context) {

    /**
     * Stays null until a completion listener stores a token; the public calls check it to decide
     * whether they must wait for one first.
     */
    private var fcmToken: String? = null

    val alertUtils: AlertUtils by lazy { AlertUtils(context) }

    /**
     * Starts the token fetch at construction so that later calls can usually send at once; a
     * failed task or a missing token leaves fcmToken null.
     */
    init {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    return
                }

                task.result?.token?.let {
                    fcmToken = it
                }
            }
        })
    }

    /**
     * Created once as a random UUID and stored under PREF_UNIQUE_DEVICE_ID, so every later read,
     * including those from worker threads, returns that same value.
     */
    val uniqueDeviceId: String
        get() {
            var uniqueId = preferences.getString(PREF_UNIQUE_DEVICE_ID, null)
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString()
                preferences.put(PREF_UNIQUE_DEVICE_ID, uniqueId)
            }

            return uniqueId
        }

    /**
     * Runs only while TWC_ONE_TIME_UNSUBSCRIBE is unset, and only a successful unregister response
     * sets it; a failed request or an empty settings list leaves it unset, so the next call tries
     * again.
     */
    fun oneTimeUnsubscribe() {
        if (!preferences.getBoolean("TWC_ONE_TIME_UNSUBSCRIBE", false)) {
            val settings = alertUtils.prepareOneTimeUnregisterSettings()
            unregisterAlerts(settings, RequestType.ONE_TIME_UNSUBSCRIBE)
        }
    }

    /**
     * With no token yet, this asks for one again and registers only if that task succeeds with a
     * token; otherwise the settings are dropped without notice.
     */
    fun registerAlerts(pushSettings: ArrayList<PushSetting>) {
        if (fcmToken != null) {
            registerAlertsInternal(pushSettings)
        } else {
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (!task.isSuccessful) {
                        return
                    }

                    task.result?.token?.let {
                        fcmToken = it
                        registerAlertsInternal(pushSettings)
                    }
                }
            })
        }
    }

    /**
     * Builds the registration on a new thread and posts it; only a successful status sets
     * PREF_REGISTERED_FOR_ALERTS, and the response body is ignored.
     */
    private fun registerAlertsInternal(pushSettings: ArrayList<PushSetting>) {
        val client = OkHttpClient()
        object : Thread() {
            override fun run() {
                try {
                    val manifest = ManifestUtils.getInstance().manifest
                    val weather = manifest.weather
                    val registration = Registration()
                    registration.siteCode = weather.twcAndroidSiteCode
                    registration.address = fcmToken
                    registration.setDeviceId(uniqueDeviceId)
                    registration.setPcl(3)
                    registration.setPlv(3)
                    registration.setPushSettings(pushSettings)
                    // toJson can throw JSONException, and Request.Builder.url throws
                    // IllegalArgumentException for an unparseable URL; both are caught below, so
                    // the thread ends without crashing the app.
                    val regJson = registration.toJson().toString()
                    val request = Request.Builder()
                        .url(weather.twcRegisterUrl)
                        .post(RequestBody.create(MEDIA_TYPE_JSON, regJson))
                        .build()

                    try {
                        // Blocks this worker thread until the server responds; network failures
                        // land in the IOException handler and change no preference.
                        val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
                        if (response.isSuccessful) {
                            preferences.put(PREF_REGISTERED_FOR_ALERTS, true)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }.start()
    }

    /**
     * An empty list returns before any token lookup or network call, so no success flag can be
     * written for it.
     */
    fun unregisterAlerts(pushSettings: ArrayList<PushSetting>, requestType: RequestType) {
        if (pushSettings.isEmpty()) {
            return
        }

        if (fcmToken != null) {
            unregisterAlertsInternal(pushSettings, requestType)
        } else {
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (!task.isSuccessful()) {
                        return
                    }

                    task.result?.token?.let {
                        fcmToken = it
                        unregisterAlertsInternal(pushSettings, requestType)
                    }
                }
            })
        }
    }

    /**
     * Unlike registration, a null weather section or unregister URL ends the thread quietly. A
     * null site code is sent as an empty string, and no plv value is set.
     */
    private fun unregisterAlertsInternal(pushSettings: ArrayList<PushSetting>, requestType: RequestType) {
        val client = OkHttpClient()
        Thread(object : Runnable {
            override fun run() {
                try {
                    val manifest = ManifestUtils.getInstance().manifest
                    val weather = manifest.weather ?: return
                    val unregisterUrl = weather.twcUnRegisterUrl ?: return
                    val registration = Registration()
                    registration.siteCode = weather.twcAndroidSiteCode ?: ""
                    registration.address = fcmToken
                    registration.setDeviceId(uniqueDeviceId)
                    registration.setPcl(3)
                    registration.setPushSettings(pushSettings)
                    val unregJson = registration.toJson().toString()
                    val request = Request.Builder()
                        .url(unregisterUrl)
                        .post(RequestBody.create(MEDIA_TYPE_JSON, unregJson))
                        .build()

                    try {
                        val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
                        if (response.isSuccessful) {
                            // The request type picks the follow-up on success: the one-time flag
                            // is stored, or for a precipitation type change the manifest setting
                            // is saved and a PrecipTypeChangeRunnable is posted to the main
                            // thread; any other type writes nothing.
                            if (requestType === RequestType.ONE_TIME_UNSUBSCRIBE) {
                                preferences.put("TWC_ONE_TIME_UNSUBSCRIBE", true)
                            } else if (requestType === RequestType.PRECIP_TYPE_CHANGE) {
                                preferences.put("Enable_Type_5_Alerts_Over_Type_8_Alerts",
                                    weather.twcEnableType5OverType8Alerts)
                                Handler(Looper.getMainLooper())
                                    .post(PrecipTypeChangeRunnable())
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }).start()
    }

    companion object {
        /**
         * Cached single instance, created lazily by getInstance.
         */
        private var twcAlertsManager: TwcAlertsManager? = null
        /**
         * Parsed once; MediaType.parse yields null rather than throwing if the string were
         * malformed.
         */
        internal val MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8")
        internal val preferences = SharedPreferences.getInstance()

        /**
         * Set to true after a successful registration; nothing in this class resets it.
         */
        const val PREF_REGISTERED_FOR_ALERTS = "HasSuccessfulRegistration"
        const val PREF_UNIQUE_DEVICE_ID = "uniqueDeviceId"

        /**
         * Get the [TwcAlertsManager] instance
         */
        @JvmStatic
        fun getInstance(context: Context): TwcAlertsManager {
            // The check is unsynchronized. The instance keeps the application context rather than
            // the caller's, so a passed Activity is not held by the cache.
            if (twcAlertsManager == null) {
                twcAlertsManager = TwcAlertsManager(context.applicationContext)
            }

            return twcAlertsManager!!
        }
    }
}
