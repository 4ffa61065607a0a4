/*
 * Exposes stored weather locations from Room and the user's current location. The location limit
 * comes from the manifest, with a fallback of 25. The "full" check reads the location count once
 * through a self-removing observer.
 */
package com.cylara.news.data.room

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils

class TwcLocationRepository {
    private val locationDao: LocationDao = NbcRoomDatabase.getInstance().locationDao()

    /**
     * Checks whether the user has entered the maximum allowed locations
     */
    fun isStoredLocationsFull(): LiveData<Boolean> {
        val isStoredLocationsFullLiveData = MutableLiveData<Boolean>()
        // The limit is 25 when the manifest or its maxStoredLocations value is missing.
        val maxStoredLocations =
            ManifestUtils.getInstance().manifest?.maxStoredLocations ?: 25
        val locationCountLiveData = locationDao.dataCountLiveData

        // This observer fires once. It sets the result from the first count it sees and then
        // removes itself.
        val numberOfStoredLocationsObserver = object : Observer<Int> {
            override fun onChanged(count: Int?) {
                // A null count counts as 0. With a limit of 25, a count of 25 gives true and a
                // count of 24 gives false.
                isStoredLocationsFullLiveData.value = (count ?: 0) >= maxStoredLocations
                locationCountLiveData.removeObserver(this)
            }
        }
        // observeForever is not tied to a lifecycle and must be called on the main thread. The
        // removal in onChanged stops it from staying registered.
        locationCountLiveData.observeForever(numberOfStoredLocationsObserver)
        return isStoredLocationsFullLiveData
    }

    /**
     * Returns all stored locations.
     */
    fun getAllLocations(): LiveData<List<TwcLocation>> {
        return locationDao.allLiveData
    }

    /**
     * Gets the current location of the user.
     */
    fun getCurrentLocation(): LiveData<TwcLocation> {
        return LocationUtils.getInstance().currentLocationLiveData
    }

}
