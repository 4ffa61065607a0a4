/*
 * Shows the user's saved weather locations between an add-location row and an alert-settings row.
 * A delete mode hides those two rows. setSourceItem turns locations into DataIndex rows, and
 * setDeleteMode edits a copy of the current rows. Both hand the result to updateList, which diffs
 * it against the old rows with LocationListDiffUtils and dispatches the changes before swapping in
 * the new rows, mode and count. Row kind comes from each DataIndex's type, and location rows are
 * also bound with the delete mode and, for saved ones, the location count and whether the
 * current-location row is shown.
 */
package com.cylara.news.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.data.room.RoomHandler
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.AddLocationLayoutBinding
import com.cylara.news.databinding.AlertSettingsBinding
import com.cylara.news.databinding.CurrentLocationLayoutBinding
import com.cylara.news.databinding.LocationLayoutBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.fragment.ManageLocationFragment
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewholder.AddLocationViewHolder
import com.cylara.news.viewholder.AlertSettingsViewHolder
import com.cylara.news.viewholder.CurrentLocationItemViewHolder
import com.cylara.news.viewholder.LocationViewHolder

class LocationListAdapter(val fragment: ManageLocationFragment, val listener: OnAlertClickListener, val handler: RoomHandler) : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    /**
     * Location count given to saved-location rows and to the diff; only updateList sets it, from
     * the count its caller passes.
     */
    private var totalLocationCount = 0
    private var dataIndices = ArrayList<DataIndex>()

    private var isCurrentLocationEnabled = true
    /**
     * Holds the current-location row hidden on entering delete mode so addLocationModule can put
     * it back at position 1.
     */
    private var removingLocation = DataIndex()

    /**
     * Single shared instances, so removing by equals in removeAddLocationModule finds exactly
     * these rows.
     */
    private val addLocationItem by lazy {
        DataIndex().apply { type = ADD_LOCATION }
    }

    private val alertSettingsItem by lazy {
        DataIndex().apply { type = ALERT_SETTINGS }
    }

    var isInDeleteMode = false
        private set

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            ADD_LOCATION -> AddLocationViewHolder(AddLocationLayoutBinding.inflate(inflater, parent, false), fragment)
            CURRENT_LOCATION -> CurrentLocationItemViewHolder(CurrentLocationLayoutBinding.inflate(inflater, parent, false), fragment, listener, handler)
            ALERT_SETTINGS -> AlertSettingsViewHolder(AlertSettingsBinding.inflate(inflater, parent, false))
            else -> LocationViewHolder(LocationLayoutBinding.inflate(inflater, parent, false), listener, handler)
        }
    }

    override fun getItemCount(): Int = dataIndices.size

    override fun onBindHolder(holder: NbcRecyclerView.ViewHolder, position: Int) {
        val location = dataIndices[position].location
        val itemType = getItemViewType(position)

        // Only saved and current-location rows need extra data before updateContent; the
        // add-location and alert-settings rows bind from position alone.
        when {
            // saved locations
            itemType == ITEM -> {
                (holder as LocationViewHolder).updateLocation(isInDeleteMode, location, totalLocationCount, isCurrentLocationEnabled)
            }
            // device location
            itemType == CURRENT_LOCATION -> {
                (holder as CurrentLocationItemViewHolder).updatePosition(isInDeleteMode, location)
            }
        }
        holder.updateContent(position)
    }

    override fun getItemViewType(position: Int): Int {
        return dataIndices[position].type
    }

    fun setSourceItem(locations: List<TwcLocation>) {
        val indices = arrayListOf<DataIndex>()
        locations.forEach { location ->
            indices.add(DataIndex().apply {
                id = location.id
                // A location of type CURRENT_LOCATION gets its own row kind and view holder; all
                // others are ordinary items.
                type = if (location.locationTypeEnum == TwcLocationType.CURRENT_LOCATION) CURRENT_LOCATION else ITEM
                this.location = location
            })
        }

        // Outside delete mode the add row goes first and the settings row last. In delete mode
        // with the current-location row hidden, the first row is dropped again so a refresh keeps
        // it hidden; the count passed is still locations.size.
        if(!isInDeleteMode) {
            indices.add(0, addLocationItem)
            indices.add(alertSettingsItem)
        } else if(!isCurrentLocationEnabled) {
            indices.remove(indices[0])
        }
        updateList(indices, isInDeleteMode, locations.size)
    }

    fun setDeleteMode(deleteMode: Boolean) {
        // Repeated calls with the same mode do nothing; updateList, not this method, flips
        // isInDeleteMode.
        if (isInDeleteMode != deleteMode) {
            if (deleteMode) {
                removeAddLocationModule()
            } else {
                addLocationModule()
            }
        }
    }

    private fun removeAddLocationModule() {
        // Works on a copy of the list so the old list stays intact for the diff in updateList.
        val indices = dataIndices.clone() as ArrayList<DataIndex>
        indices.remove(addLocationItem)

        // The flag is decided from the first row once the add row is gone: a saved location sets
        // it true, a current location sets it true only when valid, and a row without a location
        // leaves it unchanged. An invalid current location is stashed in removingLocation and
        // hidden.
        if (indices[0].location != null) {
            if (indices[0].type != CURRENT_LOCATION) {
                isCurrentLocationEnabled = true
            } else {
                val currentLoc = indices[0].location!!
                if (!currentLoc.isValidLocation) {
                    isCurrentLocationEnabled = false
                    removingLocation = indices[0]
                    indices.remove(indices[0])
                } else {
                    isCurrentLocationEnabled = true
                }
            }
        }

        indices.remove(alertSettingsItem)

        // In delete mode the count is the number of rows left, all of them location rows.
        updateList(indices, true, indices.size)
    }

    private fun addLocationModule() {
        val indices = dataIndices.clone() as ArrayList<DataIndex>
        indices.add(0, addLocationItem)

        if(!isCurrentLocationEnabled) {
            // Restores the current-location row hidden by removeAddLocationModule, right below the
            // add row.
            indices.add(1, removingLocation)
        }

        indices.add(alertSettingsItem)

        // The count is the new size minus three; e.g. two location rows in delete mode with the
        // current-location row shown become four rows here and a count of one.
        updateList(indices, false, indices.size - 3)
    }

    private fun updateList(newDataIndices: ArrayList<DataIndex>, newDeleteMode: Boolean, totalCount:Int) {
        // The list pair is ordered old then new, while the mode and count pairs put the new value
        // first.
        val data: Pair<ArrayList<DataIndex>, ArrayList<DataIndex>> = Pair(dataIndices, newDataIndices)
        val datamode: Pair<Boolean, Boolean> = Pair(newDeleteMode, isInDeleteMode)
        val dataCount: Pair<Int, Int> = Pair(totalCount, totalLocationCount)
        DiffUtil.calculateDiff(LocationListDiffUtils(data, datamode, dataCount)).dispatchUpdatesTo(this)
        // Fields change only after dispatchUpdatesTo, so during the dispatch they still hold the
        // old state.
        totalLocationCount = totalCount
        dataIndices = newDataIndices
        isInDeleteMode = newDeleteMode
    }

    /**
     * Row descriptor; the add and settings rows keep the default empty id and null location and
     * differ only by type.
     */
    class DataIndex {
        var id: String = ""
        var type = -1
        var location: TwcLocation? = null

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + type
            result = 31 * result + (location?.hashCode() ?: 0)
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DataIndex) return false

            if (id != other.id) return false
            if (type != other.type) return false
            if (location != other.location) return false
            // Selection is compared on its own, so two rows differ when only isSelectedLocation
            // changes; hashCode leaves it out, which still gives equal rows equal hashes.
            if(location?.isSelectedLocation != other.location?.isSelectedLocation) return false

            return true
        }
    }

    /**
     * Handed to the saved and current-location view holders when they are created.
     */
    interface OnAlertClickListener {
        fun isAlertBlocked(location: TwcLocation?): Boolean
    }

    companion object {
        const val ADD_LOCATION = 0
        const val CURRENT_LOCATION = 1
        const val ITEM = 2
        const val ALERT_SETTINGS = 4
    }
}
