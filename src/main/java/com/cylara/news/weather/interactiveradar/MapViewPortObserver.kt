package com.cylara.news.weather.interactiveradar

import androidx.lifecycle.Observer

/**
 * Observes the map viewport, the height of the weather list laid over the radar map, and lays the
 * map out for it once the map view has been measured (see MapViewPortRunnable).
 */
class MapViewPortObserver(private val fragment: InteractiveRadarFragment) : Observer<Int?> {

    fun getFragment(): InteractiveRadarFragment = fragment

    /**
     * A null height is passed to the runnable as 0. Each change posts its own runnable.
     */
    override fun onChanged(value: Int?) {
        // Posted so the map view has been added and measured before the offsets are worked out.
        fragment.wsiMapView.post(MapViewPortRunnable(this, value ?: 0))
    }
}
