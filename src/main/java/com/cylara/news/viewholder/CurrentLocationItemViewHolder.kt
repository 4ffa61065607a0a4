/*
 * Binds the current-location row of the location list, with an alert toggle, a tap to select it
 * and a disabled-state panel that starts location tracking. The adapter calls updatePosition to
 * store the delete mode and location, and updateContent then pushes both onto the
 * LocationViewModel that drives the layout, so that order is what refreshes the row. While in
 * delete mode every tap is ignored.
 */
package com.cylara.news.viewholder

import android.Manifest
import android.view.View
import android.widget.CompoundButton
import com.cylara.news.R
import com.cylara.news.adapter.LocationListAdapter
import com.cylara.news.data.room.RoomHandler
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.CurrentLocationLayoutBinding
import com.cylara.news.extensions.startCurrentLocationService
import com.cylara.news.fragment.ManageLocationFragment
import com.cylara.news.other.LocationHelper
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.LocationViewModel

class CurrentLocationItemViewHolder(
    itemView: CurrentLocationLayoutBinding, val fragment: ManageLocationFragment,
    val listener: LocationListAdapter.OnAlertClickListener, val handler: RoomHandler
) :
    NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {

    private var viewModel = LocationViewModel()
    private var isInDeleteMode = false
    private var currentLocation: TwcLocation? = null
    private val locationUtils: LocationUtils by lazy { createLocationUtils() }

    init {
        itemView.viewModel = viewModel
        itemView.currentLocationContainer.currentLocationAlert.setOnClickListener(this)
        itemView.currentLocationDisableStateContainer.root.setOnClickListener(this)
        itemView.currentLocationContainer.root.setOnClickListener(this)
        itemView.currentLocationDisableStateContainer.locationOffMessage.setOnClickListener(this)
    }

    override fun updateContent(position: Int) {
        super.updateContent(position)
        viewModel.currentLocation = currentLocation
        viewModel.delete = isInDeleteMode
    }

    /**
     * Only stores state; the view model is not touched until updateContent runs.
     */
    fun updatePosition(isDelete: Boolean, location: TwcLocation?) {
        isInDeleteMode = isDelete
        currentLocation = location
    }

    override fun onClick(v: View) {
        if (isInDeleteMode) {
            return
        }

        when (v.id) {
            R.id.currentLocationAlert -> {
                if (v is CompoundButton) {
                    // When isAlertBlocked returns true the toggle is reverted and the stored flag is
                    // cleared instead of saving the location.
                    if (listener.isAlertBlocked(currentLocation)) {
                        v.isChecked = false
                        SharedPreferences.getInstance().put("isCurrentAlertOn", false)
                    } else {
                        // Persists the new toggle state under isCurrentAlertOn and on the
                        // location, then hands the location to updateLocation; with a null
                        // location only the preference changes.
                        SharedPreferences.getInstance().put("isCurrentAlertOn", v.isChecked)
                        currentLocation?.isAlertOn = v.isChecked
                        locationUtils.updateLocation(currentLocation)
                    }
                }
            }

            // Reacts only when the current location is missing or isValidLocation is not true;
            // taps on the disabled panel do nothing once the location is valid.
            R.id.currentLocationDisableStateContainer,
            R.id.locationOffMessage -> if (currentLocation?.isValidLocation != true) {
                // Start the location service when permitted, otherwise ask for the permission
                if (LocationHelper.hasLocationPermission(fragment.activity!!)) {
                    fragment.activity?.let { startCurrentLocationService(it, true) }
                } else {
                    // Permission is requested through the fragment, so the result arrives in the
                    // fragment's permission callback with request code 12.
                    fragment.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        12
                    )
                }
            }
            // Selecting passes the location as held, together with the RoomHandler supplied by the
            // adapter.
            R.id.currentLocationContainer -> {
                locationUtils.updateSelectedLocation(currentLocation, handler)
            }
        }
    }
}
