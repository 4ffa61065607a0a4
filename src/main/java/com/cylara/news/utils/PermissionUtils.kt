package com.cylara.news.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.cylara.news.R
import com.cylara.news.fragment.NbcDialogFragment

/**
 * Runtime permission results and the dialogs around them, for NbcFragment's permission requests.
 */
object PermissionUtils {

    /**
     * A grant reports only the first permission. A denial reports the single permission, or the
     * whole array when several were requested.
     */
    interface PermissionListener {
        fun onPermissionGranted(permission: String)

        fun onPermissionDenied(permission: String, isDeniedPermanently: Boolean)

        fun onPermissionDenied(permissions: Array<String>, isDeniedPermanently: Boolean)
    }

    /**
     * Whether the rationale could be shown before the last request went out. A denial counts as
     * permanent only when the rationale could be shown neither before nor after the system
     * prompt, i.e. the system no longer asks the user at all.
     */
    private var showedRationale = false

    /**
     * Set before each request goes out. The next permission response reads the value and resets
     * it.
     */
    @JvmStatic
    fun setShowedRationale(showedRationale: Boolean) {
        this.showedRationale = showedRationale
    }

    /**
     * Location is granted when any of the requested location permissions is granted.
     */
    @JvmStatic
    fun handleLocationPermissionResponse(
        permissions: Array<String>,
        grantResults: IntArray,
        didUserShowRationale: Boolean,
        listener: PermissionListener?
    ) {
        // Any one grant is enough, e.g. coarse granted with fine denied counts as granted. Empty
        // results count as denied.
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        handlePermissionResponse(permissions, granted, didUserShowRationale, listener)
    }

    /**
     * Storage is granted only when every requested permission is granted.
     */
    @JvmStatic
    fun handleStoragePermissionResponse(
        permissions: Array<String>,
        grantResults: IntArray,
        didUserShowRationale: Boolean,
        listener: PermissionListener?
    ) {
        // The isNotEmpty check is needed because all() is true on an empty array. An empty result
        // counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        handlePermissionResponse(permissions, granted, didUserShowRationale, listener)
    }

    private fun handlePermissionResponse(
        permissions: Array<String>,
        granted: Boolean,
        didUserShowRationale: Boolean,
        listener: PermissionListener?
    ) {
        // Computed before the reset below, from the rationale state both before and after the
        // prompt.
        val isDeniedPermanently = !didUserShowRationale && !showedRationale
        // Reset on every response, even with no listener, so a stale value never reaches the next
        // request.
        showedRationale = false
        // An empty permissions array calls no listener method.
        if (listener == null || permissions.isEmpty()) return
        when {
            // On a grant only the first permission is passed, even when several were requested.
            granted -> listener.onPermissionGranted(permissions[0])
            permissions.size == 1 -> listener.onPermissionDenied(permissions[0], isDeniedPermanently)
            else -> listener.onPermissionDenied(permissions, isDeniedPermanently)
        }
    }

    /**
     * Explains why the permission is needed before it is requested; the listener hears the OK.
     */
    @JvmStatic
    fun showPermissionRationaleDialog(
        activity: FragmentActivity?,
        fragmentManager: FragmentManager,
        permission: String,
        listener: NbcDialogFragment.OnDialogResultListener
    ) {
        // With a null activity no dialog is shown and the listener is never called.
        activity ?: return
        // Only fine and coarse location get the location text. Every other permission gets the
        // storage text.
        val message = if (isLocationPermission(permission)) {
            activity.getString(R.string.location_pop_up_prompt_text)
        } else {
            activity.getString(R.string.storage_permission_rationale_message)
        }
        val arguments = Bundle().apply {
            putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_BUTTON)
            putString(NbcDialogFragment.MESSAGE, message)
        }
        showDialog(fragmentManager, arguments, listener)
    }

    /**
     * Tells the user the permission is denied; the positive button reports
     * NbcDialogFragment.POSITIVE_DIALOG_BUTTON_ID, on which callers open the app settings.
     */
    @JvmStatic
    fun showPermissionDeniedDialog(
        activity: FragmentActivity?,
        permission: String,
        fragmentManager: FragmentManager,
        listener: NbcDialogFragment.OnDialogResultListener
    ) {
        activity ?: return
        val message = if (isLocationPermission(permission)) {
            activity.getString(R.string.location_permission_denied_message)
        } else {
            activity.getString(R.string.storage_permission_denied_message)
        }
        val arguments = Bundle().apply {
            putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_NEGATIVE_BUTTON)
            putString(NbcDialogFragment.TITLE, activity.getString(R.string.permission_denied_title))
            putString(NbcDialogFragment.MESSAGE, message)
            putString(NbcDialogFragment.BUTTON_TEXT_POSITIVE, activity.getString(R.string.settings))
        }
        showDialog(fragmentManager, arguments, listener)
    }

    /**
     * Overload for Kotlin lambdas; it wraps the lambda in the dialog listener.
     */
    @JvmStatic
    fun showPermissionDeniedDialog(
        activity: FragmentActivity?,
        permission: String,
        fragmentManager: FragmentManager,
        listener: (callerId: Int, response: Boolean, argument: Any?) -> Unit
    ) {
        showPermissionDeniedDialog(activity, permission, fragmentManager,
            object : NbcDialogFragment.OnDialogResultListener {
                override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
                    listener(callerId, response, argument)
                }
            })
    }

    /**
     * Opens this app's page in the system settings, where permissions can be granted.
     */
    @JvmStatic
    fun startInstalledAppDetailsActivity(activity: Activity?) {
        activity ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse("package:" + activity.packageName)
            // Needed when the given activity context starts the settings screen outside its task
            // flow.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    private fun isLocationPermission(permission: String): Boolean =
        permission == Manifest.permission.ACCESS_FINE_LOCATION ||
                permission == Manifest.permission.ACCESS_COARSE_LOCATION

    private fun showDialog(
        fragmentManager: FragmentManager,
        arguments: Bundle,
        listener: NbcDialogFragment.OnDialogResultListener
    ) {
        val dialog = NbcDialogFragment()
        dialog.arguments = arguments
        dialog.setOnDialogResultListener(listener)
        // The tag is the instance's own string. Repeated calls add separate dialogs rather than
        // replacing one.
        dialog.show(fragmentManager, dialog.toString())
    }
}
