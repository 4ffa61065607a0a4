/*
 * Hosts the location-management screens in one container. It starts with ManageLocationFragment
 * and swaps in the alert or search fragment when a fragment calls showWeatherAlertFragment or
 * showSearchFragment. All three go through addFragment; the two later ones push a back-stack
 * entry, so Back returns to the list. Back presses are offered to the current fragment before the
 * activity handles them. The activity also receives RoomHandler callbacks after location edits and
 * forwards them to LocationUtils. On resume it clears the current location whenever location
 * permission is missing.
 */
package com.cylara.news.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cylara.news.R
import com.cylara.news.data.room.RoomHandler
import com.cylara.news.databinding.ActivityManageLocationBinding
import com.cylara.news.extensions.startCurrentLocationService
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.fragment.ManageLocationFragment
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.fragment.NbcNotificationPermissionDialog
import com.cylara.news.fragment.TwcAlertsFragment
import com.cylara.news.fragment.TwcLocationSearchFragment
import com.cylara.news.other.LocationHelper
import com.cylara.news.utils.LocationUtils

class ManageLocationActivity : NbcActivity(), RoomHandler.RoomInterface {

    private var binding: ActivityManageLocationBinding? = null
    private val locationUtils = LocationUtils.getInstance()

    /**
     * Built only on first use, which in the shown code is onResume when permission is missing. It
     * is given this activity, which implements RoomHandler.RoomInterface.
     */
    private val handler: RoomHandler by lazy { RoomHandler(this) }

    companion object {
        /**
         * Intent extra key read by both showManageLocationFragment and showSearchFragment; a
         * missing extra or missing extras bundle counts as false.
         */
        const val ARGS_IS_AUTO_CLOSE = "ARGS_IS_AUTO_CLOSE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewBinding(R.layout.activity_manage_location, 0) as ActivityManageLocationBinding?
        showHomeButtonWithShadow()

        toolbar?.setBackgroundColor(ContextCompat.getColor(this, R.color.tool_bar_color_for_news))
        // Only the right edge gets padding; left, top and bottom are set to zero.
        toolbar?.setPadding(
            0,
            0,
            resources.getDimensionPixelSize(R.dimen.manage_location_menu_padding),
            0
        )

        // After recreation the fragment manager restores the previous fragment itself, and
        // replacing it here would discard that restored instance and its state.
        if (savedInstanceState == null) {
            showManageLocationFragment()
        }
    }

    private fun addFragment(fragment: NbcFragment, addToBackStack: Boolean) {
        // This guards only against re-adding the same object; each show method builds a fresh
        // instance, so it passes for those.
        if (fragment.isAdded) return
        supportFragmentManager
            .beginTransaction().also {
                // replace removes whatever currently sits in the container, and the class name is
                // used as the tag.
                it.replace(R.id.container, fragment, fragment.javaClass.name)
            }
            .also {
                // Without a back-stack entry, Back would leave the activity instead of returning
                // to the previous fragment.
                if (addToBackStack) {
                    it.addToBackStack(fragment.javaClass.name)
                }
            }
            .commit()
    }

    private fun showManageLocationFragment() {
        val isAutoClose = intent?.extras?.getBoolean(ARGS_IS_AUTO_CLOSE, false) ?: false
        addFragment(ManageLocationFragment.newInstance(isAutoClose), false)
    }

    fun showWeatherAlertFragment() {
        // With notifications off, the permission dialog opens and the alert screen is not shown,
        // so the user must ask again after enabling them.
        if (ensureNotificationsEnabled()){
            addFragment(TwcAlertsFragment.newInstance(),true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The fragment returns true when it consumed the press; an empty container falls through to
     * the default behaviour.
     */
    override fun onBackPressed() {
        val nbcFragment =
            supportFragmentManager.findFragmentById(R.id.container) as NbcFragment?
        if (nbcFragment == null || !nbcFragment.onBackPressed()) {
            super.onBackPressed()
        }
    }

    fun showSearchFragment(type: String, isEdit: Boolean) {
        val isAutoClose: Boolean = intent?.extras?.getBoolean(ARGS_IS_AUTO_CLOSE, false) ?: false
        addFragment(TwcLocationSearchFragment.newInstance(type, isEdit, isAutoClose), true)
    }

    /**
     * Returns true when notifications are on; otherwise shows the permission dialog and returns false.
     */
    private fun ensureNotificationsEnabled(): Boolean {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            NbcNotificationPermissionDialog().also {
                it.show(supportFragmentManager, it.toString())
            }
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns to the foreground, such as after the user revokes
        // permission in system settings.
        if (!LocationHelper.hasLocationPermission(this)){
            locationUtils.removeCurrentLocation(handler)
        }
    }

    override fun onPause() {
        super.onPause()
        // Called on every pause, so the alert settings shown in TwcAlertsFragment here go through
        // alertUtils.registerTwcAlerts when the user leaves.
        alertUtils.registerTwcAlerts()
    }

    override fun onAddFinished() {

    }

    /**
     * selectedLocationDeleted is not used; every removal reports the same "LOCATION_REMOVE" event.
     */
    override fun onRemoveFinished(selectedLocationDeleted: Boolean) {
        locationUtils.updateLocationChange("LOCATION_REMOVE")
    }

    /**
     * Unlike removal, an update also refreshes the ongoing notification.
     */
    override fun onUpdateFinished() {
        locationUtils.updateLocationChange("LOCATION_UPDATE")
        startOngoingNotification()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Result of the location settings request
            1212 -> {
                if (resultCode == RESULT_OK) {
                    // Any other result code, such as a cancel, leaves the service unstarted.
                    startCurrentLocationService(true)
                }
            }
            else -> {
                // Other request codes go to the base class so that its own result handling still
                // runs.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
