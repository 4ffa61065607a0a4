/*
 * Gathers ad configuration in one place: ad server constants, banner and weather unit sizes chosen
 * by device class, and ad server site-section IDs. A site-section ID is built from a prefix read
 * from the app manifest, a section-specific middle part and a device suffix from getDeviceType.
 * Several constants and the weather segment switch on the same app flag, which is read once when
 * the object is initialized.
 */
package com.cylara.news.utils

import android.content.Context
import com.google.android.gms.ads.AdSize
import com.cylara.news.NbcNews
import com.cylara.news.model.ItemModule

object AdUtils {

    private val LOG_TAG = AdUtils::class.java.getSimpleName()

    // Ads
    const val HOME_SCREEN_AD_POSITION = 4
    const val MAX_DISPLAY_TIME = 3000

    // AD Sizes
    private val CUSTOM_WEATHER_UNIT_AD_TAB = AdSize(425, 172)
    private val CUSTOM_WEATHER_UNIT_AD_PHONE: AdSize = AdSize(320, 130)

    // Freewheel - Ad Server
    const val FW_AD_SERVER = "https://5D4A1.v.fwmrm.net/ad/p/1"
    const val FW_AD_REQUEST_TIMEOUT = 15

    private const val FW_DEV_NETWORK_ID = 382114
    private const val FW_DEV_FALLBACK_ID = 74606048
    private const val FW_DEV_NO_PRE_ROLL_FALLBACK_ID = 74605864
    private val FW_DEV_PLAYER_PROFILE: String = if (NbcNews.isTelemundo)
    {
        "382114:ots_telemundo_android"
    } else "382114:ots_android"

    private const val FW_PROD_NETWORK_ID = 382114
    private const val FW_PROD_FALLBACK_ID = 75666126
    private const val FW_PROD_NO_PRE_ROLL_FALLBACK_ID = 75666164
    private val FW_PROD_PLAYER_PROFILE: String = if (!NbcNews.isTelemundo)
    {
        "382114:ots_android"
    } else "382114:ots_telemundo_android"

    // The production values are the ones in use
    @JvmField
    val FW_PLAYER_PROFILE: String = FW_PROD_PLAYER_PROFILE
    @JvmField
    val FW_NETWORK_ID: Int = FW_PROD_NETWORK_ID
    @JvmField
    val FW_FALLBACK_ID: Int = FW_PROD_FALLBACK_ID
    @JvmField
    val FW_NO_PRE_ROLL_FALLBACK_ID: Int = FW_PROD_NO_PRE_ROLL_FALLBACK_ID

    /**
     * Chosen once at initialization from the same flag as the player profile, and not re-read
     * later.
     */
    val adUnitLevel2ForWeather: String =
        if (NbcNews.isTelemundo) "/el-tiempo"
        else "/weather"

    // freewheel Custom Site Section ID
    private val FW_WEATHER_SITE_SECTION: String = if (NbcNews.isTelemundo)
    {
        "_el-tiempo_index"
    } else "_weather_index"

/**
 * Returns "androidhh" on phones and "androidtab" otherwise; this becomes the last segment of every
 * site-section ID built here.
 */
private fun getDeviceType(context: Context): String
{
    val ssid: String = if (DeviceInfo.isDeviceAPhone(context))
    {
        "androidhh"
    } else "androidtab"

    return ssid
}

/**
 * Builds prefix plus section part plus device suffix, and returns an empty string when the module
 * or its section is null. With prefix P on a phone: feature sections give P_feature_androidhh, and
 * "/home" in any case gives P_home_index_androidhh. "/sports/nfl" becomes P_sports_nfl_androidhh,
 * and "sports" gets an added underscore, giving P_sports_androidhh. A null or empty level 2 gives
 * P_androidhh.
 */
@JvmStatic
fun getFwSiteSectionId(context: Context, module: ItemModule?): String
{
    var ssid = ""
    if (module != null)
    {
        val s = module.section
        if (s != null)
        {
            val sb = StringBuilder(getFwSiteSectionIdPrefix())
            if (s.feature)
            {
                sb.append("_feature")
            } else
            {
                val adUnitLevel2 = s.adUnitLevel2
                if ("/home".equals(adUnitLevel2, ignoreCase = true))
                {
                    sb.append("_home_index")
                } else if ("/just-in".equals(s.adUnitLevel2, ignoreCase = true))
                {
                    // "/just-in" returns early with only the prefix and device suffix, for example
                    // P_androidhh, skipping the level-2 segment.
                    sb.append("_").append(getDeviceType(context))
                    ssid = sb.toString()
                    Log.e(LOG_TAG, "SSID = $sb")
                    return ssid
                }
                else if (s.adUnitLevel2 != null && s.adUnitLevel2!!.isNotEmpty())
                {
                    // The replace below turns a leading slash into the underscore separator, so an
                    // underscore is only added when the slash is missing.
                    if (!s.adUnitLevel2!!.startsWith("/"))
                    {
                        sb.append("_")
                    }
                    sb.append(s.adUnitLevel2!!.replace("/", "_"))
                }
            }
            sb.append("_").append(getDeviceType(context))
            ssid = sb.toString()
            Log.e(LOG_TAG, "SSID = $ssid")
        }
    }
    return ssid
}

@JvmStatic
fun getFwSiteSectionIdForWeather(context: Context): String
{
    // For example, prefix P on a tablet gives P_weather_index_androidtab, or the alternate weather
    // segment when the flag is set.
    return getFwSiteSectionIdPrefix() + FW_WEATHER_SITE_SECTION + "_" + getDeviceType(context)
}

/**
 * Reads the prefix from the manifest held by ManifestUtils on every call, so all site-section IDs
 * follow the current manifest.
 */
private fun getFwSiteSectionIdPrefix(): String
{

    val ssid: String
    val manifest = ManifestUtils.getInstance()
        .manifest
    val advertising = manifest.advertising
    ssid = advertising.freeWheelSSID
    return ssid
}

/**
 * The position comes straight from the manifest's advertising block, and no default is applied
 * here.
 */
fun getArticleInterstitialPosition(): Int
{
    val manifest = ManifestUtils.getInstance()
        .manifest
    val advertising = manifest.advertising
    return advertising.articleInterstitial
}

fun getGalleryInterstitialPosition(): Int
{
    val manifest = ManifestUtils.getInstance()
        .manifest
    val advertising = manifest.advertising
    return advertising.galleryInterstitial
}

    /**
     * Phones and large tablets share the standard banner, while other tablets get a leaderboard.
     */
    fun getBannerAdSizes(context: Context): Array<AdSize> {
        val sizes: Array<AdSize> =
            if (DeviceInfo.isDeviceAPhone(context) || DeviceInfo.isLargeTablet())
                arrayOf(AdSize.BANNER)
            else
                arrayOf(AdSize.LEADERBOARD)

        return  sizes
    }

    /**
     * Uses the same device split as getBannerAdSizes: phones and large tablets get the 320 by 130
     * unit, and other tablets get 425 by 172.
     */
    fun getCustomWeatherAdSizes(context: Context): Array<AdSize> {
        val sizes: Array<AdSize> =
            if (DeviceInfo.isDeviceAPhone(context) || DeviceInfo.isLargeTablet())
                arrayOf(CUSTOM_WEATHER_UNIT_AD_PHONE)
            else
                arrayOf(CUSTOM_WEATHER_UNIT_AD_TAB)

        return  sizes
    }
}
