package com.cylara.news.utils

import android.content.Context
import android.content.res.Configuration
import com.cylara.news.NbcNews
import java.util.Locale

/**
 * Keeps the app in its own language (the one UrlHelper.getLanguage sends to the server) whatever
 * the device language is.
 */
object LocaleManager {

    private val appLocale: Locale
        get() = if (NbcNews.isTelemundo) Locale("es", "US") else Locale("en", "US")

    /**
     * Applies the app locale as the default and returns a context whose resources use it.
     */
    @JvmStatic
    fun updateLocale(context: Context): Context {
        val locale = appLocale
        // Also sets the JVM default, so formatting with Locale.getDefault() follows the app
        // language.
        Locale.setDefault(locale)
        // A copy, so the passed context's configuration is left untouched.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // Callers must use the returned context; the passed one keeps its own language.
        return context.createConfigurationContext(configuration)
    }
}
