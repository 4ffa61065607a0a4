/*
 * Sets up and controls the map SDK's smart radar feature. It adds one sweep-arm radar layer for
 * each manifest entry, selects the default raster layer and turns the radar on or off. As the
 * SDK's listener, it picks a pin icon for each online site listed in the manifest, toggles the
 * local radar name labels, and briefly shows the active layer's name when marker info event 0
 * arrives. Label visibility depends on the state passed to setMapOpen and on a stored preference
 * that defaults to enabled.
 */
package com.cylara.news.weather.interactiveradar

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.cylara.news.R
import com.cylara.news.databinding.InteractiveFragmentBinding
import com.cylara.news.extensions.toNonNull
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.weather.pangea.model.overlay.Anchor
import com.weather.pangea.model.overlay.IconBuilder
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView
import com.wsi.mapsdk.radar.RadarStatus
import com.wsi.mapsdk.radar.SmartRadarManager
import com.wsi.mapsdk.radar.StatusMsg
import com.wsi.mapsdk.radar.SweepArmSpeed

class WSISmartRadar(private val binding: InteractiveFragmentBinding) : SmartRadarManager.OnSmartRadarListener {

    /**
     * Set on the first marker info display and never cleared; after that,
     * removeInfoDialogIfDisplayed stops hiding the label.
     */
    private var isMapTouched: Boolean = false
    private var isMapOpen: Boolean = false

    fun addRadars(wsiMapView: WSIMapView) {
        // Every layer gets the same 28000 ms sweep speed, the same 0.3f value and the same sweep
        // colour.
        val speed = SweepArmSpeed(28000L)
        val flavorName = "telemundochicago"
        val color = getRadarSweepArmColor(flavorName)
        // White is the fallback when the flavor name matches no colour; "telemundochicago"
        // contains neither dfw nor newyork, so white is used here.
        var sweepArm = Color.WHITE
        if (color != -1) {
            sweepArm = wsiMapView.context.getColor(color)
        }
        val manifest =
            ManifestUtils.getInstance().manifest
        for (i in manifest.weather.smartRadars.indices) {
            val smartRadar = manifest.weather.smartRadars[i]
            wsiMapView.addSmartRadarLayer(
                smartRadar.id,
                smartRadar.name,
                speed,
                0.3f,
                sweepArm
            )
        }
    }

    fun setUpSmartRadar(wsiMapView: WSIMapView, enabled : Boolean) {
        val smartRadarManager = wsiMapView.smartRadarManager
        if (smartRadarManager != null) {
            val defaultMarketLayer = wsiMapView.context.getString(R.string.default_layer)
            // Each available raster layer whose name matches the default_layer string, ignoring
            // case, is made active; when disabled, the manager's default raster is set to "none".
            for (layer in wsiMapView.wsiMap.availableRasterLayers) {
                if (layer.name.equals(defaultMarketLayer, ignoreCase = true)) {
                    wsiMapView.wsiMap.setActiveRasterLayer(layer, wsiMapView)
                    smartRadarManager.setDefaultRaster(if (enabled) layer.layerIdentifier else "none")
                    smartRadarManager.setEnabled(enabled)
                }
            }
        }
    }

    fun enableSmartRadar(wsiMapView: WSIMapView, enable: Boolean) {
        val smartRadarManager = wsiMapView.smartRadarManager
        smartRadarManager?.setEnabled(enable)
    }

    fun updateRadar(wsiMapView: WSIMapView, defaultMarketLayer: String): Boolean {
        // Choosing the plain radar layer turns smart radar off and clears its default raster. Any
        // other choice turns it on, with the active raster layer as its default. The method
        // returns true only in that second case, and returns false early if no raster layer is
        // active.
        if (defaultMarketLayer.equals("wsisdk_LayerRadar", ignoreCase = true)) {
            enableSmartRadar(wsiMapView, false)
            val smartRadarManager = wsiMapView.smartRadarManager
            smartRadarManager?.setDefaultRaster("none")
        } else {
            val activeRasterLayer = wsiMapView.wsiMap.activeRasterLayer?: return false
            enableSmartRadar(wsiMapView, true)
            val layerIdentifier = toNonNull(activeRasterLayer.layerIdentifier)
            val smartRadarManager = wsiMapView.smartRadarManager
            smartRadarManager?.setDefaultRaster(layerIdentifier)
            return true
        }
        return false
    }

