/*
 * Reads and writes saved weather locations in the twc_location table through Room, either as
 * one-shot queries or as LiveData that re-emits when the table changes. Each row carries a
 * location type such as HOME, WORK, MARKET or CURRENT_LOCATION, plus a selectedLocation flag. The
 * open methods chain these queries into multi-step changes: clear the old selection or demote the
 * old home or work row first, then save the new row with REPLACE. InsertTask runs inserts on a
 * background thread and reports back on the main thread.
 */
package com.cylara.news.data.room.dao

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType

/**
 * Room generates the bodies of the abstract members. The open methods run their queries one after
 * another on the calling thread.
 */
@Dao
abstract class LocationDao {

    @Query("SELECT * FROM twc_location")
    abstract fun getAll(): List<TwcLocation>

    /**
     * Room re-queries and emits a new list on every change to twc_location while the LiveData is
     * observed.
     */
    @get:Query("SELECT * FROM twc_location")
    abstract val allLiveData: LiveData<List<TwcLocation>>

    /**
     * There is no ORDER BY, so when several rows share a name, which one is returned is not
     * defined.
     */
    @Query("SELECT * FROM twc_location WHERE locationName = :cityName LIMIT 1")
    abstract fun findByCityNameLiveData(cityName: String): LiveData<TwcLocation>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM twc_location WHERE id = :twcId")
    abstract fun findById(twcId: String): TwcLocation?

    @Query("SELECT * FROM twc_location WHERE id = :twcId")
    abstract fun findByIdLiveData(twcId: String): LiveData<TwcLocation>

    /**
     * Matches only the exact stored preferredZipCode string.
     */
    @Query("SELECT * FROM twc_location WHERE preferredZipCode = :zipCode LIMIT 1")
    abstract fun findByZipLiveData(zipCode: String): LiveData<TwcLocation>

    /**
     * Rows are grouped by type value, and within a type the oldest addedWhen comes first.
     */
    @Query("SELECT * FROM twc_location ORDER BY locationType, addedWhen")
    abstract fun getAllSortedLocationLiveData(): LiveData<List<TwcLocation>>

    val allSortedLocationLiveData: LiveData<List<TwcLocation>>
        /**
         * The property getter would otherwise compile to getAllSortedLocationLiveData(), which
         * clashes with the abstract function above, so the getter gets a different JVM name.
         */
        @JvmName("allSortedLocationLiveData") get() = getAllSortedLocationLiveData()

    /**
     * Only rows whose type equals this one value are left out. Every other type stays in the list.
     */
    @Query("SELECT * FROM twc_location WHERE locationType != :excludeType ORDER BY locationType, addedWhen")
    abstract fun getSavedLocationExceptHomeWork(excludeType: Int): LiveData<List<TwcLocation>>

    @Query("SELECT * FROM twc_location WHERE locationName = :city ORDER BY locationType, addedWhen")
    abstract fun getSavedLocation(city: String): LiveData<List<TwcLocation>>

    /**
     * The Kotlin default supplies HOME's int value, so callers can omit the argument while Room
     * still binds it as a parameter.
     */
    @Query("SELECT * FROM twc_location WHERE locationType = :homeType LIMIT 1")
    abstract fun getHome(homeType: Int = TwcLocationType.HOME.value): TwcLocation?

    @Query("SELECT * FROM twc_location WHERE locationType = :currentLocationType LIMIT 1")
    abstract fun findCurrentLocation(currentLocationType: Int = TwcLocationType.CURRENT_LOCATION.value): TwcLocation

    /**
     * The selected flag is stored as an integer, so 1 means selected.
     */
    @Query("SELECT * FROM twc_location WHERE selectedLocation = 1 LIMIT 1")
    abstract fun findSelectedLocation(): TwcLocation?

    @Query("SELECT * FROM twc_location WHERE locationType = :homeType LIMIT 1")
    abstract fun getHomeLocation(homeType: Int = TwcLocationType.HOME.value): LiveData<TwcLocation>

