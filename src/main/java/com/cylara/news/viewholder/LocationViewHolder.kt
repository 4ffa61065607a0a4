/*
 * Binds one saved-location row with a foreground area to select it, an alert toggle and a delete
 * button. updateLocation stores the delete mode, location, item total and whether the
 * current-location row is enabled, and updateContent then copies them onto the LocationViewModel
 * and sets the container padding. Clicks act on the stored location through LocationUtils, and
 * only selection is suppressed in delete mode.
 */
package com.cylara.news.viewholder

import android.view.View
import android.widget.CompoundButton
import com.cylara.news.R
import com.cylara.news.adapter.LocationListAdapter
import com.cylara.news.data.room.RoomHandler
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.LocationLayoutBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.utils.LocationUtils
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.LocationViewModel

class LocationViewHolder(
    val binding: LocationLayoutBinding,
    val listener: LocationListAdapter.OnAlertClickListener,
    val handler: RoomHandler
) :
    NbcRecyclerView.ViewHolder(binding.root), View.OnClickListener {

    private var viewModel: LocationViewModel = LocationViewModel()
    private var isInDeleteMode = false
    var location: TwcLocation? = null
    private val locationUtils: LocationUtils by lazy { createLocationUtils() }
    /**
     * Starts at 1 until updateLocation supplies the adapter's total, which the layout reads as
     * totalCount.
     */
    private var locationCount = 1
    private var isCurrentLocationEnabled = true

    init {
        binding.viewModel = viewModel
        binding.foregroundView.delete.setOnClickListener(this)
        binding.foregroundView.root.setOnClickListener(this)
        binding.foregroundView.currentLocationAlert.setOnClickListener(this)
    }

    fun updateLocation(
        isDelete: Boolean,
        location: TwcLocation?,
        itemTotal: Int,
        isCurrentLocationEnabled: Boolean
    ) {
        isInDeleteMode = isDelete
        locationCount = itemTotal
        this.location = location
        this.isCurrentLocationEnabled = isCurrentLocationEnabled
    }

    override fun updateContent(position: Int) {
        viewModel.location = location
        viewModel.delete = isInDeleteMode
        viewModel.totalCount = locationCount
        // The first row gets top padding only in delete mode while the current-location row is
        // disabled; every other case resets it to zero because holders are recycled.
        if (position == 0 && !isCurrentLocationEnabled && isInDeleteMode) {
            binding.container.setPaddingRelative(0, 36, 0, 0)
        } else {
            binding.container.setPaddingRelative(0, 0, 0, 0)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.foregroundView -> {
                if (isInDeleteMode) {
                    return
                }
                // Selection passes the result of clone() rather than the held location.
                locationUtils.updateSelectedLocation(location?.clone(), handler)
            }

            R.id.currentLocationAlert -> {
                if (v is CompoundButton) {
                    // When isAlertBlocked returns true the toggle is reverted and nothing is saved.
                    if (listener.isAlertBlocked(location)) {
                        v.isChecked = false
                    } else {
                        location?.isAlertOn = v.isChecked
                        locationUtils.updateLocation(location)
                    }
                }
            }

            R.id.delete -> {
                // Market locations cannot be removed; the check compares the raw locationType
                // against the enum's value.
                if (location?.locationType != TwcLocationType.MARKET.value) {
                    locationUtils.removeLocation(location, handler)
                }
            }
        }
    }

    /**
     * Determines if location is not market
     */
    fun isNotMarketLocation(): Boolean {
        // A null location or null type enum counts as market, so this returns false for it.
        return (location?.locationTypeEnum ?: TwcLocationType.MARKET) != TwcLocationType.MARKET
    }
}
