package com.cylara.news.alertsinbox

import androidx.appcompat.app.AppCompatActivity
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox

/**
 * Utility methods to help work with inbox alerts.
 */
object AlertsInboxUtils {
    /**
     * Initiates an asynchronous fetch of inbox messages from the server.
     *
     * @param activity A reference to the host activity.
     * @param listener A reference to an listener to be notified of the fetch completion.
     */
    fun fetchAlertInboxMessages(activity: AppCompatActivity, listener: AlertsInboxFetchListener?) {
        val manifestUtils = ManifestUtils.getInstance()
        val config = manifestUtils.manifest.alertsInbox
        // When the inbox config is absent or disabled, no fetch starts and the listener, if any,
        // gets false right away on the calling thread.
        if (config?.isEnabled == true) {
            // The fetch is started from a new background thread, so this method returns before any
            // messages arrive.
            val fetchThread = Thread(object : Runnable {
                override fun run() {
                    val airship = UAirship.shared()
                    val inbox = airship.inbox
                    inbox.fetchMessages(object : RichPushInbox.FetchMessagesCallback {
                        override fun onFinished(success: Boolean) {
                            if (success) {
                                // Clean up old messages
                                val currentTime = System.currentTimeMillis()
                                val expireTime = config.expireTimeMillis
                                val messages = inbox.messages
                                val expiredMessages =
                                    messages.filter { currentTime - it.sentDateMS.toLong() > expireTime }
                                        .map { it.messageId }.toHashSet()
                                // Skips the delete call when nothing has expired.
                                if (expiredMessages.isNotEmpty()) {
                                    inbox.deleteMessages(expiredMessages)
                                }
                            }
                            // The listener is always notified on the UI thread, whether or not the
                            // fetch succeeded, and cleanup runs only on success.
                            activity.runOnUiThread {
                                listener?.onFetchComplete(success)
                            }
                        }
                    })
                }
            })
            fetchThread.start()
        } else if (listener != null) {
            // The inbox is disabled.
            listener.onFetchComplete(false)
        }
    }

    val unreadAlertsSinceLastVisit: Int
        /**
         * Returns the number of alerts that have arrived since the last time the user opened the alerts
         * inbox.
         */
        get() {
            val manifestUtils = ManifestUtils.getInstance()
            val config = manifestUtils.manifest.alertsInbox
            var result = 0
            if (config?.isEnabled == true) {
                val preferences = SharedPreferences.getInstance()
                // A missing timestamp defaults to 0, so every unread message counts as new until
                // the inbox has been opened.
                val lastInboxLaunchTime = preferences.getLong("last_inbox_message_time", 0)
                val airship = UAirship.shared()
                val inbox = airship.inbox
                // Counts only unread messages strictly newer than the stored time; read messages
                // never count, however recent.
                result = inbox.messages.count { it.sentDateMS > lastInboxLaunchTime && !it.isRead }
            }
            return result
        }
}
