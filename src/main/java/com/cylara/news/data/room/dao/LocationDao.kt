package com.cylara.news.data.room.dao

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType

abstract class LocationDao {

    abstract fun getAll(): List<TwcLocation>

    abstract fun getAllLiveData(): LiveData<List<TwcLocation>>

    abstract fun findByCityNameLiveData(cityName: String): LiveData<TwcLocation>

    abstract fun findById(twcId: String): TwcLocation?

    abstract fun findByIdLiveData(twcId: String): LiveData<TwcLocation>

    abstract fun findByZipLiveData(zipCode: String): LiveData<TwcLocation>

    abstract fun getAllSortedLocationLiveData(): LiveData<List<TwcLocation>>

    abstract fun getSavedLocationExceptHomeWork(excludeType: Int): LiveData<List<TwcLocation>>

    abstract fun getSavedLocation(city: String): LiveData<List<TwcLocation>>

    abstract fun getHome(): TwcLocation?

    abstract fun findCurrentLocation(): TwcLocation

    abstract fun findSelectedLocation(): TwcLocation?

    abstract fun getHomeLocation(): LiveData<TwcLocation>

    abstract fun getWorkLocation(): LiveData<TwcLocation>

    abstract fun findCurrentLocationLiveData(): LiveData<TwcLocation>

    abstract fun findSelectedLocationLiveData(): LiveData<TwcLocation>

    abstract fun findMarketLocation(): TwcLocation?

    abstract fun findMarketLocationLiveData(): LiveData<TwcLocation>

    abstract fun insert(vararg twcLocation: TwcLocation)

    abstract fun insert(twcLocation: List<TwcLocation?>?)

    abstract fun insert(twcLocation: TwcLocation)

    abstract fun updateLocation(vararg twcLocation: TwcLocation)

    fun getInsertTask(
        twcLocation: TwcLocation,
        listener: OnInsert? = null
    ) = InsertTask(
        dao = this,
        listener = listener,
        twcLocations = *arrayOf(twcLocation)
    )

    fun getInsertTask(
        twcLocations: List<TwcLocation>,
        listener: OnInsert? = null
    ) = InsertTask(dao = this, listener = listener, twcLocations = *twcLocations.toTypedArray())

    fun getInsertTask(vararg twcLocations: TwcLocation) = InsertTask(dao = this, twcLocations = *twcLocations)

    class InsertTask(
        private val dao: LocationDao,
        private val listener: OnInsert? = null,
        private vararg val twcLocations: TwcLocation
    ) : AsyncTask<Void?, Void?, Void?>() {

        override fun doInBackground(vararg voids: Void?): Void? {
            if (twcLocations.isNotEmpty()) {
                dao.insert(*twcLocations)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            listener?.onInserted()
        }
    }

    abstract fun getSortedLocations(): LiveData<List<TwcLocation>>

    internal abstract fun getFirstSavedLocation(): TwcLocation?

    abstract fun deleteLocationById(twcId: String): Int

    abstract fun resetSelectedLocation()

    abstract fun resetHome()

    abstract fun resetWork()

    abstract fun getDataCountLiveData(): LiveData<Int>

    open fun setSelectedLocation(location: TwcLocation) {
        // Compares with the stored selected row by equality; when they are equal nothing is
        // written, so calling again with the same location makes no change.
        val currentLocation = findSelectedLocation()
        if (currentLocation == null || currentLocation != location) {
            // The old selection is cleared before the flag is set and saved, so at most one row
            // ends up marked as selected.
            resetSelectedLocation().also { location.isSelectedLocation = true }
            updateLocation(location)
        }
    }

    open fun setHomeLocation(location: TwcLocation) {
        // Saving a home or work location always makes it the selected one, so any earlier
        // selection is cleared first.
        resetSelectedLocation()
        // Only one home and one work slot are kept: the old holder of the matching type is reset
        // before the new one is saved. Other types, or a null type, leave those slots as they are.
        location.locationTypeEnum?.let { type ->
            when (type) {
                TwcLocationType.HOME -> {
                    resetHome()
                }
                TwcLocationType.WORK -> {
                    resetWork()
                }
                else -> {
                }
            }
        }
        location.isSelectedLocation = true
        updateLocation(location)
    }

    open fun deleteLocation(location: TwcLocation): Int {
        // Removing the selected location hands the selection to the market location, if one
        // exists, so a selection remains after the delete.
        if (location.isSelectedLocation) {
            findMarketLocation()?.apply {
                isSelectedLocation = true
                insert(this)
            }
        }
        // Returns the row count from the delete by id; 0 means no row had that id.
        return deleteLocationById(location.id)
    }

    /**
     * Returns 113 when the market location became the selected one, 112 when the
     * current location was only reset, or -1 when there was no valid current location.
     */
    open fun deleteCurrentLocation(): Int {
        val currentLocation = findCurrentLocation()
        return if (currentLocation.isValidLocation) {
            // The current-location row is replaced with an empty placeholder that keeps only the
            // alert setting, rather than being deleted.
            insert(TwcLocation(currentLocation.isAlertOn, TwcLocationType.CURRENT_LOCATION))
            if (currentLocation.isSelectedLocation) {
                findMarketLocation()?.apply {
                    isSelectedLocation = true
                }?.also {
                    insert(it)
                    // Only reached when the removed current location was selected and a market
                    // location exists to take over the selection.
                    return@deleteCurrentLocation 113
                }
            }
            return 112
        } else return -1
    }

    open fun updateMarketLocation(location: TwcLocation) {
        val currentMarketLocation = findMarketLocation()
        // Matching is by location name alone; a location with the same name as the stored market
        // location is not written again.
        if (currentMarketLocation == null || location.locationName != currentMarketLocation.locationName) {
            // Alert state, selection and added time carry over from the previous market location;
            // with none stored, they start as off, unselected and now.
            location.isAlertOn = currentMarketLocation != null && currentMarketLocation.isAlertOn
            location.isSelectedLocation = currentMarketLocation != null && currentMarketLocation.isSelectedLocation
            location.addedWhen = currentMarketLocation?.addedWhen ?: System.currentTimeMillis()
            updateLocation(location)
        }
    }

    interface OnInsert {
        fun onInserted()
    }
}
