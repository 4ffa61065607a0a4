/*
 * Handles incoming Firebase messages and token refreshes. A data payload with a "typ" key is
 * copied into a Bundle and parsed into alert text. That text is shown one of two ways: if the app
 * is in the foreground, the alert activity is launched directly; otherwise a notification is
 * posted whose tap sends a broadcast to PushNotifyReceiver. Payloads without "typ", and every new
 * token, are handed to Airship.
 */
package com.cylara.news.service

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cylara.news.R
import com.cylara.news.activity.TwcNotificationActivity
import com.cylara.news.receiver.PushNotifyReceiver
import com.cylara.news.twcalerts.TwcPushMessageParser
import com.cylara.news.utils.SharedPreferences
import com.urbanairship.push.fcm.AirshipFirebaseIntegration

/**
 * Responsible to receive/convert firebase messages to push messages and display the push to UI.
 */
class NbcFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when token is refreshed.
     *
     * @param token new generated token.
     */
    override fun onNewToken(token: String) {
        // The helper's init is called before Airship processes the token, so it is ready even when
        // only this service is running.
        SharedPreferences.init(this)
        // Process new token and send to UA
        AirshipFirebaseIntegration.processNewToken(this)
    }

    /**
     * Receive and process firebase messages from server.
     *
     * @param remoteMessage data received from server in form of [RemoteMessage].
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val remoteMessageBody = remoteMessage.data
        // The "typ" key decides which handler owns a message: this branch for payloads that carry
        // it, Airship in the else branch for all others.
        if (remoteMessageBody["typ"] != null) {
            val bundle: Bundle = getBundleFromMap(remoteMessageBody)
            // If the parser returns null or empty text, neither branch runs and the message is
            // dropped without notifying Airship.
            val alertMessage = TwcPushMessageParser.getPushAlertMessage(this, bundle)
            if (!alertMessage.isNullOrEmpty())
                // In the foreground the alert opens straight away; NEW_TASK is needed to start an
                // activity from a Service context, and NO_HISTORY keeps the alert off the back
                // stack.
                if (!isAppIsInBackground()) {
                    val notificationIntent = Intent(this, TwcNotificationActivity::class.java)
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                    notificationIntent.putExtras(bundle)
                    notificationIntent.putExtra("ALERT_MESSAGE", alertMessage)
                    startActivity(notificationIntent)
                } else {
                    // In the background, the full payload plus the parsed text travel in the
                    // broadcast extras, so the receiver has the same data as the foreground path.
                    val notificationIntent = Intent(this, PushNotifyReceiver::class.java)
                    notificationIntent.action = "TWC_NOTIFICATION_ACTION"
                    notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    notificationIntent.putExtras(bundle)
                    notificationIntent.putExtra("ALERT_MESSAGE", alertMessage)
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // overwrites its extras with each new alert; FLAG_IMMUTABLE is required for
                    // PendingIntents on Android 12 and later.
                    val intent =
                        PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val appName = getString(applicationInfo.labelRes)
                    // The package name is used as the notification channel id.
                    val notification: Notification = NotificationCompat.Builder(this, packageName)
                        .setSmallIcon(R.drawable.status_bar_icon)
                        .setContentTitle(appName)
                        .setContentText(alertMessage)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(alertMessage))
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                        .setColor(ContextCompat.getColor(this, R.color.notification_text_color))
                        .build()
                    // The LED settings are applied to the built Notification: red, 300 ms on and
                    // 1000 ms off.
                    notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS
                    notification.ledARGB = Color.argb(255, 255, 0, 0)
                    notification.ledOnMS = 300
                    notification.ledOffMS = 1000
                    val notificationManager = NotificationManagerCompat.from(this)
                    // A fixed id means each new background alert replaces the previous one instead
                    // of stacking.
                    notificationManager.notify(28193, notification)
                }
        } else {
            // This runs synchronously on the messaging service's worker thread.
            AirshipFirebaseIntegration.processMessageSync(this, remoteMessage)
        }
    }


    /**
     * Returns false only when some process at IMPORTANCE_FOREGROUND lists this package. A null or
     * empty process list counts as background, so the notification path is used.
     */
    private fun isAppIsInBackground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activityManager.runningAppProcesses
        if (!processes.isNullOrEmpty()) {
            return processes
                .asSequence()
                .filter { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
                .flatMap { it.pkgList.asSequence() }
                .none { it == packageName }
        }
        return true
    }

    /**
     * Each data entry becomes a string extra with the same key; an empty map yields an empty
     * Bundle.
     */
    private fun getBundleFromMap(map: Map<String, String>): Bundle {
        val bundle = Bundle()
        map.entries.forEach { item: Map.Entry<String, String> ->
            bundle.putString(
                item.key,
                item.value
            )
        }
        return bundle
    }
}
