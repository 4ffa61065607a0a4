package com.cylara.news.receiver

import android.content.Context
import android.content.Intent

import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.utils.Log
import com.urbanairship.channel.AirshipChannelListener
import com.urbanairship.push.NotificationActionButtonInfo
import com.urbanairship.push.NotificationInfo
import com.urbanairship.push.NotificationListener
import com.urbanairship.push.PushListener
import com.urbanairship.push.PushMessage

import org.json.JSONException
import org.json.JSONObject

/**
 * Listens for Airship channel, push and notification events; apart from opens, each event is only
 * logged.
 */
class NbcMessageReceiver(val context: Context) : NotificationListener, PushListener,
    AirshipChannelListener {

    override fun onChannelCreated(channelId: String) {
        Log.d(TAG, "onChannelCreated() - Channel Id:" + channelId + ".")
    }

    override fun onChannelUpdated(channelId: String) {
        Log.d(TAG, "onChannelUpdated() - Channel Id:" + channelId + ".")
    }

    /**
     * Called when a push notification is received.
     * @param message PushMessage received.
     * @param isForeground If app is running in foreground.
     */
    override fun onPushReceived(message: PushMessage, isForeground: Boolean) {
        Log.d(TAG, "onPushReceived()")
    }

    /**
     * Called when a notification is shown in the status bar.
     * @param notificationInfo Notification information.
     */
    override fun onNotificationPosted(notificationInfo: NotificationInfo) {
        Log.d(
            TAG,
            "onNotificationPosted() - Alert: " + notificationInfo.message.alert + ". NotificationId: " + notificationInfo.notificationId
        )
    }

    /**
     * Called when a notification is clicked.
     * @param notificationInfo Notification information.
     */
    override fun onNotificationOpened(notificationInfo: NotificationInfo): Boolean {
        // Opening a notification forwards its push bundle to PushNotifyReceiver and records an
        // analytics action.
        Log.d(
            TAG,
            "onNotificationOpened() - Alert: " + notificationInfo.message.alert + ". NotificationId: " + notificationInfo.notificationId
        )

        // The action string and extra key are the ones PushNotifyReceiver has to match.
        val mediaIntent = Intent(context, PushNotifyReceiver::class.java).apply {
            action = "URBAN_NOTIFICATION_ACTION"
            putExtra("push_notification_content", notificationInfo.message.pushBundle)
        }
        context.sendBroadcast(mediaIntent)

        with(AnalyticsManager.getInstance()) {
            // The analytics label depends on whether the notification used the big-picture style.
            if (hasMedia(notificationInfo)) {
                trackAction("click alert with photo video", "news alert")
            } else {
                trackAction("click alert without photo video", "news alert")
            }
        }

        // Returning true reports the open as handled by the app rather than by Airship.
        return true
    }


    /**
     * Called when a notification is dismissed.
     * @param notificationInfo Notification information.
     */
    override fun onNotificationDismissed(notificationInfo: NotificationInfo) {
        Log.d(TAG, "onNotificationDismissed()")
    }

    /**
     * Called when a notification action button is tapped and the action's background flag is YES.
     * @param notificationInfo Notification information.
     * @param actionButtonInfo The NotificationActionButtonInfo.
     */
    override fun onNotificationBackgroundAction(
        notificationInfo: NotificationInfo,
        actionButtonInfo: NotificationActionButtonInfo
    ) {
        Log.d(
            TAG,
            "onNotificationBackgroundAction() - Button ID: " + actionButtonInfo.buttonId + ". NotificationId: " + notificationInfo.notificationId
        )
    }

    /**
     * Called when a notification action button is tapped and the action's background flag is NO.
     * @param notificationInfo Notification information.
     * @param actionButtonInfo The NotificationActionButtonInfo.
     * @return `true` if the foreground action was handled, otherwise `false`
     * to let Airship handle the action.
     */
    override fun onNotificationForegroundAction(
        notificationInfo: NotificationInfo,
        actionButtonInfo: NotificationActionButtonInfo
    ): Boolean {
        Log.d(
            TAG,
            "onNotificationForegroundAction() - Button ID: " + actionButtonInfo.buttonId + ". NotificationId: " + notificationInfo.notificationId
        )

        // Returning false leaves foreground button actions to Airship.
        return false
    }

    /**
     * True only when the style payload's "type" is "big_picture", ignoring case.
     */
    private fun hasMedia(notificationInfo: NotificationInfo): Boolean {
        try {
            val message = notificationInfo.message
            // No style payload means no media.
            message.stylePayload?.let {
                val style = JSONObject(message.stylePayload.toString())
                // getString throws JSONException when "type" is missing; the catch below turns
                // that into false, as it does for a payload that is not valid JSON.
                return style.getString(UA_NOTIFICATION_STYLE_TYPE)
                    .equals(UA_NOTIFICATION_STYLE_BIG_PICTURE, true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return false
    }


    companion object {
        private const val TAG = "Urban Airship"
        private const val UA_NOTIFICATION_STYLE_TYPE = "type"
        private const val UA_NOTIFICATION_STYLE_BIG_PICTURE = "big_picture"
    }
}
