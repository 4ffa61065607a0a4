/*
 * Shows the saved weather locations in a list, lets the user swipe them away or switch into a
 * delete mode, and gates turning on alerts per location. Location rows come from a Room LiveData
 * observed in updateLocationList and are pushed into the adapter. Swipe deletions go through
 * LocationUtils with the RoomHandler, which calls back into onRemoveFinished or onUpdateFinished.
 * When an alert can't be turned on, a dialog may send the user to the weather alert screen. The
 * chosen location is kept in editedLocation and has its alert switched on in onResume if alerts
 * are now available.
 */
package com.cylara.news.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.cylara.news.R
import com.cylara.news.activity.ManageLocationActivity
import com.cylara.news.adapter.LocationListAdapter
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.RoomHandler
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.databinding.FragmentManageLocationBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.startCurrentLocationService
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.viewholder.LocationViewHolder
import com.cylara.news.viewmodel.LocationViewModel
import com.cylara.news.weather.LocationItemTouchCallback

/**
 * Lists the saved weather locations and lets the user delete them and manage their alerts.
 * Use the [ManageLocationFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ManageLocationFragment : NbcFragment(), LocationItemTouchCallback.RecyclerItemTouchHelperListener,
    RoomHandler.RoomInterface,
    LocationListAdapter.OnAlertClickListener {

    /**
     * Taken eagerly when the fragment is constructed, unlike the lazy fields below, so the
     * database instance is reached before any view exists.
     */
    private val locationDao: LocationDao = NbcRoomDatabase.instance.locationDao()
    /**
     * Built with this fragment as the RoomInterface, so the remove and update callbacks below
     * arrive here; the adapter receives this same handler.
     */
    private val handler: RoomHandler by lazy { RoomHandler(this) }
    private val locationViewModel: LocationViewModel by lazy { LocationViewModel() }
    private val locationUtils: LocationUtils by lazy { LocationUtils.getInstance() }
    /**
     * Set only when the user confirms the denied-alerts dialog, then read and cleared by
     * preselectAlert on the next resume.
     */
    private var editedLocation: TwcLocation? = null

    /**
     * Made an empty list by the observer when it is null or empty; the observed rows go to the
     * adapter, not into this list.
     */
    private var locations: ArrayList<TwcLocation>? = null
    private val transition = AutoTransition()
    /**
     * Written only by the transition listener and read by the menu handlers, so a delete or close
     * tap during a running transition is ignored.
     */
    private var isAnimating = false
    private var menu: Menu? = null

    private val adapter by lazy { LocationListAdapter(this, this, handler) }
    private val itemTouchCallback by lazy { LocationItemTouchCallback(this) }
    internal lateinit var binding: FragmentManageLocationBinding

    /**
     * Brackets every run of the shared transition so isAnimating covers start to end or cancel; a
     * resumed transition counts as animating again.
     */
    private val listener = object : Transition.TransitionListener {
        override fun onTransitionStart(transition: Transition) {
            isAnimating = true
        }

        override fun onTransitionEnd(transition: Transition) {
            isAnimating = false
        }

        override fun onTransitionCancel(transition: Transition) {
            isAnimating = false
        }

        override fun onTransitionPause(transition: Transition) {}

        override fun onTransitionResume(transition: Transition) {
            isAnimating = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentManageLocationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nbcActivity?.toolbar?.title = getString(R.string.manage_location)
        initList()
    }

    override fun onResume() {
        super.onResume()
        preselectAlert()
    }

    /**
     * Nothing changes unless notification permission is on and the alert type matching the
     * location kind exists. For example, a current location returning from the alert screen with
     * current-location alerts now present gets its alert set on and saved.
     */
    private fun preselectAlert() {
        nbcActivity?.let { nbcActivity ->
            editedLocation?.let { location ->
                val isCurrentLocation = location.locationTypeEnum == TwcLocationType.CURRENT_LOCATION
                if (locationViewModel.isNotificationPermissionON(this.nbcActivity!!)) {
                    if (isCurrentLocation && nbcActivity.alertUtils.hasCurrentLocationTwcAlerts()) {
                        location.setAlertOn(true)
                        LocationUtils.getInstance().updateLocation(location)
                    } else if (!isCurrentLocation && nbcActivity.alertUtils.hasLocationTwcAlerts()) {
                        location.setAlertOn(true)
                        LocationUtils.getInstance().updateLocation(location)
                    }
                }
            }
        }
        // Cleared whether or not the alert was applied, so only the first resume after the dialog
        // tries to apply it.
        editedLocation = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.manage_location, menu)
        this.menu = menu
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Delete and close swap visibility on each invalidateOptionsMenu, and the back arrow is
        // removed while in delete mode.
        val isInDeleteMode = adapter.isInDeleteMode
        menu.findItem(R.id.delete).isVisible = !isInDeleteMode
        menu.findItem(R.id.close).isVisible = isInDeleteMode
        nbcActivity?.let {
            it.toolbar?.navigationIcon = if (isInDeleteMode) null else it.getDrawable(R.drawable.ic_back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> {
                // Returning false while a transition runs drops the tap and leaves the delete mode
                // unchanged.
                if (isAnimating) return false
                binding.list.scrollToPosition(0)
                // Entering delete mode animates before the adapter switches; closing switches the
                // adapter first and animates afterwards.
                animateCurrentLocationView(false)
                adapter.setDeleteMode(true)
                activity?.invalidateOptionsMenu()
                return true
            }
            R.id.close -> {
                if (isAnimating) return false
                binding.list.scrollToPosition(0)
                adapter.setDeleteMode(false)
                animateCurrentLocationView(true)
                activity?.invalidateOptionsMenu()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun initList() {
        binding.viewModel = locationViewModel
        binding.list.layoutManager = LinearLayoutManager(context)
        // With no item animator, the frequent notifyDataSetChanged calls redraw rows without
        // change animations.
        binding.list.itemAnimator = null
        val itemTouchHelper = ItemTouchHelper(itemTouchCallback)
        itemTouchHelper.attachToRecyclerView(binding.list)
        binding.list.adapter = adapter
        updateLocationList()
    }

    private fun updateLocationList() {
        // Observed with the fragment as lifecycle owner. An empty or null emission is skipped, so
        // the adapter keeps showing the previous rows instead of clearing.
        locationDao.allSortedLocationLiveData.observe(this, { locations ->
            if (!locations.isNullOrEmpty()) {
                if (this@ManageLocationFragment.locations.isNullOrEmpty()) {
                    this@ManageLocationFragment.locations = arrayListOf()
                }
                adapter.setSourceItem(locations)
                adapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Returns true when there is no activity. A null location, or one that doesn't allow alerts,
     * shows the unsupported dialog. A location whose alert type is missing, for example a saved
     * city with no location alerts, shows the denied dialog. Both cases return false.
     */
    private fun isAlertAllowed(location: TwcLocation?): Boolean {
        nbcActivity?.let { nbcActivity ->
            if (location != null && location.isAlertsAllowed) {
                val isCurrentLocation = location.locationTypeEnum == TwcLocationType.CURRENT_LOCATION
                if (isCurrentLocation && !nbcActivity.alertUtils.hasCurrentLocationTwcAlerts() ||
                    !isCurrentLocation && !nbcActivity.alertUtils.hasLocationTwcAlerts()
                ) {
                    showDeniedDialog(location)
                    return false
                }
            } else {
                val dialog = TwcAlertsUnsupportedDialog()
                dialog.show(childFragmentManager, dialog.toString())
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Acts only for request code 12 with a granted first result; the flag is stored before the
        // current-location service is started.
        if (requestCode == 12 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences.getInstance().put("isCurrentAlertOn", true)
            activity?.let {
                startCurrentLocationService(it, true)
            }
        }
    }

    /**
     * Runs the shared AutoTransition on the root layout, then copies the layout's current
     * constraints into a ConstraintSet and applies them back to it.
     */
    private fun animateCurrentLocationView(isVisible: Boolean) {
        val constraintLayout = binding.root as ConstraintLayout
        transition.addListener(listener)
        TransitionManager.go(Scene(constraintLayout), transition)
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.applyTo(constraintLayout)
    }

    /**
     * Only LocationViewHolder rows are removed; the result comes back later through
     * onRemoveFinished on the handler.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is LocationViewHolder) {
            locationUtils.removeLocation(viewHolder.location, handler)
        }
    }

    /**
     * Removing the selected location restarts the ongoing notification, announces a new selection
     * and redraws the list; removing any other location only announces the removal.
     */
    override fun onRemoveFinished(selectedLocationDeleted: Boolean) {
        if (selectedLocationDeleted) {
            context?.let { startOngoingNotification(context = it) }
            locationUtils.updateLocationChange("LOCATION_SELECT")
            adapter.notifyDataSetChanged()
        } else {
            locationUtils.updateLocationChange("LOCATION_REMOVE")
        }
    }

    /**
     * Always announces a new selection and restarts the notification, because the root view's
     * context is never null.
     */
    override fun onUpdateFinished() {
        locationUtils.updateLocationChange("LOCATION_SELECT")
        binding.root.context.let { startOngoingNotification(context = it) }
        // Finishes the hosting activity after an update only when the fragment was created with
        // auto close on.
        if (isAutoClose()) {
            activity?.finish()
        }
    }

    override fun onAddFinished() {}

    /**
     * Defaults to false when the fragment has no arguments.
     */
    private fun isAutoClose(): Boolean {
        return arguments?.getBoolean(ARGS_IS_AUTO_CLOSE) ?: false
    }

    override fun isAlertBlocked(location: TwcLocation?): Boolean {
        // Returns true when the alert must not be turned on: either notifications are off or the
        // location does not allow alerts. Because of the short-circuit, when notifications are off
        // only the notification dialog is shown and isAlertAllowed is not evaluated.
        return !isNotificationsEnabled() || !isAlertAllowed(location)
    }

    /**
     * Returns true when no activity is attached; otherwise, if notifications are off, it shows the
     * notification dialog and returns false.
     */
    private fun isNotificationsEnabled(): Boolean {
        nbcActivity?.let {
            if (!NotificationManagerCompat.from(it).areNotificationsEnabled()) {
                val dialog = NbcNotificationPermissionDialog()
                dialog.show(childFragmentManager, dialog.toString())
                return false
            }
        }
        return true
    }

    private fun showDeniedDialog(location: TwcLocation?) {
        val dialogFragment = NbcDialogFragment()
        val bundle = Bundle()
        // A null location fails the current-location check, so it gets the other-locations
        // message.
        val permissionMsg: String = if (location?.locationTypeEnum == TwcLocationType.CURRENT_LOCATION) {
            getString(R.string.manage_location_alerts_message)
        } else {
            getString(R.string.manage_location_other_alerts_message)
        }
        bundle.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_NEGATIVE_BUTTON)
        bundle.putString(NbcDialogFragment.TITLE, getString(R.string.manage_location_alerts_title))
        bundle.putString(NbcDialogFragment.MESSAGE, permissionMsg)
        bundle.putString(NbcDialogFragment.BUTTON_TEXT_POSITIVE, getString(R.string.manage_location_alerts_positive))
        bundle.putString(NbcDialogFragment.BUTTON_TEXT_NEGATIVE, getString(R.string.cancel_string))
        bundle.putInt(NbcDialogFragment.STYLE, R.style.permission_dialog_fragment_style)
        dialogFragment.arguments = bundle
        // Only the positive button acts, and only when hosted by ManageLocationActivity. The
        // location is remembered before the alert screen opens, so preselectAlert can apply it
        // once this fragment resumes.
        dialogFragment.setOnDialogResultListener { callerId, _, _ ->
            if (callerId == NbcDialogFragment.POSITIVE_DIALOG_BUTTON_ID) {
                nbcActivity?.let {
                    if (it is ManageLocationActivity) {
                        editedLocation = location
                        it.showWeatherAlertFragment()
                    }
                }
            }
        }
        dialogFragment.show(childFragmentManager, dialogFragment.toString())
    }

    /**
     * Redraws rows and rebinds view-model values each time the fragment starts again, such as
     * after coming back from the alert screen.
     */
    override fun onStart() {
        super.onStart()
        if (binding.list.adapter != null) {
            adapter.notifyDataSetChanged()
            locationViewModel.notifyChange()
        }
    }

    /**
     * In delete mode, back is consumed and goes through the same close path as the menu item,
     * including its animation guard.
     */
    override fun onBackPressed(): Boolean {
        if (adapter.isInDeleteMode) {
            // If the menu hasn't been created yet, nothing happens, but back is still reported as
            // handled.
            menu?.performIdentifierAction(R.id.close, 0)
            return true
        }
        return super.onBackPressed()
    }

    companion object {

        private const val ARGS_IS_AUTO_CLOSE = "ARGS_IS_AUTO_CLOSE"

        /**
         * Creates a new instance of this fragment.
         *
         * @param isAutoClose whether the activity finishes once a location update is done
         * @return A new instance of ManageLocationFragment.
         */
        @JvmStatic
        fun newInstance(
            isAutoClose: Boolean
        ) =
            ManageLocationFragment().apply {
                // The flag stored here is what isAutoClose reads back after an update finishes.
                arguments = Bundle().apply {
                    putBoolean(ARGS_IS_AUTO_CLOSE, isAutoClose)
                }
            }
    }
}
