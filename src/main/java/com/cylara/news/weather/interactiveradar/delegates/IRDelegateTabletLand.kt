/*
 * Positions the radar map camera for a tablet in landscape. While the map is closed, the selected
 * location is centred in a strip whose width is given by transparent_view_width, not across the
 * whole map. updateMapCenter and closeMap work out transparentTmpLatLong, the camera centre that
 * puts selectedLocation at getTargetPoint, and animate there. getCurrentLatLng then reports that
 * centre. The isMapAnimating flag, shared with the base delegate, is set before those moves and
 * stops updateMapCenter from starting another. updateMapMove pans horizontally as the user drags,
 * and onConfigurationChanged either re-centres or re-runs the close.
 */
package com.cylara.news.weather.interactiveradar.delegates

import android.content.res.Configuration
import android.graphics.PointF
import com.mapbox.mapboxsdk.geometry.LatLng
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.databinding.InteractiveFragmentBinding
import com.weather.pangea.map.camera.CameraPosition
import com.weather.pangea.map.camera.CancelableCallback
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.utils.WCameraPosition
import com.wsi.mapsdk.utils.WLatLng

class IRDelegateTabletLand (var binding: InteractiveFragmentBinding) : IRDelegate( binding.root.context) {
    init {
        // Parsing the string resource as a float fails with NumberFormatException at construction
        // if the value is not numeric.
        minZoomFactor = binding.root.context.getString(R.string.min_zoom_level).toFloat()
    }

    override fun updateMapCenter(wsiMapView: WSIMapView, mapHeight: Int, honorZoomLevel: Boolean) {
        // The flag is checked and set before anything is queued, so repeated calls made while a
        // move is pending return without stacking camera animations.
        if (isMapAnimating) return
        isMapAnimating = true
        // Min zoom is re-read from resources on each call, so a configuration-specific value takes
        // effect.
        minZoomFactor = binding.root.context.getString(R.string.min_zoom_level)
            .toFloat()

        transparentTmpLatLong = putLatLngAtScreenCoords(wsiMapView,selectedLocation!!, getTargetPoint( wsiMapView) )
        var position : CameraPosition
        // With honorZoomLevel true, the map keeps the user's current zoom and only the centre
        // shifts; when false, it snaps back to minZoomFactor.
        if (honorZoomLevel) {
            position = WCameraPosition.newLatLngZoom(
                WLatLng(transparentTmpLatLong!!),
                wsiMapView.getWSIMap().getCameraPosition().zoom
            )
        } else {
            position = WCameraPosition.newLatLngZoom(
                WLatLng(
                    transparentTmpLatLong!!
                ), getZoom(
                    minZoomFactor
                )
            )
        }
        wsiMapView.wsiMap.animateCamera(position, 1, animateCallback)
    }

    override fun getTargetPoint(wsiMapView: WSIMapView): PointF {
        var height = wsiMapView.height
        // Example: with the map closed, a 400px transparent strip and a 1200px tall map view, the
        // target is (200, 600), the middle of the strip. With the map open, the full view width is
        // used instead.
        var width = if(mapEventViewModel.isMapOpen.value == true) wsiMapView.width else
            wsiMapView.context.resources.getDimension(R.dimen.transparent_view_width).toInt()
        return  PointF(width / 2f, height / 2f)
    }

    override fun getCurrentLatLng(): LatLng = transparentTmpLatLong
    override fun openMap(wsiMapView: WSIMapView, isMarket: Boolean) {
        mIsMapOpened = true
        val wLatLng : WLatLng
        // For a market, the flavour offsets are added to the coordinates. Example: 40.0, -74.0
        // with offsets 0.5 and -0.2 opens at 40.5, -74.2.
        var target = wsiMapView.context.getString(R.string.max_zoom_level).toFloat()
        if(isMarket) {
            wLatLng = WLatLng(
                selectedLocation!!.latitude + wsiMapView.context.getString(
                    R.string.flavour_latitude_adjustfor_center_point
                ).toDouble(),
                selectedLocation!!.longitude + wsiMapView.context.getString(
                    R.string.flavour_longitude_adjustfor_center_point
                ).toDouble()
            )
        } else {
            wLatLng = WLatLng(selectedLocation!!)
        }

        wsiMapView.wsiMap.animateCamera(
            WCameraPosition.newLatLngZoom(
                wLatLng!!,
                getZoom( target!!)
            ), 100, animateCallback
        )
    }

    override fun closeMap(wsiMapView: WSIMapView) {
        mIsMapOpened = false
        // The close runs in two steps. First the camera moves to selectedLocation at min zoom.
        // Then the strip-offset centre is computed against the camera that move left.
        isMapAnimating = true
        wsiMapView.wsiMap.animateCamera(
            WCameraPosition.newLatLngZoom(
                WLatLng(
                    selectedLocation!!
                ), getZoom(
                    minZoomFactor
                )
            ), 100, object : CancelableCallback {
                override fun onFinish() {
                    transparentTmpLatLong = putLatLngAtScreenCoords(wsiMapView, selectedLocation!!, getTargetPoint( wsiMapView) )
                    wsiMapView.wsiMap.animateCamera(
                        WCameraPosition.newLatLngZoom(
                            WLatLng(transparentTmpLatLong!!),
                            getZoom(minZoomFactor)
                        ), 1, animateCallback
                    )
                    // updateTmpLatLng runs as soon as the second animation is queued, not after
                    // that animation ends.
                    updateTmpLatLng()
                }

                override fun onCancel() {
                    isMapAnimating = false
                }
            })
    }

    override fun onConfigurationChanged(newConfig: Configuration, wsiMapView: WSIMapView?) {
        // Nothing happens, not even the min zoom re-read, when there is no view or when the map is
        // open.
        if (wsiMapView == null || mapEventViewModel.isMapOpen.value == true)  return
        minZoomFactor = binding.root.context.getString(R.string.min_zoom_level)
            .toFloat()
        if (viewModel.isLocationChange()) {
            val width = wsiMapView.getContext()
                ?.getResources()?.getDimension(R.dimen.transparent_view_width)?.toInt() ?: 0
            updateMapCenter(wsiMapView, width, honorZoomLevel = false)
        } else {
            closeMap(wsiMapView)
        }
    }

    override fun updateMapMove(wsiMapView: WSIMapView, value: Float) {
        if(wsiMapView.translationY != 0f)   wsiMapView.animate().translationY(0f).start()
        wsiMapView.getWSIMap().getProjection()?.let {
            val screenTarget: PointF =
                it.toScreenLocation(transparentTmpLatLong!!)
            // The drag value is truncated toward zero. A drag of 35.7 moves the point 35px left,
            // and the LatLng under the shifted point becomes the candidate centre.
            screenTarget.x -= value.toInt()
            val halfWayLocation: LatLng =
                it.fromScreenLocation(screenTarget)
            // only move while the shifted point's absolute longitude exceeds the selected location's
            if (Math.abs(halfWayLocation.longitude) <= Math.abs(
                    selectedLocation!!.longitude
                )
            ) return

            moveMap(
                wsiMapView,
                halfWayLocation,
                minZoomFactor
            )
        }
    }

    override fun animateToolbar(offset: Float, toolbar: NbcActivity?) {}

}
