package com.cylara.news.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * NetworkInfo and the TYPE_ constants are deprecated platform APIs; the warnings are suppressed.
 */
@Suppress("Deprecation")
object NetworkUtils {

    /**
     * True when the active network is connected; a null context counts as no connection.
     */
    @JvmStatic
    fun isNetworkConnected(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No active network counts as not connected.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * "Wifi", "Mobile" or "Ethernet" for the connected active network, "" when there is none.
     */
    @JvmStatic
    fun getNetworkName(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return ""
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) return ""
        return when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> "Wifi"
            ConnectivityManager.TYPE_MOBILE -> "Mobile"
            ConnectivityManager.TYPE_ETHERNET -> "Ethernet"
            else -> networkInfo.typeName.orEmpty()
        }
    }
}