    /**
     * Each read of this property starts a new LiveData query. It does not return a cached
     * instance.
     */
    val homeLocation: LiveData<TwcLocation>
        get() = getHomeLocation()

    @Query("SELECT * FROM twc_location WHERE locationType = :workType LIMIT 1")
    abstract fun getWorkLocation(workType: Int = TwcLocationType.WORK.value): LiveData<TwcLocation>

    val workLocation: LiveData<TwcLocation>
        get() = getWorkLocation()

    @Query("SELECT * FROM twc_location WHERE locationType = :currentLocationType LIMIT 1")
    abstract fun findCurrentLocationLiveData(currentLocationType: Int = TwcLocationType.CURRENT_LOCATION.value): LiveData<TwcLocation>

    @Query("SELECT * FROM twc_location WHERE selectedLocation = 1 LIMIT 1")
    abstract fun findSelectedLocationLiveData(): LiveData<TwcLocation>

    @Query("SELECT * FROM twc_location WHERE locationType = :marketType LIMIT 1")
    abstract fun findMarketLocation(marketType: Int = TwcLocationType.MARKET.value): TwcLocation?

    @Query("SELECT * FROM twc_location WHERE locationType = :marketType LIMIT 1")
    abstract fun findMarketLocationLiveData(marketType: Int = TwcLocationType.MARKET.value): LiveData<TwcLocation>

    /**
     * With REPLACE, a row that conflicts on a unique key is deleted and the new one is written in
     * its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg twcLocation: TwcLocation)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(twcLocation: List<TwcLocation>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(twcLocation: TwcLocation)

    // Replaces the row with the same id, or adds it: a new market or home location is saved here.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateLocation(vararg twcLocation: TwcLocation)

    // Keeps the weather of the selected location with its row. The same report again changes no
    // row, so the location LiveData do not emit again (their observers load the weather anew).
    @Query("UPDATE twc_location SET city = :city WHERE selectedLocation = 1 AND (city IS NULL OR city != :city)")
    abstract fun updateSelectedLocationWeather(city: City)

    /**
     * Only builds the task. The caller must call execute() for the insert to run.
     */
    fun getInsertTask(
        twcLocation: TwcLocation,
        listener: OnInsert? = null
    ) = InsertTask(
        dao = this,
        listener = listener,
        twcLocations = *arrayOf(twcLocation)
    )

    /**
     * The list is spread into the vararg constructor parameter.
     */
    fun getInsertTask(
        twcLocations: List<TwcLocation>,
        listener: OnInsert? = null
    ) = InsertTask(dao = this, listener = listener, twcLocations = *twcLocations.toTypedArray())

    /**
     * No listener, so nothing is notified when the insert finishes.
     */
    fun getInsertTask(vararg twcLocations: TwcLocation) = InsertTask(dao = this, twcLocations = *twcLocations)

