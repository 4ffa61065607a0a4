/*
 * Handles the interactive radar on phones. It centers the map on the selected location, shifting a
 * market-type location to resource-configured coordinates, and zooms by the map's open or closed
 * state unless the current zoom is kept. updateMapCenter records the map height so that
 * getTargetPoint can give a screen center while the map is closed. As the sheet slides, the
 * toolbar fades and moves off screen and the map view translates vertically. The ad view is hidden
 * in landscape and shown again in portrait once it has loaded and the map has opened.
 */
package com.cylara.news.weather.interactiveradar.delegates

import android.content.res.Configuration
import android.graphics.PointF
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.databinding.InteractiveFragmentBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.utils.DeviceInfo
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.utils.WCameraPosition
import com.wsi.mapsdk.utils.WLatLng

class IRDelegateHandheld(val binding: InteractiveFragmentBinding) : IRDelegate(binding.root.context) {

    /* Map height */
    private var mapHeight = 0

    override fun updateMapCenter(wsiMapView: WSIMapView, mapHeight: Int, honorZoomLevel: Boolean) {
        isMapAnimating = true
        /* Kept for getTargetPoint while the map is closed */
        this.mapHeight = mapHeight
        val context = wsiMapView.context
        // A map that is open uses the max zoom resource, while a closed or unknown (null) state
        // uses the min one. Either value then goes through getZoom, which adds 4.
        val zoom = if (mapEventViewModel.isMapOpen.value == true) {
            context.getString(R.string.max_zoom_level).toFloat()
        } else {
            context.getString(R.string.min_zoom_level).toFloat()
        }
        val location = viewModel.locationLiveData
        transparentTmpLatLong = selectedLocation
        // For a market location, a diff resource whose text is exactly "0.0" (compared ignoring
        // case) leaves that coordinate alone. Any other value becomes the resource minus the
        // current coordinate, so the sum equals the resource value itself. For example, a resource
        // latitude of 35.5 with a selected latitude of 40.0 gives a diff of -4.5 and a result of
        // 35.5. Locations that are not markets keep selectedLocation.
        transparentTmpLatLong =
            if (location != null && location.locationType == TwcLocationType.MARKET.value) {
                val latDiff = if (context.getString(R.string.small_radar_lat_diff).equals("0.0", ignoreCase = true)) {
                    0.0
                } else {
                    context.getString(R.string.small_radar_lat_diff).toDouble() - transparentTmpLatLong.latitude
                }
                val lngDiff = if (context.getString(R.string.small_radar_lng_diff).equals("0.0", ignoreCase = true)) {
                    0.0
                } else {
                    context.getString(R.string.small_radar_lng_diff).toDouble() - transparentTmpLatLong.longitude
                }
                LatLng(transparentTmpLatLong.latitude + latDiff, transparentTmpLatLong.longitude + lngDiff)
            } else {
                transparentTmpLatLong
            }

        /* With honorZoomLevel keep the map's current zoom level */
        wsiMapView.wsiMap.moveCamera(if (honorZoomLevel) {
            WCameraPosition.newLatLngZoom(WLatLng(transparentTmpLatLong),
                wsiMapView.wsiMap.cameraPosition.zoom)
        } else {
            WCameraPosition.newLatLngZoom(WLatLng(transparentTmpLatLong), getZoom(zoom))
        })
    }

    /**
     * When the map is open this uses the live view height. When it is closed it uses the height
     * stored by the last updateMapCenter call, which is 0 before the first call. Width comes from
     * the device, not the view, so a device 1080 wide with a height of 600 gives (540, 300).
     */
    override fun getTargetPoint(wsiMapView: WSIMapView): PointF {
        val height = if (mapEventViewModel.isMapOpen.value == true) {
            wsiMapView.height
        } else {
            mapHeight
        }
        val width = DeviceInfo.getDeviceWidth()
        return PointF(width / 2f, height / 2f)
    }

    /**
     * The activity must be a HomeActivity, or the cast throws. The drawer stays enabled unless
     * slideOffset is exactly 1.
     */
    override fun animateToolbar(slideOffset: Float, activity: NbcActivity?) {
        if (activity == null) {
            return
        }
        (activity as HomeActivity).updateNavigationDrawerEnabled(slideOffset != 1f);
        // The alpha is the inverse of the slide, so an offset of 0.25 gives an alpha of 0.75. At
        // alpha 0 the toolbar is moved up by its own height, and any other alpha resets a non-zero
        // translation to 0.
        val alpha = 1 - slideOffset
        val toolbar = activity.toolbar
        if (toolbar != null) {
            toolbar.alpha = alpha
            if (alpha == 0f) {
                toolbar.translationY = -toolbar.height.toFloat()
            } else if (toolbar.translationY != 0f) {
                toolbar.translationY = 0f
            }
        }
    }

    /**
     * Returns the shifted center from updateMapCenter, not selectedLocation.
     */
    override fun getCurrentLatLng(): LatLng {
        return transparentTmpLatLong
    }

    /**
     * Moves the map view itself vertically, leaving the camera untouched.
     */
    override fun updateMapMove(wsiMapView: WSIMapView, value: Float) {
        wsiMapView.translationY = value
    }

    /**
     * Landscape always hides the ad. Portrait shows it only when the ad exists, has loaded and the
     * map is opened, and otherwise leaves its visibility unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration, wsiMapView: WSIMapView?) {
        if (wsiMapView == null) {
            return
        }
        if (DeviceInfo.isDeviceInLandscapeOrientation()) {
            if (mAdView != null) {
                mAdView!!.visibility = View.GONE
            }
        } else if (mAdView != null && mIsAdLoaded && mIsMapOpened) {
            mAdView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Closing needs no handheld-specific work; the body is empty.
     */
    override fun closeMap(wsiMapView: WSIMapView) {
    }

    /**
     * Opening ignores both the view and the market flag.
     */
    override fun openMap(wsiMapView: WSIMapView, isMarket: Boolean) {
    }
}
