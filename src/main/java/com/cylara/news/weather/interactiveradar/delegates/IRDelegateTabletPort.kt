/*
 * Positions the radar map camera for a tablet in portrait. While the map is closed, the selected
 * location is centred horizontally on the device and vertically inside a band whose height is
 * given by transparent_view_height. openMap zooms to the selection, or to the selection plus the
 * flavour offsets for a market, and records that point in openLatLng. closeMap and updateMapCenter
 * compute transparentTmpLatLong so selectedLocation lands on getTargetPoint. getCurrentLatLng
 * returns openLatLng while the map is open and transparentTmpLatLong otherwise. isMapAnimating is
 * set before each move here and makes updateMapCenter return early. updateMapMove pans vertically
 * as the user drags.
 */
package com.cylara.news.weather.interactiveradar.delegates

import android.content.res.Configuration
import android.graphics.PointF
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.databinding.InteractiveFragmentBinding
import com.cylara.news.utils.DeviceInfo
import com.weather.pangea.map.camera.CameraPosition
import com.weather.pangea.map.camera.CancelableCallback
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.utils.WCameraPosition
import com.wsi.mapsdk.utils.WLatLng

class IRDelegateTabletPort (var binding: InteractiveFragmentBinding) : IRDelegate( binding.root.context) {
    init {
        // Parsing the string resource as a float fails with NumberFormatException at construction
        // if the value is not numeric.
        minZoomFactor = binding.root.context.getString(R.string.min_zoom_level).toFloat()
    }
    /**
     * This is assigned only in openMap. Reading it before the first openMap throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var openLatLng: WLatLng
    override fun openMap(wsiMapView: WSIMapView, isMarket: Boolean) {
        mIsMapOpened = true
        isMapAnimating = true
        var target = wsiMapView.context.getString(R.string.max_zoom_level).toFloat()
        if(isMarket) {
            // Example: a selection at 40.0, -74.0 with offsets 0.5 and -0.2 gives an open centre
            // of 40.5, -74.2.
            openLatLng = WLatLng(
                selectedLocation!!.latitude + wsiMapView.context.getString(
                    R.string.flavour_latitude_adjustfor_center_point
                ).toDouble(),
                selectedLocation!!.longitude + wsiMapView.context.getString(
                    R.string.flavour_longitude_adjustfor_center_point
                ).toDouble()
            )
        } else {
            openLatLng = WLatLng(selectedLocation!!)
        }

        wsiMapView.wsiMap.animateCamera(
            WCameraPosition.newLatLngZoom(
                openLatLng,
                getZoom( target)
            ), 100, animateCallback
        )
    }

    override fun closeMap(wsiMapView: WSIMapView) {
        mIsMapOpened = false
        isMapAnimating = true
        // The first step returns to the plain selection at min zoom. The second step, once that
        // move finishes, shifts the centre so the selection sits in the transparent band.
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
                            wsiMapView.wsiMap.cameraPosition.zoom
                        ), 1, animateCallback
                    )
                }

                // A cancelled close clears isMapAnimating so updateMapCenter can re-centre again.
                override fun onCancel() {
                    isMapAnimating = false
                }
            })
    }

    override fun updateMapCenter(wsiMapView: WSIMapView, mapHeight: Int, honorZoomLevel: Boolean) {
        // The flag is checked and set before anything is queued, so a call made while a move is
        // pending is dropped instead of stacked.
        if (isMapAnimating) return
        isMapAnimating = true
        minZoomFactor = binding.root.context.getString(R.string.min_zoom_level)
            .toFloat()

        transparentTmpLatLong = putLatLngAtScreenCoords(wsiMapView,selectedLocation!!, getTargetPoint( wsiMapView) )
        var position : CameraPosition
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

    override fun getCurrentLatLng(): LatLng {
        // In this class, mIsMapOpened becomes true only in openMap, which assigns openLatLng right
        // after setting it.
        return if(mIsMapOpened) LatLng(openLatLng.latitude, openLatLng.longitude) else transparentTmpLatLong
    }

    override fun getTargetPoint(wsiMapView: WSIMapView): PointF {
        var width = DeviceInfo.getDeviceWidth()
        val height =
            if(mapEventViewModel.isMapOpen.value == true) wsiMapView.height else wsiMapView.context.resources.getDimension(
                R.dimen.transparent_view_height).toInt()
        return  PointF(width / 2f, height / 2f)
    }

    override fun onConfigurationChanged(newConfig: Configuration, wsiMapView: WSIMapView?) {
        // Unlike the landscape version, min zoom is re-read even when there is no view or the map
        // is open.
        minZoomFactor = binding.root.context.getString(R.string.min_zoom_level)
            .toFloat()
        if (wsiMapView != null) {
            if(mapEventViewModel.isMapOpen.value != true) {
                if (viewModel.isLocationChange()) {
                    val width = wsiMapView.getContext()
                        ?.getResources()?.getDimension(R.dimen.transparent_view_width)?.toInt() ?: 0
                    updateMapCenter(wsiMapView, width, honorZoomLevel = false)
                } else {
                    closeMap(wsiMapView)
                }
                // The ad is shown again only when the view exists and an ad has loaded. This
                // branch is reached only while the map is closed.
                if(mAdView!=null && mIsAdLoaded) mAdView!!.visibility = View.VISIBLE
            }
        }
    }

    override fun updateMapMove(wsiMapView: WSIMapView, value: Float) {
        if(wsiMapView.translationY != 0f)   wsiMapView.animate().translationY(0f).start()
        wsiMapView.getWSIMap().getProjection()?.let {
            val screenTarget: PointF = it.toScreenLocation(transparentTmpLatLong!!)
            // The drag offset is truncated to whole pixels and shifts the point upward. A value of
            // 20.9 moves it 20px, and the LatLng under that point becomes the candidate centre.
            screenTarget.y -= value.toInt()
            val halfWayLocation: LatLng =
                wsiMapView.getWSIMap().getProjection().fromScreenLocation(screenTarget)
            // move only while the shifted point's absolute latitude stays within the selected location's
            if (Math.abs(halfWayLocation.latitude) <= Math.abs(
                    selectedLocation!!.latitude
                )
            ) moveMap(
                wsiMapView,
                halfWayLocation,
                minZoomFactor
            )
        }
    }

    override fun animateToolbar(offset: Float, toolbar: NbcActivity?) {}

}
