/*
 * Builds a row of radio chips, one per raster layer of the radar map, and reports chip taps to a
 * MapSettingsAdapter.OnSettingsUpdateListener. prepareLayers reads the saved layer name and
 * smart-radar flag from shared preferences and activates the matching layer on the map. It then
 * adds the chips through addChipItem, giving the layer named by R.string.default_layer an extra
 * live-radar chip just before its own chip. Chip ids run from 0 and match child indexes, which
 * scrollToSelectedItem relies on. previousLayer holds the checked chip's id, so onClick ignores a
 * tap on the chip already selected.
 */
package com.cylara.news.weather

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RelativeLayout
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.databinding.LayoutLayerItemBinding
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.radar.SmartRadarManager

class LayerHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {

    private val mapView: WSIMapView
    private lateinit var binding: LayoutLayerItemBinding
    private val sharedPreferences: SharedPreferences
    /**
     * Id of the chip last checked or tapped; it stays -1 until addChipItem adds a checked chip or
     * a chip is tapped.
     */
    private var previousLayer = -1
    var mapLayerListener: MapSettingsAdapter.OnSettingsUpdateListener? = null
    var layerIconSelectedListener: LayerIconSelectionCallBack?=null

    init {
        sharedPreferences= SharedPreferences.getInstance()
        // The view must be created with an NbcActivity whose layout already holds
        // R.id.radar_map_view; any other context fails the cast.
        mapView = (context as NbcActivity).findViewById(R.id.radar_map_view)
        inflateLayout()
    }

    private fun inflateLayout() {
        val layoutInflater = LayoutInflater.from(context)
        binding =
            LayoutLayerItemBinding.inflate(layoutInflater, this, true)
        binding.imgLayer.setOnClickListener(this)
    }
    /**
     * A chip carries its layer in its tag; a tap on imgLayer only tells layerIconSelectedListener,
     * with true, that the icon was selected.
     */
    override fun onClick(view: View) {
        if (view is RadioButton) {
            val button = view
            val layer = button.tag as WSIMapRasterLayer
            // Ids are compared, not layers, because the live-radar chip and the default layer's
            // own chip share one layer tag; the boolean passed tells the listener which of the two
            // was tapped.
            if (previousLayer != button.id) {
                mapLayerListener?.onSettingsUpdate(
                    layer,
                    button.text == context.getString(R.string.live_radar)
                )
                previousLayer = button.id
                // Analytics gets "smartradar" for the live-radar chip and the raster layer's name
                // for any other chip.
                val layerName =
                    if (button.text != context.getString(R.string.live_radar)) layer.name
                    else "smartradar"
                AnalyticsManager.getInstance().trackRadarToggleAction(layerName)
            }
        }
        else if(view.id== R.id.imgLayer){
                layerIconSelectedListener?.isLayerIconSelected(true)
        }
    }


    /**
     * Does nothing until the map is ready; each call clears and rebuilds every chip. Example: with
     * available layers A (the default layer) and B, the chips become 0 = live radar for A, 1 = A,
     * 2 = B.
     */
    fun prepareLayers() {
        if (!mapView.isReady) return
        binding.layerGroup.removeAllViews()
        var localLayerIndex = 0
        // An empty saved name means no layer has been chosen yet, and a missing flag counts as
        // smart radar enabled.
        val selectedLayerName = sharedPreferences.getString("SELECTED_LAYER", "")
        val selectedLayerIsSmartRadar = sharedPreferences.getBoolean("IS_SMART_RADAR_ENABLE", true)

        val smartRadarManager = mapView.smartRadarManager
        val smartRadars = ManifestUtils.getInstance().manifest.weather.smartRadars
        val smartRadarLayerNames = smartRadars.map { it.name }
        for (layer in mapView.wsiMap.availableRasterLayers) {
            // Layers named in the manifest's smart-radar list get no chip and do not advance the
            // index.
            if (smartRadarLayerNames.contains(layer.name)) continue
            if (mapView.isReady && WSIMapView.isAuthorized() && smartRadarManager != null) {
                // Activate the saved layer, or the first layer when nothing has been saved yet
                if ((layer.name != null &&
                    layer.name == selectedLayerName) || (selectedLayerName.isNullOrEmpty() && localLayerIndex == 0)) {
                    // A raster layer that is already active is kept; only the smart radar's
                    // default raster and enabled flag follow the saved choice.
                    if (mapView.wsiMap.activeRasterLayer == null) {
                        mapView.wsiMap.setActiveRasterLayer(layer, mapView)
                    }
                    // With smart radar off, the default raster becomes "none", which
                    // isLayerSelected checks when it picks the plain chip at position 1.
                    smartRadarManager.defaultRaster =
                        if (selectedLayerIsSmartRadar) layer.layerIdentifier else "none"
                    smartRadarManager.enabled = selectedLayerIsSmartRadar
                }
            }
            // The extra live-radar chip takes the current index, so the layer's own chip gets the
            // next one.
            if (layer?.name?.equals(
                    context.getString(
                        R.string.default_layer
                    ), ignoreCase = true
                ) == true
            ) {
                addChipItem(localLayerIndex, layer, context.getString(R.string.live_radar))
                localLayerIndex++
            }
            addChipItem(localLayerIndex, layer, layer?.name)
            localLayerIndex++

        }
       scrollToSelectedItem()
    }

