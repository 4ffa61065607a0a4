/*
 * On a locale-change broadcast, asks LocaleManager to update the locale. A null intent or action
 * compares as unequal, so nothing happens.
 */
package com.cylara.news.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cylara.news.utils.LocaleManager

class NbcLocaleChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action.equals(Intent.ACTION_LOCALE_CHANGED, ignoreCase = true)) LocaleManager.updateLocale(context)
    }
}