    /**
     * Returns a colour resource id, or -1 when the flavor name contains neither dfw nor newyork,
     * ignoring case.
     */
    fun getRadarSweepArmColor(flavorName: String): Int {
        return if (flavorName.contains("dfw", ignoreCase = true)) {
            R.color.radar_sweep_arm_color_nbc_dfw
        } else if (flavorName.contains("newyork", ignoreCase = true)) {
            R.color.radar_sweep_arm_color_nbc_new_york
        } else {
            -1
        }
    }

    override fun onShowMarkerInfo(mapView: WSIMapView, radarMarker: WSIMarkerView, event: Int) {
        when (event) {
            0 ->  showInfoDialog()
        }
    }

    override fun onStatusChanged(radarStatuses: MutableCollection<RadarStatus>) {
        /*  stub **/
    }

    override fun onSetMarker(
        marker: WSIMarkerView,
        radarStatus: RadarStatus,
        showMarkers: Boolean,
        isActive: Boolean
    ): Boolean {
        // Offline sites and sites with no manifest entry return false before any label or icon
        // change.
        val state = radarStatus.isOnline()
        if (!state){
            return false
        }
        val site = getRadarIcon(radarStatus.site)
        if (site == -1){
            return false
        }
        // Only the active marker updates the local radar name labels, and the header label is
        // updated only on phones.
        if (isActive){
            if (isPhone()) {
                binding.radarHeader?.currentLocalRadarName?.visibility =
                    if (isSmartRadarEnabled()) View.VISIBLE else View.GONE
            }
            binding.currentLocalRadarName?.visibility = if (isSmartRadarEnabled()) View.VISIBLE else View.GONE
        }
        // If the drawable cannot be loaded, no icon is set but the method still returns true.
        ContextCompat.getDrawable(binding.root.context, site)?.let { IconBuilder(it) }
            ?.let {
                it.setAnchor(Anchor.CENTER)
                marker.setIcon(it.build())
            }
        return true
    }

    override fun onShowMarkers(smartRadarManager: SmartRadarManager, wsiMap: WSIMap): Boolean {
        return true
    }

    override fun onStatusLoaded(radarStatuses: MutableCollection<RadarStatus>) {
        /*  stub **/
    }

    override fun onStatusError(message: StatusMsg) {
        /*  stub **/
    }

    private fun getRadarIcon(smartRadarId: String): Int{
        // Manifest ids are matched ignoring case. Type "mobile" gives the storm ranger pin, any
        // other type gives the fixed pin, and no match gives -1.
        return ManifestUtils.getInstance().manifest.weather.smartRadars.firstOrNull {
            it.id.equals(smartRadarId, ignoreCase = true)
        }?.let {
            if ("mobile".equals(it.type, ignoreCase = true)) R.drawable.storm_ranger_pin
            else R.drawable.fixed_radar_pin
        } ?: -1
    }

    private fun isPhone(): Boolean {
        return DeviceInfo.isDeviceAPhone(binding.root.context)
    }

    fun setMapOpen(mapOpen: Boolean) {
        this.isMapOpen = mapOpen
    }

    /**
     * A missing preference counts as enabled, but the map must also be open.
     */
    private fun isSmartRadarEnabled(): Boolean =
        isMapOpen && SharedPreferences.getInstance().getBoolean("IS_SMART_RADAR_ENABLE", true)

    private fun showInfoDialog() {
        removeInfoDialog()
        if (!isMapTouched) {
            isMapTouched = true
        }
        binding.radarName.visibility = View.VISIBLE
        val radarMapView = binding.radarMapView
        // Example: a layer named "Radar - Chicago" gives "Radar"; a name without "-" is used
        // whole.
        val currLabel =
            radarMapView.wsiMap.activeRasterLayer?.name?.substringBeforeLast("-")?.trim()
        binding.radarName.text = currLabel
        // The label hides itself 2000 ms later.
        binding.radarName.postDelayed({
            removeInfoDialog()
        }, 2000L)
    }

    private fun removeInfoDialog() {
        if (binding.radarName.visibility == View.VISIBLE) {
            binding.radarName.visibility = View.GONE
        }
    }

    /**
     * Hides the label only while no marker info has been shown yet, because isMapTouched is never
     * reset.
     */
    fun removeInfoDialogIfDisplayed() {
        if (!isMapTouched) {
            removeInfoDialog()
        }
    }
}