    /**
     * Holds the DAO and the rows. doInBackground writes them off the main thread, then
     * onPostExecute notifies the listener on the main thread.
     */
    class InsertTask(
        private val dao: LocationDao,
        private val listener: OnInsert? = null,
        private vararg val twcLocations: TwcLocation
    ) : AsyncTask<Void?, Void?, Void?>() {

        override fun doInBackground(vararg voids: Void?): Void? {
            // Skips the DAO call when no rows were given.
            if (twcLocations.isNotEmpty()) {
                dao.insert(*twcLocations)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Runs even when nothing was inserted.
            listener?.onInserted()
        }
    }

    @Query("SELECT * FROM twc_location ORDER BY locationType, addedWhen")
    abstract fun getSortedLocations(): LiveData<List<TwcLocation>>

    /**
     * Returns the row with the smallest addedWhen, or null when the table is empty.
     */
    @Query("SELECT * FROM twc_location ORDER BY addedWhen LIMIT 1")
    internal abstract fun getFirstSavedLocation(): TwcLocation?

    @Query("DELETE FROM twc_location WHERE id = :twcId")
    abstract fun deleteLocationById(twcId: String): Int

    /**
     * Clears the flag on every selected row, not only the first one.
     */
    @Query("UPDATE twc_location SET selectedLocation = 0 WHERE selectedLocation = 1")
    abstract fun resetSelectedLocation()

    // The old home becomes a plain saved location.
    @Query("UPDATE twc_location SET locationType = :newType WHERE locationType = :homeType")
    abstract fun resetHome(homeType: Int = TwcLocationType.HOME.value, newType: Int = TwcLocationType.TWC_LOCATION.value)

    /**
     * Turns every WORK row into a plain TWC_LOCATION row.
     */
    @Query("UPDATE twc_location SET locationType = :newType WHERE locationType = :workType")
    abstract fun resetWork(workType: Int = TwcLocationType.WORK.value, newType: Int = TwcLocationType.TWC_LOCATION.value)

    /**
     * Emits the row count again after each change to the table.
     */
    @get:Query("SELECT COUNT(*) FROM twc_location")
    abstract val dataCountLiveData: LiveData<Int>

    /**
     * Compares with TwcLocation equality. When the given location already is the selected one,
     * nothing is written.
     */
    open fun setSelectedLocation(location: TwcLocation) {
        val currentLocation = findSelectedLocation()
        if (currentLocation == null || currentLocation != location) {
            // The reset must run before the save, because its UPDATE matches selectedLocation = 1
            // and would otherwise clear the new row too.
            resetSelectedLocation().also { location.isSelectedLocation = true }
            updateLocation(location)
        }
    }

    /**
     * Clears the selection, demotes any existing row of the same HOME or WORK type, then saves the
     * given location as selected. Other types, or a null type, skip the demotion.
     */
    open fun setHomeLocation(location: TwcLocation) {
        resetSelectedLocation()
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

    /**
     * When the deleted row was selected, the market location, if one exists, is marked selected
     * and saved before the delete. The result is the number of rows deleted.
     */
    open fun deleteLocation(location: TwcLocation): Int {
        if (location.isSelectedLocation) {
            findMarketLocation()?.apply {
                isSelectedLocation = true
                insert(this)
            }
        }
        return deleteLocationById(location.id)
    }

    /**
     * Returns 113 when the market location became the selected one, 112 when the
     * current location was only reset, or -1 when there was no valid current location.
     */
    open fun deleteCurrentLocation(): Int {
        // Declared non-null, so this relies on a current-location row existing.
        val currentLocation = findCurrentLocation()
        return if (currentLocation.isValidLocation) {
            // Saves a fresh CURRENT_LOCATION entry in place of the stored one. Only the alert flag
            // carries over.
            insert(TwcLocation(currentLocation.isAlertOn, TwcLocationType.CURRENT_LOCATION))
            if (currentLocation.isSelectedLocation) {
                findMarketLocation()?.apply {
                    isSelectedLocation = true
                }?.also {
                    insert(it)
                    // Labeled return that leaves the whole function from inside the also block.
                    return@deleteCurrentLocation 113
                }
            }
            // Reached when the current location was not selected, or when no market location
            // exists.
            return 112
        } else return -1
    }

    /**
     * Writes only when no market row exists or the name differs. For example, a new market
     * replacing one added at time T keeps T, plus its alert and selected flags, so its sort
     * position stays the same.
     */
    open fun updateMarketLocation(location: TwcLocation) {
        val currentMarketLocation = findMarketLocation()
        if (currentMarketLocation == null || location.locationName != currentMarketLocation.locationName) {
            location.isAlertOn = currentMarketLocation != null && currentMarketLocation.isAlertOn
            location.isSelectedLocation = currentMarketLocation != null && currentMarketLocation.isSelectedLocation
            location.addedWhen = currentMarketLocation?.addedWhen ?: System.currentTimeMillis()
            updateLocation(location)
        }
    }

    /**
     * Called on the main thread once an InsertTask finishes.
     */
    interface OnInsert {
        fun onInserted()
    }
}
