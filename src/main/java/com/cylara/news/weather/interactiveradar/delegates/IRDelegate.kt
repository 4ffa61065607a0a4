/*
 * Holds the shared state and camera helpers for device-specific interactive radar behaviour. The
 * state covers the selected location, a shifted "transparent" center, an animation flag, ad flags
 * and two activity-scoped view models. The companion create chooses a handheld, tablet landscape
 * or tablet portrait subclass from the device type and orientation. moveMap animates the camera
 * and keeps isMapAnimating true until animateCallback reports that the animation finished or was
 * cancelled. The subclasses supply centering, the target screen point, toolbar animation and
 * open/close handling, while putLatLngAtScreenCoords shifts a location along one axis so it lands
 * at a given screen point.
 */
package com.cylara.news.weather.interactiveradar.delegates

import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.cylara.news.activity.NbcActivity
import com.cylara.news.databinding.InteractiveFragmentBinding
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.weather.MapEventViewModel
import com.cylara.news.weather.WeatherViewModel
import com.weather.pangea.map.camera.CancelableCallback
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.utils.WCameraPosition
import com.wsi.mapsdk.utils.WLatLng

abstract class IRDelegate(val context: Context) {

    /* Animation */
    var transparentTmpLatLong: LatLng
    /**
     * True from the start of moveMap until animateCallback fires, so other code can tell whether a
     * camera animation is in flight.
     */
    var isMapAnimating = false
    var root: View? = null
    var minZoomFactor = 1f
    /**
     * Built in init, where it clears isMapAnimating on both finish and cancel, so the flag is
     * reset however the animation ends.
     */
    val animateCallback: CancelableCallback
    var selectedLocation: LatLng
    /* Set by updateTmpLatLng */
    var mTempDifferenceLong = 0.0
    var mTempDifferenceLat = 0.0
    var mZoomOutLong = 0.0
    var mZoomOutLat = 0.0

    /* Ad */
    protected var mAdView: ViewGroup? = null
    protected var mIsAdLoaded = false
    protected var mIsMapOpened = false

    /* ViewModel */
    protected var mapEventViewModel: MapEventViewModel
    protected var viewModel: WeatherViewModel

    /**
     * A null view returns without changing isMapAnimating. The CameraPosition is built only to get
     * getZoom's value, which is then passed to animateCamera along with animateCallback.
     */
    fun moveMap(wsiMapView: WSIMapView?, latLng: LatLng, tmpZoomLevel: Float) {
        if (wsiMapView == null) {
            return
        }
        val newPosition = CameraPosition.Builder().target(latLng).zoom(getZoom(tmpZoomLevel)).build()
        isMapAnimating = true
        wsiMapView.wsiMap.animateCamera(WCameraPosition.newLatLngZoom(WLatLng(latLng), newPosition.zoom), 1, animateCallback)
    }

    abstract fun updateMapCenter(wsiMapView: WSIMapView, mapHeight: Int, honorZoomLevel: Boolean)

    abstract fun updateMapMove(wsiMapView: WSIMapView, value: Float)

    abstract fun getTargetPoint(wsiMapView: WSIMapView): PointF

    abstract fun animateToolbar(slideOffset: Float, activity: NbcActivity?)

    /**
     * Copies the current transparentTmpLatLong, so call it after that field has been updated, or
     * the snapshot and the differences will be stale.
     */
    fun updateTmpLatLng() {
        mZoomOutLat = transparentTmpLatLong.latitude
        mZoomOutLong = transparentTmpLatLong.longitude
        mTempDifferenceLong = selectedLocation.longitude - transparentTmpLatLong.longitude
        mTempDifferenceLat = selectedLocation.latitude - transparentTmpLatLong.latitude
    }

    /**
     * Adds a fixed 4 to the factor, so a zoom resource of 6 becomes camera zoom 10.0.
     */
    fun getZoom(factor: Float): Double {
        return factor + 4.0
    }

    abstract fun getCurrentLatLng(): LatLng

    /**
     * With no map or no camera position this returns (0, 0). Otherwise the offset is the camera
     * target minus the coordinate found at the target screen point, and that offset is added to
     * loc on one axis only. Large tablets in landscape shift only longitude, and everything else
     * shifts only latitude. For example, with the camera target at latitude 40.0 and the point
     * resolving to 39.8, the offset is 0.2, so loc latitude 41.0 becomes 41.2. When the camera
     * target coordinate on that axis is exactly 0.0, loc is returned unshifted.
     */
    protected fun putLatLngAtScreenCoords(wsiMapView: WSIMapView?, loc: LatLng, target: PointF): LatLng {
        if (wsiMapView?.wsiMap?.cameraPosition == null) {
            return LatLng(0.0, 0.0)
        }
        val cameraPosition = wsiMapView.wsiMap.cameraPosition
        val cameraTargetLatLng = cameraPosition.target
        val projection = wsiMapView.wsiMap.projection
        return if (DeviceInfo.isAbove7inchTablet() && DeviceInfo.isDeviceInLandscapeOrientation()) {
            val previousCenterWithOffset = projection.fromScreenLocation(target)
            val previousRealCenterLong = previousCenterWithOffset.longitude
            val offsetLong = cameraTargetLatLng.longitude - previousRealCenterLong
            val longitude = if (cameraTargetLatLng.longitude == 0.0) loc.longitude else loc.longitude + offsetLong
            LatLng(loc.latitude, longitude)
        } else {
            val previousCenterWithOffset = projection.fromScreenLocation(target)
            val previousRealCenterLat = previousCenterWithOffset.latitude
            val offsetLat = cameraTargetLatLng.latitude - previousRealCenterLat
            val latitude = if (cameraTargetLatLng.latitude == 0.0) loc.latitude else loc.latitude + offsetLat
            LatLng(latitude, loc.longitude)
        }
    }

    abstract fun onConfigurationChanged(newConfig: Configuration, wsiMapView: WSIMapView?)
    abstract fun closeMap(wsiMapView: WSIMapView)
    abstract fun openMap(wsiMapView: WSIMapView, isMarket: Boolean)

    /**
     * selectedLocation must be set before transparentTmpLatLong copies it. The context must be an
     * NbcActivity, or the casts throw. Both view models come from the activity's
     * ViewModelProvider, so they are shared with any other user of that activity's provider.
     */
    init {
        selectedLocation = LatLng(ManifestUtils.getInstance().manifest.weather.defaultLatitude,
                ManifestUtils.getInstance().manifest.weather.defaultLongitude)
        transparentTmpLatLong = LatLng(selectedLocation.latitude, selectedLocation.longitude)
        mapEventViewModel = ViewModelProvider(context as NbcActivity).get(MapEventViewModel::class.java)
        viewModel = ViewModelProvider(context as NbcActivity).get(WeatherViewModel::class.java)
        animateCallback = object : CancelableCallback {
            override fun onFinish() {
                isMapAnimating = false
            }

            override fun onCancel() {
                isMapAnimating = false
            }
        }
    }

    companion object {
        /**
         * A phone is checked first, then a tablet in landscape. Every other case, including tablet
         * portrait and a device reported as neither phone nor tablet, gets IRDelegateTabletPort.
         */
        fun create(context: Context, binding: InteractiveFragmentBinding): IRDelegate {
            return if (DeviceInfo.isDeviceAPhone(context)) {
                IRDelegateHandheld(binding)
            } else if (DeviceInfo.isDeviceATablet(context) &&
                    DeviceInfo.isDeviceInLandscapeOrientation(context)) {
                IRDelegateTabletLand(binding)
            } else {
                IRDelegateTabletPort(binding)
            }
        }
    }
}
