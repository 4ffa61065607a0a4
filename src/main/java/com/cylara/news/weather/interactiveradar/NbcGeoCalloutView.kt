/*
 * Shows the map SDK's geo callout inside a holder layout and returns no view to the map. Opening a
 * callout stores the map and callout list, starts a new detail fetch in place of any earlier one,
 * and adds a callout view. When details arrive, the view is rebuilt and swapped in through a post
 * on the holder. Dismissing cancels the fetch, clears the stored state and empties the holder.
 */
package com.cylara.news.weather.interactiveradar

import android.view.View
import android.widget.FrameLayout
import com.wsi.mapcalloutsbasic.WSIMapGeoCalloutView
import com.wsi.mapsdk.map.WSIMapCalloutDetailProvider
import com.wsi.mapsdk.map.WSIMapCalloutInfoList
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.map.WSIMapViewDelegate
import java.util.TimeZone

class NbcGeoCalloutView(private val geoCalloutHolder: FrameLayout) : WSIMapViewDelegate, WSIMapCalloutDetailProvider.ChangeListener {

    private var detailProvider: WSIMapCalloutDetailProvider? = null
    private var wsiMapView: WSIMapView? = null
    private var calloutInfoList: WSIMapCalloutInfoList? = null

    private val timeZone: TimeZone by lazy {
        TimeZone.getTimeZone("America/Chicago")
    }

    override fun onOpenGeoCalloutView(wsiMapView: WSIMapView, calloutInfoList: WSIMapCalloutInfoList, any: Any?): View? {
        this.calloutInfoList = calloutInfoList
        this.wsiMapView = wsiMapView
        detailProvider?.cancel()
        detailProvider = WSIMapCalloutDetailProvider()
        detailProvider!!.fetchDetailsFor(calloutInfoList, this)
        val calloutView = WSIMapGeoCalloutView(wsiMapView, calloutInfoList, timeZone)
        // A callout view with no children is never added, so an empty view does not take up the
        // holder.
        if (calloutView.childCount != 0) {
            geoCalloutHolder.addView(calloutView)
        }

        return null
    }


    override fun onDismissGeoCalloutView(view: View?, any: Any?) {
        detailProvider?.cancel()
        detailProvider = null
        wsiMapView = null
        calloutInfoList = null
        geoCalloutHolder.removeAllViews()
    }

    override fun detailsUpdated() {
        // A dismissal that happens before details arrive has already cleared wsiMapView, so the
        // late update is dropped.
        val mapView = wsiMapView ?: return
        val calloutView = WSIMapGeoCalloutView(mapView, calloutInfoList, timeZone)
        if (calloutView.childCount != 0) {
            // The swap is posted to the holder's thread, and the old view is removed first so that
            // only one callout shows at a time.
            geoCalloutHolder.post(object : Runnable {
                override fun run() {
                    geoCalloutHolder.removeAllViews()
                    geoCalloutHolder.addView(calloutView)
                }
            })
        }
    }
}
