/*
 * Supplies the Cast framework with its session options. These are the receiver application ID and
 * a media notification with rewind, play/pause, forward and stop-casting buttons. The receiver ID
 * comes from CloudpathGoogleCast when it has one, or else from the value cached in
 * SharedPreferences. The chosen value is then written back, so a later call can use it when
 * CloudpathGoogleCast returns null.
 */
package com.cylara.news.nbcplayer

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.cylara.cpc.chromecast.CloudpathGoogleCast
import com.cylara.news.utils.SharedPreferences

/**
 * The Cast framework creates this provider itself, so no app code refers to it.
 */
@Suppress("unused")
class CastOptionsProvider : OptionsProvider {

    /**
     * Returns top level CastOptions of
     *
     * CastOptions
     * CastMediaOptions
     * NotificationOptions
     */
    override fun getCastOptions(context: Context): CastOptions {
        var appID = CloudpathGoogleCast.getInstance().applicationRecieverId
        if (appID == null) {
            appID = SharedPreferences.getInstance().getString(PREF_APP_RECEIVER_ID, null)
        }
        // Runs on every call, so the cache always holds the last ID used. If both sources are
        // null, null is stored.
        SharedPreferences.getInstance().put(PREF_APP_RECEIVER_ID, appID)

        val buttonActions = arrayListOf(MediaIntentReceiver.ACTION_REWIND, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK, MediaIntentReceiver.ACTION_FORWARD, MediaIntentReceiver.ACTION_STOP_CASTING)

        val notificationOptions = NotificationOptions.Builder()
                .setActions(buttonActions, intArrayOf(0, 1, 2, 3))
                .build()
        val mediaOptions = CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .build()

        return CastOptions.Builder()
                .setReceiverApplicationId(appID)
                .setCastMediaOptions(mediaOptions)
                .build()
    }

    /**
     * @param context the session provider's creation context
     * @return a list of SessionProvider objects
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        // Null means no session providers are offered beyond the default Cast one.
        return null
    }

    companion object {
        /**
         * This key is used to both read and write the cached receiver ID.
         */
        private const val PREF_APP_RECEIVER_ID = "pref_app_receiver_id"
    }
}
