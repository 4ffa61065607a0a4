/*
 * Shows the radar map's layer settings as a scrolling list, built from the host activity's map
 * view, with a floating section header that tracks scrolling. Open or closed state lives in an
 * activity-scoped MapEventViewModel. The close button, back press and phone rotation to landscape
 * all set that state to false. Each change to it re-positions the layout guideline. onCreateView
 * creates the adapter, view model and binding that onViewCreated and the scroll listener then rely
 * on.
 */
package com.cylara.news.weather.interactiveradar.settings

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.databinding.MapLayerSettingsBinding
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.weather.MapEventViewModel
import com.wsi.mapsdk.map.WSIMapView

class MapLayerSettingsFragment : NbcFragment(), View.OnClickListener {

    private lateinit var layerSettingsAdapter: MapSettingsAdapter
    private lateinit var mapLayers: ConstraintLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var closeButton: ImageButton
    private lateinit var mapEventViewModel: MapEventViewModel
    /**
     * Kept here so a listener passed before onCreateView still reaches the adapter once it is
     * created.
     */
    private var listener: MapSettingsAdapter.OnSettingsUpdateListener? = null
    lateinit var binding: MapLayerSettingsBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layerSettingsAdapter = MapSettingsAdapter()
        listener?.let { layerSettingsAdapter.setListener(it) }

        // Scoped to the activity, so the open flag is shared with anything else obtaining it from
        // the same activity; activity!! throws if the fragment is detached.
        mapEventViewModel =
            ViewModelProvider(activity!!).get(MapEventViewModel::class.java)
        // LiveData delivers only once the fragment is at least started, so the observer's use of
        // binding comes after the inflate below.
        mapEventViewModel.isLayerOpen.observe(this, layerObserver)
        binding = DataBindingUtil.inflate(
            inflater, R.layout.map_layer_settings, container, false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapLayers = view.findViewById(R.id.map_layers)
        recyclerView = view.findViewById(R.id.map_layer_settings_recycler_view)
        closeButton = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener(this)
        setMapView()
        // Only tablets get the guideline adjusted at creation; phones keep the layout's own value.
        if (DeviceInfo.isDeviceATablet(activity)) {
            updateGuideline(DeviceInfo.isDeviceInLandscapeOrientation(activity))
        }
    }

    private fun setMapView() {
        // The map view belongs to the host activity, not this fragment's layout; the adapter
        // builds its items from it.
        val mapView = activity!!.findViewById<WSIMapView>(R.id.radar_map_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = layerSettingsAdapter
        recyclerView.addOnScrollListener(scrollListener)
        layerSettingsAdapter.setSourceItems(mapView)
    }

    fun setListener(listener: MapSettingsAdapter.OnSettingsUpdateListener) {
        this.listener = listener
        // Guards the case where setListener runs before onCreateView has created the adapter.
        if (::layerSettingsAdapter.isInitialized) {
            layerSettingsAdapter.setListener(listener)
        }
    }

    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                val floatingHeaderView = binding.headerContainer.header
                // Position + 1 is the item just below the top visible one, the candidate next
                // section header.
                floatingHeaderView.translationY =
                    getTranslateValue(firstVisibleItem + 1)
                val header = getHeader(firstVisibleItem + 1, dy)
                // An empty result comes from a non-section item when dy is 0; the previous header
                // text is then kept.
                if (header.isNotEmpty()) {
                    floatingHeaderView.text = header
                }
            }

            // Pushes the floating header up while the next section header overlaps it.
            fun getTranslateValue(position: Int): Float {
                val layoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                val adapter = recyclerView.adapter
                val nextItemType: Int? = adapter?.getItemViewType(position)
                // If that item is not laid out, the floating header stays in place.
                val view = layoutManager.findViewByPosition(position) ?: return 0.0f
                if (view.top < view.height) {
                    if (nextItemType != null && nextItemType == MapSettingsAdapter.HEADER && binding.headerContainer.header.bottom > view.top) {
                        // Example: the next header is 40 tall with its top at 30 and the floating
                        // header's bottom at 40. The offset is then 30 - 40 = -10, shifting the
                        // floating header up 10 px.
                        return (view.top - view.height).toFloat()
                    }
                }
                return 0.0f
            }

            fun getHeader(position: Int, dy: Int): String {
                // Each non-section item recurses to position - 1 until it reaches a section item,
                // so the first list entry needs to be one of MAP_VIEW to OVERLAY.
                return when ((layerSettingsAdapter.getList()[position] as MapSettingsAdapter.DataIndex).moduleType) {
                    MapSettingsAdapter.MAP_VIEW -> getString(R.string.map_view)
                    MapSettingsAdapter.LAYER -> getString(R.string.layers)
                    MapSettingsAdapter.LAYER_TRANSPARENCY -> getString(R.string.layer_transparency)
                    MapSettingsAdapter.OVERLAY -> getString(R.string.overlays)
                    // Not a section item: while scrolling, use the header of the previous item
                    else -> if (dy > 0) {
                        getHeader(position - 1, dy)
                    } else if (dy < 0) {
                        getHeader(position - 1, dy)
                    } else {
                        ""
                    }
                }
            }
        }

    companion object {
        fun getInstance(): MapLayerSettingsFragment {
            return MapLayerSettingsFragment()
        }
    }

    override fun onClick(v: View?) {
        mapEventViewModel.setIsLayerOpen(false)
    }

    /**
     * Consumes the back press only while the panel is open; otherwise the parent class decides.
     */
    override fun onBackPressed(): Boolean {
        if (isLayerOpen()) {
            mapEventViewModel.setIsLayerOpen(false)
            return true
        }
        return super.onBackPressed()
    }

    private fun isLayerOpen(): Boolean {
        // A null value counts as closed.
        return mapEventViewModel.isLayerOpen.value == true
    }

    private val layerObserver = object : Observer<Boolean?> {
        // The new value is ignored; only the current orientation decides the split.
        override fun onChanged(isLayerOpen: Boolean?) {
            // Recompute the split position whenever the layer panel is opened or closed.
            updateGuideline(DeviceInfo.isDeviceInLandscapeOrientation(context))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val deviceATablet = DeviceInfo.isDeviceATablet(context)
        // Tablets re-split the screen for the new orientation, while phones close the panel when
        // turned to landscape.
        if (deviceATablet) {
            updateGuideline(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mapEventViewModel.setIsLayerOpen(false)
            }
        }
    }

    private fun updateGuideline(isLandscape: Boolean) {
        val params = binding.guideline.layoutParams as ConstraintLayout.LayoutParams
        if (isLandscape) {
            // A percent of 0 puts the guideline at the parent's starting edge, and 0.5 puts it
            // halfway.
            params.guidePercent = 0f
        } else {
            params.guidePercent = 0.5f
        }
        // Assigning the params back makes the view apply the changed guidePercent.
        binding.guideline.layoutParams = params
    }
}
