/*
 * Positions the radar map and its overlays once the map has a measured height. It waits for a
 * layout pass, then shifts the map up by half the viewport (or by half the peek height when the
 * map is opened) and shifts the radar name up by half the viewport. It also places the
 * current-location button from the map height and margins.
 */
package com.cylara.news.weather.interactiveradar

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.cylara.news.weather.forecast.WeatherListFragment

class MapViewPortRunnable internal constructor(observer: MapViewPortObserver, private val mapViewPort: Int) : Runnable {

    private val observer: MapViewPortObserver = observer

    override fun run() {
        val fragment = observer.getFragment()
        fragment.wsiMapView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes that run before measurement report zero height, so the listener
                // stays registered until a nonzero height arrives and then removes itself so this
                // runs only once.
                if (fragment.wsiMapView.height != 0) {
                    val mapHeight: Int = fragment.wsiMapView.height
                    fragment.wsiMapView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    fragment.wsiMapView.translationY =
                        if (fragment.isMapOpened) (-WeatherListFragment.PEEK_HEIGHT.toFloat() / 2) else (-(mapViewPort.toFloat() / 2))
                    fragment.binding.radarName.translationY = -(mapViewPort.toFloat() / 2)
                    val currentLocationButton: FrameLayout = fragment.binding.currentLocationButton
                    val currentLocationLayoutParams = currentLocationButton.layoutParams as ConstraintLayout.LayoutParams
                    // Example: mapHeight 1000, mapViewPort 400, CURRENT_LOCATION_HEIGHT 50 and
                    // bottomMargin 20 give a topMargin of 530.
                    currentLocationLayoutParams.topMargin = mapHeight - mapViewPort -
                            InteractiveRadarFragment.CURRENT_LOCATION_HEIGHT - currentLocationLayoutParams.bottomMargin
                    val bottom: Int = fragment.binding.timeControlsLayout.root.top
                    val currentLocationButtonTransY = (bottom - currentLocationLayoutParams.bottomMargin
                        - InteractiveRadarFragment.CURRENT_LOCATION_HEIGHT - currentLocationLayoutParams.topMargin).toFloat()
                    // The translation is applied only when the map is opened; it moves the
                    // button's top to bottom minus bottomMargin minus CURRENT_LOCATION_HEIGHT, so
                    // the button ends bottomMargin above the time controls' top edge.
                    currentLocationButton.translationY = if (!fragment.isMapOpened) 0F else currentLocationButtonTransY
                }
            }
        })
    }
}
