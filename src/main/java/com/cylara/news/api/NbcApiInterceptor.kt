/*
 * Rewrites each NBC service request to add fixed query parameters, plus a stage flag and, for one
 * subdomain, identifying headers when stage mode is on. DevSettings is read on every request, so
 * toggling it affects the next call without rebuilding the client.
 */
package com.cylara.news.api

import com.cylara.news.settings.dev.DevSettings
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class NbcApiInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        val urlBuilder = chain.request().url().newBuilder()
        // Stage API requests carry extra identification and a "c" query flag
        if (DevSettings.isStageApiEnabled) {
            if (DevSettings.subDomain == "Clickability - Stage") {
                requestBuilder.addHeader(CUSTOMER_ID, "YOUR_CUSTOMER_ID")
                requestBuilder.addHeader(USER_EMAIL, "stage-api@vendor.example")
            }
            urlBuilder.addQueryParameter(C, "n")
        }
        // For example, /feed?id=1 becomes /feed?id=1&os=android&apiVersion=20, or
        // /feed?id=1&c=n&os=android&apiVersion=20 in stage mode.
        urlBuilder.addQueryParameter(OS, ANDROID)
        urlBuilder.addQueryParameter(API_VERSION, VERSION_20)
        requestBuilder.url(urlBuilder.build())

        return chain.proceed(requestBuilder.build())
    }

    companion object {
        private const val API_VERSION = "apiVersion"
        const val VERSION_20 = "20"
        private const val C = "c"
        private const val OS = "os"
        const val ANDROID = "android"
        private const val CUSTOMER_ID = "customerID"
        private const val USER_EMAIL = "useremail"
    }
}
