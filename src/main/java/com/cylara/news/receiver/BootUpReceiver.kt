/*
 * When the boot-completed action or either quick-boot action arrives, compared without regard to
 * case, this receiver starts the ongoing notification and the location service. A companion-level
 * flag limits this to once per process.
 */
package com.cylara.news.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cylara.news.extensions.startLocationService
import com.cylara.news.extensions.startOngoingNotification

class BootUpReceiver : BroadcastReceiver() {

    companion object {
        private const val ACTION_ANDROID_QUICK_BOOT = "android.intent.action.QUICKBOOT_POWERON"
        private const val ACTION_HTC_QUICK_BOOT = "com.htc.intent.action.QUICKBOOT_POWERON"
        /**
         * This flag is shared across instances, so if several boot actions arrive in the same
         * process, only the first one triggers startup.
         */
        private var isIntentHandled = false
    }

    override fun onReceive(context: Context, intent: Intent?) {

        if (intent == null) return

        val action = intent.action
        if (action != null && (Intent.ACTION_BOOT_COMPLETED.equals(action,
                        true) || ACTION_HTC_QUICK_BOOT.equals(action,
                        true) || ACTION_ANDROID_QUICK_BOOT.equals(action, true))) {
            if (!isIntentHandled) {
                isIntentHandled = true
                startOngoingNotification(context)
                startLocationService(context)
            }
        }
    }
}
