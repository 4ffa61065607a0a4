package com.cylara.news.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.telephony.TelephonyManager
import android.util.TypedValue
import com.cylara.news.NbcNews

/**
 * Screen and device facts. Calls without a context read the application's resources.
 */
object DeviceInfo {

    /**
     * Smallest width (dp) from which a device counts as a tablet.
     */
    private const val TABLET_MIN_WIDTH_DP = 600

    /**
     * Smallest width (dp) of tablets larger than 7 inches.
     */
    private const val LARGE_TABLET_MIN_WIDTH_DP = 720

    /**
     * Null falls back to the application's resources, whose configuration can differ from an
     * activity's.
     */
    private fun resources(context: Context? = null): Resources =
        (context ?: NbcNews.nbcNews).resources

    /**
     * smallestScreenWidthDp does not change with rotation, so a tablet stays a tablet in both
     * orientations.
     */
    @JvmStatic
    fun isDeviceATablet(context: Context?): Boolean =
        resources(context).configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    @JvmStatic
    fun isDeviceAPhone(context: Context?): Boolean = !isDeviceATablet(context)

    @JvmStatic
    @JvmOverloads
    fun isAbove7inchTablet(context: Context? = null): Boolean =
        resources(context).configuration.smallestScreenWidthDp >= LARGE_TABLET_MIN_WIDTH_DP

    @JvmStatic
    fun isLargeTablet(): Boolean {
        // Masks out the other screenLayout flags so only the size class is compared.
        val screenSize = resources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    @JvmStatic
    @JvmOverloads
    fun isDeviceInLandscapeOrientation(context: Context? = null): Boolean =
        resources(context).configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * The current pixel width, which swaps with the height when the device rotates.
     */
    @JvmStatic
    fun getDeviceWidth(): Int = resources().displayMetrics.widthPixels

    @JvmStatic
    fun getDeviceHeight(): Int = resources().displayMetrics.heightPixels

    /**
     * 0 when the system declares no status bar dimension.
     */
    @JvmStatic
    fun getStatusBarHeight(resources: Resources): Int = getSystemDimension(resources, "status_bar_height")

    /**
     * Height of the system navigation bar, 0 when the system declares none.
     */
    @JvmStatic
    fun getBottomBarHeight(context: Context): Int =
        getSystemDimension(context.resources, "navigation_bar_height")

    /**
     * Converts dp to pixels, e.g. 4 dp at density 2.0 gives 8 px.
     */
    @JvmStatic
    fun getValuesInPixel(dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources().displayMetrics
    ).toInt()

    /**
     * Scales by the user's font size as well as density, e.g. 10 sp at density 2.0 and font scale
     * 1.3 gives 26 px; the fraction is dropped.
     */
    @JvmStatic
    fun getValuesInPixelFromSp(sp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), resources().displayMetrics
    ).toInt()

    /**
     * Converts pixels to dp, e.g. 8 px at density 2.0 gives 4 dp.
     */
    @JvmStatic
    fun getValuesInDp(pixel: Int): Int = (pixel / resources().displayMetrics.density).toInt()

    /**
     * True when the device has telephony and a phone radio, so a dial intent can place a call.
     */
    @JvmStatic
    fun canMakeCalls(): Boolean {
        val context = NbcNews.nbcNews
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return false
        // as? gives null instead of throwing when the service is missing or of another type.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return telephonyManager != null && telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

    private fun getSystemDimension(resources: Resources, name: String): Int {
        // Looked up by name in the framework package; an id of 0 means the dimension does not
        // exist.
        val resourceId = resources.getIdentifier(name, "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
}
