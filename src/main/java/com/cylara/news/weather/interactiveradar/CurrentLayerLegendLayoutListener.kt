package com.cylara.news.weather.interactiveradar

import android.view.View
import android.view.ViewTreeObserver

/**
 * Hides the layer legend above its own top edge once it first has a height. Until then the legend
 * cannot be moved out of sight, since hiding it (InteractiveRadarFragment.setLegendVisible) moves
 * it up by its height; it stays hidden until a layer with a legend is shown on the open map.
 */
fun currentLayerLegendLayoutListener(legend: View): ViewTreeObserver.OnGlobalLayoutListener {
    return object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Stays registered until a layout pass gives the legend a height.
            if (legend.height == 0) {
                return
            }
            // Removed at the first nonzero height, so later layouts never move a shown legend back
            // up.
            legend.viewTreeObserver.removeOnGlobalLayoutListener(this)
            legend.translationY = -legend.height.toFloat()
        }
    }
}
