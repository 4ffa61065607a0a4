/*
 * Base fragment that gives screens a shared NbcLayout root with retry and alert hooks,
 * runtime-permission requests, and accessors for app-wide singletons. A permission request stores
 * the caller's listener in one field. It then either reports a grant at once or goes through the
 * system prompt. That prompt's result arrives in onRequestPermissionsResult, which routes it by
 * request code to PermissionUtils along with the stored listener. Subclasses override onRefresh,
 * onBackPressed and onScrollToTop as they need.
 */
package com.cylara.news.fragment

import android.Manifest
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.cylara.news.activity.NbcActivity
import com.cylara.news.other.Global
import com.cylara.news.utils.PermissionUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.view.NbcLayout

open class NbcFragment : Fragment(), NbcLayout.OnRefreshListener {

    /**
     * Holds only the latest request's listener, so a second request made before the first result
     * arrives sends that first result to the newer listener.
     */
    private var permissionListener: PermissionUtils.PermissionListener? = null

    private var nbcLayout: NbcLayout? = null

    private var userVisibleHint = true

    private var menuVisibility = true


    /**
     * Needs the fragment attached to an NbcActivity; the layout starts with its retry button
     * disabled until enableRetryButton is called.
     */
    fun createRootView(): NbcLayout {
        nbcLayout = NbcLayout(nbcActivity!!)
        nbcLayout!!.setRefreshListener(this)
        nbcLayout!!.disableRetryButton()
        return nbcLayout!!
    }

    /**
     * Empty here; subclasses can override it, since an override member stays open in an open
     * class.
     */
    override fun onRefresh() {

    }

    /**
     * Does nothing before createRootView has run, and the same holds for enableAlertMessage.
     */
    fun enableRetryButton() {
        if (nbcLayout != null) {
            nbcLayout!!.enableRetryButton()
        }
    }

    fun enableAlertMessage(message: String) {
        if (nbcLayout != null) {
            nbcLayout!!.enableAlertMessage(message)
        }
    }

    protected fun getColor(colorId: Int): Int {
        return ContextCompat.getColor(context!!, colorId)
    }

    protected fun hasPermission(permission: String): Boolean {
        // Returns false rather than throwing when the fragment is detached.
        return activity != null && ContextCompat.checkSelfPermission(activity!!, permission) == PackageManager.PERMISSION_GRANTED
    }

    protected fun requestRuntimePermission(permission: String, code: Int, listener: PermissionUtils.PermissionListener) {

        // With no attached activity the request is dropped, and the listener is neither stored nor
        // called.
        val activity = nbcActivity

        if (activity != null) {

            permissionListener = listener

            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                permissionListener!!.onPermissionGranted(permission)
            } else if (shouldShowRequestPermissionRationale(permission)) {
                // The rationale dialog's answer is ignored: whatever the user picks, the system
                // prompt follows with the same request code.
                PermissionUtils.showPermissionRationaleDialog(getActivity(), childFragmentManager, permission, object : NbcDialogFragment.OnDialogResultListener {
                    override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
                        requestPermissions(arrayOf(permission), code)
                    }

                })
            } else {
                requestPermissions(arrayOf(permission), code)
            }
        }
    }

    protected fun requestTveLocationPermission(listener: PermissionUtils.PermissionListener) {

        val activity = nbcActivity

        if (activity != null) {

            permissionListener = listener

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionListener!!.onPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                // Sampled before the prompt and handed to PermissionUtils; unlike
                // requestRuntimePermission, no rationale dialog is shown here, and the fixed code
                // 17 is routed to the location handler.
                val didUserShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                PermissionUtils.setShowedRationale(didUserShowRationale)
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 17)
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // An empty result array is ignored, and the stored listener is then never called.
        if (grantResults.size != 0) {

            // True only when the first permission was denied and the system would still show a
            // rationale for it; only index 0 is checked.
            val didUserShowRationale = grantResults[0] == PackageManager.PERMISSION_DENIED && shouldShowRequestPermissionRationale(permissions[0])

            // Request codes outside these two groups are dropped without calling any listener.
            when (requestCode) {

                // location permission requests
                12, 13, 17 -> {
                    PermissionUtils.handleLocationPermissionResponse(permissions, grantResults, didUserShowRationale, permissionListener)
                }

                // storage permission requests
                14, 15 -> {
                    PermissionUtils.handleStoragePermissionResponse(permissions, grantResults, didUserShowRationale, permissionListener)
                }
            }
        }
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    open fun onScrollToTop() {}

    /**
     * Fetched from the singleton on every access, not cached; sharedPreference works the same way.
     */
    protected val global: Global
        get() = Global.getInstance()

    protected val nbcActivity: NbcActivity?
        get() = activity as NbcActivity?

    protected val sharedPreference: SharedPreferences
        get() = SharedPreferences.getInstance()

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Mirrored in a field that starts true, so the getter reports visible until told
        // otherwise.
        userVisibleHint = isVisibleToUser
    }

    override fun getUserVisibleHint(): Boolean {
        return userVisibleHint
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Same mirroring for menu visibility, which also starts true.
        this.menuVisibility = menuVisible
    }

    fun getMenuVisibility(): Boolean {
        return this.menuVisibility
    }
}
