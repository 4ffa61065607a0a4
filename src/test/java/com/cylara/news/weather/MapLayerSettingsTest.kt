/*
 * Checks the rows that MapSettingsAdapter builds from a WSIMapView and how its layer rows show and
 * change the chosen layer. setUp loads the manifest JSON from the stub server's data file and sets
 * its smart radars to just one. It also clears the saved layer and builds a map with three smart
 * radar layers, the first sharing the manifest radar's id. Rows are read by creating and binding a
 * fresh view holder for a position, without laying the list out. Each read therefore sees the
 * state at that moment, including preference and manifest changes made after setSourceItems.
 */
package com.cylara.news.weather

import android.app.Activity
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.model.manifest.SmartRadar
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter.Companion.HEADER
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter.Companion.LAYER
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter.Companion.LAYER_TRANSPARENCY
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter.Companion.MAP_VIEW
import com.cylara.news.weather.interactiveradar.settings.MapSettingsAdapter.Companion.OVERLAY
import com.google.gson.Gson
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.radar.SweepArmSpeed
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rows of the radar's layer settings (MapSettingsAdapter) for the layers a map offers.
 */
@RunWith(RobolectricTestRunner::class)
class MapLayerSettingsTest {
    private lateinit var activity: Activity
    private lateinit var mapView: WSIMapView
    private lateinit var list: RecyclerView
    /**
     * JUnit makes a new test instance for each test, so each test starts with a new adapter.
     */
    private val adapter = MapSettingsAdapter()

    @Before
    fun setUp() {
        // The file is read relative to the working directory, not through the content server.
        val manifest = Gson().fromJson(File("stubs/server/data/manifest.json").readText(), Manifest::class.java)
        // This sets the manifest's smart radars to just cyla-sr, whatever the file lists.
        manifest.weather.smartRadars = arrayListOf(SmartRadar().apply { id = "cyla-sr"; name = "Cylara Radar" })
        ManifestUtils.getInstance().storeManifest(manifest)
        // theSavedOrActiveLayerIsCheckedWhileLiveRadarIsOff writes this key, so it is cleared
        // before each test.
        SharedPreferences.getInstance().clear("SELECTED_LAYER")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A null AttributeSet builds the map view from code.
        mapView = WSIMapView(activity, null)
        // The smart radar of the manifest, the default layer and one more layer.
        for ((id, name) in listOf("cyla-sr" to "Cylara Radar", "radar" to "Radar", "sat" to "Satellite")) {
            // Apart from the id and name, all three layers get the same arguments.
            mapView.addSmartRadarLayer(id, name, SweepArmSpeed(28000L), 0.3f, 0)
        }
        // onCreate runs only after the layers are added, and idling the main looper runs whatever
        // that queued before the adapter reads the map.
        mapView.onCreate(null)
        shadowOf(Looper.getMainLooper()).idle()
        // The list serves only as the parent for new view holders; it is never attached or laid
        // out.
        list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = adapter
    }

    /**
     * first throws if the map has no raster layer with that name.
     */
    private fun layer(name: String): WSIMapRasterLayer = mapView.wsiMap.availableRasterLayers.first { it.name == name }

    /**
     * Each call creates a new holder of the position's view type and binds it, bypassing
     * recycling, so repeated reads re-run the bind logic.
     */
    private fun bind(position: Int): NbcRecyclerView.ViewHolder {
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder
    }

    private fun label(position: Int) = bind(position).itemView.findViewById<TextView>(R.id.name).text.toString()

    private fun checked(position: Int) = bind(position).itemView.findViewById<CheckBox>(R.id.layerCheckBox).isChecked

    @Test
    fun manifestSmartRadarsAreLeftOutAndTheDefaultLayerHasALiveRow() {
        // Positions 3 to 5 are the three layer rows, one for each layer added in setUp.
        adapter.setSourceItems(mapView)
        assertEquals(listOf(HEADER, MAP_VIEW, HEADER, LAYER, LAYER, LAYER, HEADER, LAYER_TRANSPARENCY, HEADER),
            adapter.getList().map { it.moduleType })
        // No OVERLAY row is built for this map.
        assertFalse(adapter.getList().any { it.moduleType == OVERLAY })
        // The first layer row shows the live radar string rather than a layer name.
        assertEquals(activity.getString(R.string.live_radar), label(3))
        assertEquals("Radar", label(4))
        assertEquals("Satellite", label(5))
    }

    @Test
    fun theLiveRowTakesTheManifestNameUnlessItIsABoolean() {
        // The text "true" reads as a boolean, so the row keeps the live radar string.
        ManifestUtils.getInstance().manifest.weather.smartRadarNameOverride = "true"
        adapter.setSourceItems(mapView)
        assertEquals(activity.getString(R.string.live_radar), label(3))
        // The override is changed after setSourceItems without rebuilding the rows, and the next
        // bind already shows it, so the name is read at bind time.
        ManifestUtils.getInstance().manifest.weather.smartRadarNameOverride = "Cylara Live"
        assertEquals("Cylara Live", label(3))
    }

    @Test
    fun aMapThatIsNotReadyGivesNoRows() {
        // Destroying the map before setSourceItems leaves the adapter with no rows at all, not
        // even headers.
        mapView.onDestroy()
        adapter.setSourceItems(mapView)
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun theSavedOrActiveLayerIsCheckedWhileLiveRadarIsOff() {
        adapter.setSourceItems(mapView)
        // No smart radar manager checks nothing; the stand-in makes one with the first smart radar.
        mapView.smartRadarManager!!.isEnabled = false
        // The layer is saved after the rows were built, and the next bind checks it, so the
        // preference is read at bind time.
        SharedPreferences.getInstance().put("SELECTED_LAYER", "Radar")
        assertFalse(checked(3))
        assertTrue(checked(4))
        assertFalse(checked(5))
        // Once Satellite is the active layer its row is checked as well.
        mapView.wsiMap.setActiveRasterLayer(layer("Satellite"), mapView)
        assertTrue(checked(5))
        // With the smart radar manager enabled again, neither named layer row is checked, whatever
        // is saved or active.
        mapView.smartRadarManager!!.isEnabled = true
        assertFalse(checked(4))
        assertFalse(checked(5))
    }

    @Test
    fun tappingAnUncheckedLayerReportsItAndWhetherItIsTheLiveRow() {
        val chosen = mutableListOf<Pair<String, Boolean>>()
        adapter.setListener(object : MapSettingsAdapter.OnSettingsUpdateListener {
            override fun onSettingsUpdate(rasterLayer: WSIMapRasterLayer, isLiveRadar: Boolean) {
                chosen.add(rasterLayer.name to isLiveRadar)
            }
        })
        adapter.setSourceItems(mapView)
        mapView.smartRadarManager!!.isEnabled = false
        mapView.wsiMap.setActiveRasterLayer(layer("Satellite"), mapView)
        // Row 3 is unchecked, so the tap reports its layer; row 5 is the active layer and already
        // checked, so its tap reports nothing.
        bind(3).itemView.performClick()
        bind(5).itemView.performClick()
        // Only one report arrives: the layer named Radar, flagged as the live row.
        assertEquals(listOf("Radar" to true), chosen)
    }
}