    /**
     * Posted so that it runs after the new chips are laid out and their right edges are known.
     */
    private fun scrollToSelectedItem() {
        val rg = binding.layerGroup
        rg.post(object : Runnable {
            override fun run() {
                val checkedRadioButtonId = rg.checkedRadioButtonId
                // This lookup works only because chip ids equal child indexes. With no checked
                // chip the id is -1 and getChildAt returns null, so nothing scrolls and no scroll
                // listener is set.
                val target = rg.getChildAt(checkedRadioButtonId)
                if (null != target) {
                        binding.horizontalView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                            override fun onScrollChange(
                                v: View?,
                                scrollX: Int,
                                scrollY: Int,
                                oldScrollX: Int,
                                oldScrollY: Int,
                            ) {
                                // Once scrolled past the value DeviceInfo.getValuesInPixel gives
                                // for 10, the shadow shows and the separator hides; near the start
                                // they swap back.
                                if (scrollX > DeviceInfo.getValuesInPixel(10)) {
                                    binding.shadow.visibility = View.VISIBLE
                                    binding.layerSeparator.visibility = View.GONE
                                } else {
                                    binding.shadow.visibility = View.GONE
                                    binding.layerSeparator.visibility = View.VISIBLE
                                }
                            }
                        })
                    // Example: with width 300 and target.right 450, the row scrolls to x 450.
                    // Otherwise, since width + scrollX > width just means scrollX > 0, a row that
                    // is already scrolled returns to the start.
                    if (binding.horizontalView.width < target.right) {
                        binding.horizontalView.scrollTo(target.right, 0)
                    } else if (binding.horizontalView.width >= target.right &&
                        binding.horizontalView.width + binding.horizontalView.scrollX > binding.horizontalView.width) {
                        binding.horizontalView.scrollTo(0, 0)
                    }
                }
            }
        })
    }
    /**
     * Inflated against layerGroup only for its layout params and attached later by addView;
     * twcLayerName must not be null or the !! throws.
     */
    private fun addChipItem(
        id: Int,
        twcLayer: WSIMapRasterLayer?,
        twcLayerName: String?,
    ) {
        val radioButton = LayoutInflater.from(context).inflate(
            R.layout.layout_layer_item_radio_button,
            binding.layerGroup,
            false
        ) as RadioButton
        radioButton.tag = twcLayer
        radioButton.id = id
        radioButton.text = getLocalizedLayerName(context, twcLayerName!!)
        radioButton.isChecked = isLayerSelected(id, twcLayer)
        // Recording the checked id means a later tap on this same chip is not sent to the listener
        // again.
        if (radioButton.isChecked) previousLayer = id
        binding.layerGroup.addView(radioButton)
        radioButton.setOnClickListener(this)
    }


    /**
     * Base rule: a chip is checked when nothing is saved and it is at position 0, or when the
     * saved name matches its layer name, ignoring case. When the map has a smart radar manager,
     * positions 0 and 1 follow its state instead. Position 0 is checked only when smart radar is
     * enabled and the layer is SmartRadarManager.DEFAULT_RASTER_NAME. Position 1 is checked only
     * when smart radar is disabled, the default raster is "none" and the saved name matches.
     * Positions 2 and up keep the base rule.
     */
    private fun isLayerSelected(position: Int, twcLayer: WSIMapRasterLayer?): Boolean {
        val previousSelectedLayer = sharedPreferences.getString("SELECTED_LAYER", "")
        var isChecked =
            (previousSelectedLayer.isNullOrEmpty() && position == 0) || previousSelectedLayer.equals(
                twcLayer?.name,
                ignoreCase = true
            )
        val smartRadarManager = mapView.smartRadarManager
        if (smartRadarManager != null) {
            when (position) {
                0 -> {
                    isChecked = smartRadarManager.enabled &&
                            SmartRadarManager.DEFAULT_RASTER_NAME.equals(
                                twcLayer?.name,
                                ignoreCase = true
                            )
                }
                1 -> {
                    isChecked = !smartRadarManager.enabled &&
                            smartRadarManager.defaultRaster.equals(
                                "none",
                                ignoreCase = true
                            ) &&
                            previousSelectedLayer.equals(twcLayer?.name, ignoreCase = true)
                }
            }
        }
        return isChecked
    }

    companion object {
        /**
         * Looks up a string resource named "wsi_Layer" plus the layer name, so a layer "Radar"
         * would use wsi_LayerRadar; getIdentifier returns 0 when there is none, and then the raw
         * name is shown.
         */
        private fun getLocalizedLayerName(context: Context, defaultLayerName: String): String {
            val localizedLayerNameId =
                context.resources.getIdentifier("wsi_Layer$defaultLayerName", "string", context.packageName)
            return if (localizedLayerNameId != 0) context.getString(localizedLayerNameId) else defaultLayerName
        }
    }


    /**
     * Implemented by the owner to learn that the layer icon was tapped.
     */
    public interface LayerIconSelectionCallBack {
        fun isLayerIconSelected(layerIconSelected: Boolean)
    }
}
