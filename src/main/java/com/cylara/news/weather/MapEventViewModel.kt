/*
 * Holds map screen state in LiveData fields that observers can watch, and each setter writes
 * straight to its field's value. The setters assign value rather than posting it, so they must run
 * on the main thread. setSlidingOffset and setMapReady skip the write when the value is unchanged,
 * which stops a repeated value from reaching observers. bottomNavigationBarHeight is a plain Int
 * and notifies no one.
 */
package com.cylara.news.weather

import android.app.Application
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.wsi.mapsdk.map.WSIMapType

class MapEventViewModel(application: Application) : AndroidViewModel(application) {

    var isMapOpen: MutableLiveData<Boolean> = MutableLiveData()

    var isCurrentLocationSelected: MutableLiveData<Boolean> = MutableLiveData()

    var isLayerOpen: MutableLiveData<Boolean> = MutableLiveData()

    var mapViewPort: MutableLiveData<Int> = MutableLiveData()

    var mapSlide: MutableLiveData<Float> = MutableLiveData()
    fun setIsMapOpen(isOpen: Boolean) {
        isMapOpen.value = isOpen
    }

    fun setCurrentLocationSelected(isSelected: Boolean) {
        isCurrentLocationSelected.value = isSelected
    }

    fun setIsLayerOpen(isOpen: Boolean) {
        isLayerOpen.value = isOpen
    }

    fun setMapViewPort(viewPort: Int) {
        mapViewPort.value = viewPort
    }

    var isMapButtonClicked: MutableLiveData<View> = MutableLiveData()
    fun setIsMapButtonClicked(view: View?) {
        isMapButtonClicked.value = view
    }

    var mapButtonVisibility: MutableLiveData<Int> = MutableLiveData()
    fun setMapButtonVisibility(visibility: Int) {
        mapButtonVisibility.value = visibility
    }

    var slidingOffset: MutableLiveData<Float> = MutableLiveData()
    fun setSlidingOffset(slidingOffset: Float) {
        // A new LiveData holds null, so the first call always stores its value; after that,
        // calling with 0.5f twice notifies observers once.
        if (this@MapEventViewModel.slidingOffset.value != slidingOffset) {
            this@MapEventViewModel.slidingOffset.value = slidingOffset
        }
    }

    var bottomNavigationBarHeight: Int = 0

    var isMapReady :MutableLiveData<Boolean> = MutableLiveData()
    fun setMapReady(isMapReady :Boolean){
        // This has the same guard as setSlidingOffset: a first call with false still stores, since
        // the value starts as null.
        if(this@MapEventViewModel.isMapReady.value != isMapReady)
            this@MapEventViewModel.isMapReady.value = isMapReady
    }

    companion object{
        /** Finds the map type whose title matches [type], ignoring case; falls back to DARK. */
        fun getMapType(type: String?): WSIMapType {
            // Entries are checked in declaration order, and the first title match is returned.
            for (mapType in WSIMapType.values()) {
                if (mapType.title.equals(type, ignoreCase = true)) {
                    return mapType
                }
            }
            return WSIMapType.DARK
        }
    }

}
