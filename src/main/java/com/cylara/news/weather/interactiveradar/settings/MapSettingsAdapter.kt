/*
 * Builds the map settings screen as one flat list of rows from a ready map view: a map type
 * picker, raster layer choices, a transparency slider and overlay switches, each group under a
 * header. setSourceItems must run first: it fills the layer and overlay lists and the DataIndex
 * rows, and sets mapView, which every holder reads. Each DataIndex pairs a row kind with an index
 * into the headers, rasterLayers or overlays list, and onBindHolder uses it to hand the item to
 * the matching holder. Clicks change the map directly or go through OnSettingsUpdateListener, then
 * call notifyDataSetChanged so every row recomputes its state from the map.
 */
package com.cylara.news.weather.interactiveradar.settings

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.view.NbcRecyclerView
import com.wsi.mapsdk.map.WSIMapGeoOverlay
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapType
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.radar.SmartRadarManager

import java.util.Locale

class MapSettingsAdapter : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    /**
     * Set only by setSourceItems; holders read it only for rows that setSourceItems created, so it
     * is set before any bind.
     */
    private lateinit var mapView: WSIMapView
    private var onSettingsUpdateListener: OnSettingsUpdateListener? = null
    /**
     * String resource ids for the four group headers; a HEADER row's itemIndex is a position in
     * this list.
     */
    private val headers = ArrayList<Int>()
    /**
     * One entry per visible row, in display order; getItemCount and getItemViewType read it
     * directly.
     */
    private val dataIndexes = ArrayList<DataIndex>()
    /**
     * Null until setSourceItems; the default layer appears here twice, so positions line up with
     * LAYER rows rather than with the map's layer list.
     */
    private var rasterLayers: ArrayList<WSIMapRasterLayer>? = null
    private var overlays: ArrayList<WSIMapGeoOverlay>? = null
    private val sharedPreferences = SharedPreferences.getInstance()
    /**
     * Returns the adapter's own list, not a copy, so callers see later changes.
     */
    fun getList(): List<DataIndex> {
        return dataIndexes
    }

    /**
     * Each value is both a row kind in DataIndex and the view type passed to onCreateHolder.
     */
    companion object {
        const val HEADER: Int = 100
        const val MAP_VIEW: Int = 101
        const val LAYER: Int = 102
        const val LAYER_TRANSPARENCY: Int = 103
        const val OVERLAY: Int = 104
    }

    /**
     * Order matters: setSourceItems refers to these headers by index 0 to 3.
     */
    init {
        headers.add(R.string.map_view)
        headers.add(R.string.layers)
        headers.add(R.string.layer_transparency)
        headers.add(R.string.overlays)
    }

    /**
     * Inflates a layout for each row kind, except the transparency row, whose SeekBar is built in
     * code.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val holder: NbcRecyclerView.ViewHolder
        val inflater = LayoutInflater.from(context)
        when (viewType) {
            HEADER -> {
                val view = inflater.inflate(R.layout.map_layer_sticky_header, parent, false)
                holder = HeaderViewHolder(view)
            }
            MAP_VIEW -> {
                val view = inflater.inflate(R.layout.map_settings_map_view_item, parent, false)
                holder = MapViewHolder(view)
            }
            LAYER_TRANSPARENCY -> {
                val view: View = SeekBar(context)
                view.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                view.setPaddingRelative(
                    context.resources.getDimensionPixelOffset(R.dimen.layer_transparency_layout_left_margin),
                    context.resources.getDimensionPixelSize(R.dimen.header_text_padding_top),
                    context.resources.getDimensionPixelSize(R.dimen.header_text_padding_right),
                    context.resources.getDimensionPixelSize(R.dimen.header_text_padding_bottom)
                )
                // Returns early because this branch builds its view in code and skips the shared
                // holder variable.
                return LayerTransparencyViewHolder(view)
            }
            LAYER -> {
                val view = inflater.inflate(R.layout.checkable_list_item, parent, false)
                holder = LayerViewHolder(view)
            }
            else /*OVERLAY*/
            -> {
                val view = inflater.inflate(R.layout.overlay_list_item, parent, false)
                holder = OverlayViewHolder(view)
            }
        }
        return holder
    }

    /**
     * Looks up the row's item by kind; MAP_VIEW and LAYER_TRANSPARENCY rows get a null item
     * because their holders read the map directly.
     */
    override fun onBindHolder(holder: NbcRecyclerView.ViewHolder, position: Int) {
        val dataIndex = dataIndexes.get(position)
        var item: Any? = null
        if (dataIndex.moduleType == HEADER) {
            item = headers.get(dataIndex.itemIndex)
        } else if (dataIndex.moduleType == LAYER) {
            item = rasterLayers!!.get(dataIndex.itemIndex)
        } else if (dataIndex.moduleType == OVERLAY) {
            item = overlays!!.get(dataIndex.itemIndex)
        }
        (holder as BaseViewHolder).updateContent(dataIndex.itemIndex, item)
    }

    /**
     * Does nothing until the map reports ready. Rows go in this order: header 0, map type row,
     * header 1, the layers, header 2, transparency row, header 3, the overlays.
     */
    fun setSourceItems(mapView: WSIMapView) {
        if (!mapView.isReady) {
            return
        }
        this.mapView = mapView
        this.rasterLayers = ArrayList<WSIMapRasterLayer>()
        this.overlays = ArrayList<WSIMapGeoOverlay>()
        this.dataIndexes.add(DataIndex(0, HEADER))
        // The -1 marks a single row with no item in any list.
        this.dataIndexes.add(DataIndex(-1, MAP_VIEW))
        this.dataIndexes.add(DataIndex(1, HEADER))

        // Layers named as smart radars in the manifest are left out of the layer rows.
        val result = ManifestUtils.getInstance().manifest.weather.smartRadars.map { element ->
            element.name
        }

        var layerIndex = 0
        for (rasterLayer in mapView.wsiMap.availableRasterLayers) {
            if (!result.contains(rasterLayer.name)) {
                // The default layer gets two rows: the live radar entry and the plain layer
                if (rasterLayer.name.equals(getString(R.string.default_layer), true)) {
                    this.rasterLayers!!.add(rasterLayer)
                    this.dataIndexes.add(DataIndex(layerIndex, LAYER))
                    layerIndex++
                }
                this.rasterLayers!!.add(rasterLayer)
                this.dataIndexes.add(DataIndex(layerIndex, LAYER))
                layerIndex++
            }
        }

        this.dataIndexes.add(DataIndex(2, HEADER))
        this.dataIndexes.add(DataIndex(-1, LAYER_TRANSPARENCY))
        this.dataIndexes.add(DataIndex(3, HEADER))
        // Every overlay the map has gets a row, in the map's order.
        mapView.wsiMap.allGeoOverlays.forEach {
            this.overlays!!.add(it)
        }
        var overlayIndex = 0
        for (overlay in this.overlays!!) {
            this.dataIndexes.add(DataIndex(overlayIndex, OVERLAY))
            overlayIndex++
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataIndexes.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataIndexes.get(position).moduleType
    }

    fun setListener(listener: OnSettingsUpdateListener) {
        this.onSettingsUpdateListener = listener
    }

    /**
     * Looks for a string resource named type plus tagName, such as "wsi_Layer" followed by the
     * layer name, and returns tagName unchanged when no resource has that name.
     */
    private fun getLocalized(context: Context, type: String, tagName: String): String {
        var localizedMessage: String = tagName
        val identifier: Int = context.resources
            .getIdentifier(type + tagName, "string", context.packageName)
        if (identifier != 0) {
            localizedMessage = context.getString(identifier)
        }
        return localizedMessage
    }

    /**
     * Shared base for all rows; the whole row view clicks through to onClick, which subclasses
     * override.
     */
    open inner class BaseViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        private val divider: View?

        init {
            this.divider = itemView.findViewById(R.id.divider)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
        }

        override fun updateContent(position: Int) {
        }

        /**
         * The first row of each group (itemIndex 0) hides its divider; the others show it.
         */
        open fun updateContent(itemIndex: Int, item: Any?) {
            if (divider != null) {
                divider.visibility = if (itemIndex == 0) View.GONE else View.VISIBLE
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val view: TextView = itemView.findViewById(R.id.header)

        /**
         * The item is a string resource id from headers, shown in upper case for the default
         * locale.
         */
        override fun updateContent(itemIndex: Int, item: Any?) {
            val headerItem = itemView.context.getString(item as Int)
            view.text = headerItem.toUpperCase(Locale.getDefault())
        }
    }

    inner class MapViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val standardMap: ImageView
        private val darkMap: ImageView
        private val satelliteDarkMap: ImageView
        private val unselectedDrawable: Drawable = itemView.resources
            .getDrawable(R.drawable.map_view_item_unselected, null)
        private val selectedDrawable: Drawable = itemView.resources
            .getDrawable(R.drawable.map_view_item_selected, null)

        init {
            this.standardMap = itemView.findViewById(R.id.map_type_standard)
            this.darkMap = itemView.findViewById(R.id.map_type_dark)
            this.satelliteDarkMap = itemView.findViewById(R.id.map_type_satellite_dark)
            standardMap.setOnClickListener(this)
            darkMap.setOnClickListener(this)
            satelliteDarkMap.setOnClickListener(this)
        }

        /**
         * A null map type is treated as NONE and falls to the else branch, so the dark tile is
         * marked. Only the current type's tile is set here; the others keep the background they
         * already have.
         */
        override fun updateContent(itemIndex: Int, item: Any?) {
            var mapType: WSIMapType = WSIMapType.NONE
            if (mapView.wsiMap.mapType != null) {
                mapType = mapView.wsiMap.mapType
            }
            when (mapType) {
                WSIMapType.LIGHT -> standardMap.background = selectedDrawable
                WSIMapType.SATELLITE_DARK -> satelliteDarkMap.background = selectedDrawable
                else -> darkMap.background = selectedDrawable
            }
        }

        /**
         * Each tile saves the type's title under "MAP_TYPE", applies the type to the map, marks
         * only its own tile as selected and logs an analytics action.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.map_type_standard -> {
                    sharedPreferences.put("MAP_TYPE", WSIMapType.LIGHT.title)
                    mapView.wsiMap.mapType = WSIMapType.LIGHT
                    this.standardMap.background = selectedDrawable
                    this.darkMap.background = unselectedDrawable
                    this.satelliteDarkMap.background = unselectedDrawable
                    AnalyticsManager.getInstance()
                        .trackAction("interactive radar settings standard view", "interactive radar")
                }
                R.id.map_type_satellite_dark -> {
                    sharedPreferences.put("MAP_TYPE", WSIMapType.SATELLITE_DARK.title)
                    mapView.wsiMap.mapType = WSIMapType.SATELLITE_DARK
                    this.satelliteDarkMap.background = selectedDrawable
                    this.darkMap.background = unselectedDrawable
                    this.standardMap.background = unselectedDrawable
                    AnalyticsManager.getInstance()
                        .trackAction("interactive radar settings satellite view", "interactive radar")
                }
                R.id.map_type_dark -> {
                    sharedPreferences.put("MAP_TYPE", WSIMapType.DARK.title)
                    mapView.wsiMap.mapType = WSIMapType.DARK
                    this.darkMap.background = selectedDrawable
                    this.satelliteDarkMap.background = unselectedDrawable
                    this.standardMap.background = unselectedDrawable
                    AnalyticsManager.getInstance()
                        .trackAction("interactive radar settings dark view", "interactive radar")
                }
            }
        }
    }

    inner class LayerViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Index within the layer rows; 0 is the live radar row and 1 is the plain default layer.
         */
        private var radarPosition: Int = 0
        private val mName: TextView
        private var mRasterLayer: WSIMapRasterLayer? = null
        private val layerCheckBox: CheckBox

        init {
            this.mName = itemView.findViewById<TextView>(R.id.name)
            this.layerCheckBox = itemView.findViewById(R.id.layerCheckBox)
        }

        override fun updateContent(itemIndex: Int, item: Any?) {
            super.updateContent(itemIndex, item)
            val sr = mapView.smartRadarManager
            val active = mapView.wsiMap.activeRasterLayer
            radarPosition = itemIndex
            this.mRasterLayer = item as WSIMapRasterLayer?
            val layerName: String = this.mRasterLayer!!.name
            val smartRadarName: String
            // Row 0 shows the manifest override name, or the live radar string when the override
            // is null, empty, "true" or "false" in any case.
            if (radarPosition == 0) {
                smartRadarName = if(ManifestUtils.getInstance()
                        .manifest.weather.smartRadarNameOverride != null) {
                    ManifestUtils.getInstance().manifest.weather.smartRadarNameOverride
                } else ""
                if (smartRadarName.equals("false", true) || smartRadarName.equals(
                        "true",
                        true
                    ) || smartRadarName.isEmpty()
                ) {
                    // The chosen label still passes through getLocalized, so a matching
                    // "wsi_Layer" resource replaces it.
                    displayStandardLayer(getString(R.string.live_radar), mName, this.layerCheckBox)
                } else {
                    displayStandardLayer(smartRadarName, mName, this.layerCheckBox)
                }
            } else {
                displayStandardLayer(layerName, mName, this.layerCheckBox)
            }
            val isChecked: Boolean
            // Without a smart radar manager no row is checked. Row 0 is checked when smart radar
            // is on and its layer has the default raster name. Row 1 is checked when smart radar
            // is off, its default raster is "none" and the saved "SELECTED_LAYER" matches. Any
            // other row is checked when smart radar is off and it is the active layer.
            if (sr == null) {
                isChecked = false
            } else if (radarPosition != 0) {
                if (radarPosition == 1) {
                    val sharedPreference = sharedPreferences.getString("SELECTED_LAYER")
                    isChecked = !sr.enabled && sr.defaultRaster.equals(
                        "none",
                        true
                    )
                            && sharedPreference.equals(this.mRasterLayer!!.name, true)
                } else {
                    isChecked = !sr.enabled && active != null && active.name
                        .equals(mRasterLayer!!.getName(), true)
                }
            } else {
                isChecked = sr.enabled && SmartRadarManager.DEFAULT_RASTER_NAME
                    .equals(this.mRasterLayer!!.getName(), true)
            }
            this.layerCheckBox.isChecked = isChecked
        }

        override fun onClick(v: View) {
            // Reacts only to clicks whose view id is layerView; the checkbox itself has no
            // listener here.
            if (v.id == R.id.layerView) {
                updateLayers(!this.layerCheckBox.isChecked)
            }
        }

        private fun updateLayers(isChecked: Boolean) {
            // A row that is already checked passes false here, so clicking it again does nothing.
            if (!isChecked) {
                return
            }
            // The live radar row is logged as "smartradar" rather than by its layer name.
            val trackedLayerName =
                if (this.radarPosition == 0) "smartradar" else mRasterLayer!!.name
            AnalyticsManager.getInstance().trackRadarToggleAction(trackedLayerName)
            // The box is cleared rather than set; notifyDataSetChanged asks for a rebind, and the
            // rebind recomputes every box from the map and smart radar state.
            layerCheckBox.isChecked = false
            notifyDataSetChanged()

            if (onSettingsUpdateListener != null) {
                // The listener is told which layer was picked and whether it came from the live
                // radar row (row 0).
                onSettingsUpdateListener!!.onSettingsUpdate(
                    mRasterLayer!!,
                    this.radarPosition == 0
                )
            }

        }

        private fun displayStandardLayer(
            layerName: String,
            textView: TextView,
            checkBox: CheckBox
        ) {
            // Always enabled, so a holder reused from another row never stays disabled.
            checkBox.isEnabled = true
            val localized = getLocalized(context, "wsi_Layer", layerName)
            textView.text = localized
        }
    }

    inner class LayerTransparencyViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val seekBar: SeekBar

        init {
            // onCreateHolder passes a bare SeekBar as the row view, so this cast holds for this
            // row kind.
            this.seekBar = itemView as SeekBar
            val color = ContextCompat.getColor(
                itemView.getContext(),
                R.color.map_settings_layer_transparency_thumb_color
            )
            val thumb = ShapeDrawable(OvalShape())
            thumb.getPaint().setColor(color)
            thumb.setIntrinsicHeight(DeviceInfo.getValuesInPixel(12))
            thumb.setIntrinsicWidth(DeviceInfo.getValuesInPixel(12))
            this.seekBar.thumb = thumb
            // Progress runs from 0 to 100 and is passed straight to the map as the transparency
            // value.
            this.seekBar.max = 100
            // MULTIPLY tints the progress track with the thumb color.
            this.seekBar.progressDrawable.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY))

            this.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Starts at -1 until the first progress change; a touch with no progress change
                // writes nothing on release.
                private var transparency = -1

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    this.transparency = progress
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    val mapView = mapView
                    val activeRasterLayer = mapView.wsiMap.activeRasterLayer
                    // Binding sets the progress, which also fires onProgressChanged, so
                    // transparency usually holds the map's current value; the comparison then
                    // skips a write when a drag ends where it began.
                    if (transparency >= 0 && mapView.wsiMap.getActiveRasterLayerTransparency(activeRasterLayer) != transparency) {
                        mapView.wsiMap.setActiveRasterLayerTransparency(
                            activeRasterLayer,
                            transparency
                        )
                    }
                }
            })
        }

        override fun updateContent(itemIndex: Int, item: Any?) {
            val activeRasterLayer = mapView.wsiMap.activeRasterLayer
            // With no active layer the slider is disabled and keeps its last position, since there
            // is nothing to read a transparency from.
            this.seekBar.isEnabled = activeRasterLayer != null
            if (activeRasterLayer != null) {
                this.seekBar.progress =
                    mapView.wsiMap.getActiveRasterLayerTransparency(activeRasterLayer)
            }
        }
    }

    inner class OverlayViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val name: TextView
        private val switch: SwitchCompat
        private var wsiMapGeoOverlay: WSIMapGeoOverlay? = null

        init {
            name = itemView.findViewById(R.id.overlay_name)
            switch = itemView.findViewById(R.id.overlay_switch)
            // The whole row is also clickable through BaseViewHolder, so tapping the name toggles
            // the overlay too.
            switch.setOnClickListener(this)
        }

        override fun updateContent(itemIndex: Int, item: Any?) {
            super.updateContent(itemIndex, item)
            wsiMapGeoOverlay = (item as WSIMapGeoOverlay?)
            val text = getLocalized(name.context, "wsi_Overlay", wsiMapGeoOverlay!!.name)
            name.text = text
            // The switch shows the map's actual state for this overlay.
            switch.isChecked = wsiMapGeoOverlay!!.isTurnedOn(mapView)
        }

        /**
         * Toggles by reading the map's state instead of the switch, then rebinds so the switch
         * matches the result. Nothing happens before the first bind, while the overlay is null.
         */
        override fun onClick(v: View) {
            wsiMapGeoOverlay?.let {
                if (it.isTurnedOn(mapView)) {
                    it.turnOffOverlay(mapView)
                } else {
                    it.turnOnOverlay(mapView)
                }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * itemIndex points into headers, rasterLayers or overlays according to moduleType, and is -1
     * for rows that have no item.
     */
    inner class DataIndex(var itemIndex: Int, var moduleType: Int)

    interface OnSettingsUpdateListener {
        /**
         * isLiveRadar is true only for the first layer row, which LayerViewHolder shows as live
         * radar.
         */
        fun onSettingsUpdate(rasterLayer: WSIMapRasterLayer, isLiveRadar: Boolean)
    }
}
