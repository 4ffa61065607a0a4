package com.cylara.news.receiver

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cylara.news.activity.SplashActivity
import com.cylara.news.activity.TwcNotificationActivity

/**
 * Receives the taps on push notifications: news alerts opened through Airship
 * ("URBAN_NOTIFICATION_ACTION", extra "push_notification_content") and weather alerts posted by
 * NbcFirebaseMessagingService ("TWC_NOTIFICATION_ACTION", the alert extras). While the app is in
 * the foreground the push goes to the resumed NbcActivity's receiver; otherwise SplashActivity
 * starts with it.
 */
class PushNotifyReceiver : BroadcastReceiver() {

    /**
     * Only the two actions below are handled; any other action, or an Airship tap without its
     * content bundle, opens nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val extras = when (intent.action) {
            URBAN_NOTIFICATION_ACTION -> {
                val content = intent.getBundleExtra(PUSH_NOTIFICATION_CONTENT) ?: return
                Intent().putExtra(PUSH_NOTIFICATION_CONTENT, content)
            }
            TWC_NOTIFICATION_ACTION -> {
                val alert = Intent()
                // All incoming extras are copied so the alert details travel on; the ALERT flag is
                // then added on top of them.
                intent.extras?.let { alert.putExtras(it) }
                alert.putExtra(TwcNotificationActivity.ALERT, true)
            }
            else -> return
        }

        if (isAppInForeground(context)) {
            val pushIntent = Intent("com.nbcuni.telemundostation.chicago.PUSH_NOTIFICATION_RECEIVER")
            // Limited to this package, so only the app's own registered receiver gets the push.
            pushIntent.setPackage(context.packageName)
            pushIntent.putExtras(extras)
            context.sendBroadcast(pushIntent)
        } else {
            val splashIntent = Intent(context, SplashActivity::class.java)
            // A receiver has no activity task of its own, so NEW_TASK is needed; CLEAR_TOP drops
            // activities above an existing SplashActivity.
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            splashIntent.putExtras(extras)
            context.startActivity(splashIntent)
        }
    }

    /**
     * True when a foreground-importance process lists this package, i.e. an activity of the app is
     * showing and its push receiver is registered.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // A null process list, or a process with no package list, counts as not in the foreground.
        return activityManager.runningAppProcesses.orEmpty().any { process ->
            process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    process.pkgList.orEmpty().contains(context.packageName)
        }
    }

    companion object {
        private const val URBAN_NOTIFICATION_ACTION = "URBAN_NOTIFICATION_ACTION"
        private const val TWC_NOTIFICATION_ACTION = "TWC_NOTIFICATION_ACTION"
        private const val PUSH_NOTIFICATION_CONTENT = "push_notification_content"
    }
}
