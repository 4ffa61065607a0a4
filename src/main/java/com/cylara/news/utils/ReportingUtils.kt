/*
 * Builds diagnostic text for a settings dialog and for support emails, where each line is a
 * localized string resource filled with one device, app or account value. Each value is a lazy
 * property, so it is read once per instance on first use. The companion entry points create a new
 * instance per call and join chosen properties with newline or HTML <br/> separators. Missing
 * values become "(Unknown)" through getOrNull, except the MVPD name, which falls back to "N/A".
 */
package com.cylara.news.utils

import android.content.Context
import android.os.Build

import com.cylara.cpc.core.model.MVPD
import com.cylara.news.BuildConfig
import com.cylara.news.R
import com.cylara.news.other.CPCHelper
import com.cylara.news.settings.AppSettings
import com.cylara.news.twcalerts.TwcAlertsManager
import com.urbanairship.UAirship

import kotlin.jvm.JvmStatic

class ReportingUtils @JvmOverloads constructor(private val context: Context, pageName: String? = null) {
    private val settings: AppSettings = AppSettings(context)

    fun getAppVersion(): String {
        return context.getString(R.string.feedback_app_version, BuildConfig.VERSION_NAME)
    }

    /**
     * Lazy, so Build.VERSION.RELEASE is read and formatted on first access and then cached for
     * this instance.
     */
    val androidVersion by lazy {
        val androidVersion = getOrNull(Build.VERSION.RELEASE)
        context.getString(R.string.feedback_os_version, androidVersion)
    }

    val deviceName by lazy {
        val deviceName = getOrNull(Build.MODEL)
        context.getString(R.string.feedback_device_name, deviceName)
    }

    val urbanAirshipId by lazy {
        val airshipId = getOrNull(UAirship.shared().channel.id)
        context.getString(R.string.feedback_urban_airship, airshipId)
    }

    val crashlytics by lazy {
        // Reads the "AAID" preference with an empty default, so an unset key shows as "(Unknown)".
        val crashlyticsId = getOrNull((SharedPreferences.getInstance().getString("AAID", "")))
        context.getString(R.string.feedback_crashlytics, crashlyticsId)
    }

    val twcId by lazy {
        val twcId = getOrNull(TwcAlertsManager.getInstance(context).uniqueDeviceId)
        context.getString(R.string.feedback_twc_id, twcId)
    }

    val siteCode by lazy {
        // Each step of the manifest chain is null-safe, so a missing manifest, weather block or
        // site code, or an empty code, all yield "(Unknown)".
        var sitecode = ManifestUtils.getInstance().manifest?.weather?.twcAndroidSiteCode
        if (sitecode.isNullOrEmpty()) {
            sitecode = NULL_VALUE
        }
        context.getString(R.string.feedback_twc_sitecode, sitecode)
    }

    val advertId by lazy {
        val advertId = getOrNull(SharedPreferences.getInstance().getString("AAID", ""))
        context.getString(R.string.feedback_google_advert_id, advertId)
    }

    val connectionName by lazy {
        val connectionName = getOrNull(NetworkUtils.getNetworkName(context))
        context.getString(R.string.feedback_connection_type, connectionName)
    }

    val callSignKey by lazy {
        val callSignKey = settings.tveCallSign
        val nonNullString = getOrNull(callSignKey)
        context.getString(R.string.feedback_call_sign, nonNullString)
    }

    val selectedMvpd by lazy {
        val mvpd: MVPD? = CPCHelper.instance.selectedMvpd
        // Uses let, not ?.let, so a null MVPD reaches the check as null; a null or empty name
        // gives "N/A" rather than "(Unknown)".
        val mvpdName = mvpd?.name.let {
            if (it.isNullOrEmpty()) {
                "N/A"
            } else {
                it
            }
        }
        context.getString(R.string.feedback_mvpd, mvpdName)
    }

    val pageName by lazy {
        // Here pageName is the constructor argument, not this property; it is null when built
        // through the one-argument constructor, which gives "(Unknown)".
        val name = getOrNull(pageName)
        context.getString(R.string.feedback_page_name, name)
    }


    companion object {
        private const val NULL_VALUE = "(Unknown)"

        /**
         * Maps null or "" to "(Unknown)" and passes any other string through, e.g. "abc" stays
         * "abc"; whitespace-only strings are kept as they are.
         */
        private fun getOrNull(variable: String?): String = variable.let {
            if (it.isNullOrEmpty()) {
                NULL_VALUE
            } else {
                it
            }
        } ?: NULL_VALUE

        @JvmStatic
        fun getSettingsDialogText(context: Context?): String =
            context?.let {
                // This is a new instance on each call, so every lazy value is read again each time
                // the dialog text is built.
                val reportingUtils = ReportingUtils(context)
                reportingUtils.getAppVersion() + "\n\n" +
                        reportingUtils.androidVersion + "\n" +
                        reportingUtils.deviceName + "\n" +
                        reportingUtils.crashlytics + "\n" +
                        reportingUtils.urbanAirshipId + "\n" +
                        reportingUtils.twcId + "\n" +
                        reportingUtils.siteCode + "\n" +
                        reportingUtils.advertId
            } ?: NULL_VALUE

        @JvmStatic
        fun getLikeUsFeedbackEmailText(context: Context?, pageName: String?): String =
            context?.let {
                // pageName is passed to the constructor so that the last line shows it;
                // connectionName and pageName extend the list used in the dialog text.
                val reportingUtils = ReportingUtils(context, pageName)

                "<br/><br/><br/><br/> --------- <br/><br/>" +
                        reportingUtils.getAppVersion() + "<br/>" +
                        reportingUtils.androidVersion + "<br/>" +
                        reportingUtils.deviceName + "<br/>" +
                        reportingUtils.crashlytics + "<br/>" +
                        reportingUtils.urbanAirshipId + "<br/>" +
                        reportingUtils.twcId + "<br/>" +
                        reportingUtils.siteCode + "<br/>" +
                        reportingUtils.advertId + "<br/>" +
                        reportingUtils.connectionName + "<br/>" +
                        reportingUtils.pageName
            } ?: NULL_VALUE

        @JvmStatic
        fun getLiveStreamingFeedbackEmailText(context: Context?): String =
            context?.let {
                val reportingUtils = ReportingUtils(context)
                // The resource body comes first, then a divider and the diagnostics, ending with
                // the TV call sign and MVPD name instead of the page name.
                context.getString(R.string.streaming_feedback_body) + "<br/><br/><br/><br/> --------- <br/>" +
                        reportingUtils.getAppVersion() + "<br/>" +
                        reportingUtils.androidVersion + "<br/>" +
                        reportingUtils.deviceName + "<br/>" +
                        reportingUtils.crashlytics + "<br/>" +
                        reportingUtils.urbanAirshipId + "<br/>" +
                        reportingUtils.twcId + "<br/>" +
                        reportingUtils.siteCode + "<br/>" +
                        reportingUtils.advertId + "<br/>" +
                        reportingUtils.connectionName + "<br/>" +
                        reportingUtils.callSignKey + "<br/>" +
                        reportingUtils.selectedMvpd
            } ?: NULL_VALUE
    }
}
