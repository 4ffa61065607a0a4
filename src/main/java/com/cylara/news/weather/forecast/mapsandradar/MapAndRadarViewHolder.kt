/*
 * Shows a row with a horizontal list of map and radar images taken from a gallery, plus a share
 * text that reports taps to the outer list's listener. setGallery must run before the row is
 * bound, because updateContent reads only the stored gallery: null hides the child layout,
 * otherwise the gallery goes to the inner adapter.
 */
package com.cylara.news.weather.forecast.mapsandradar

import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import com.cylara.news.R
import com.cylara.news.databinding.MapHorizontalListLayoutBinding
import com.cylara.news.model.Gallery
import com.cylara.news.view.NbcRecyclerView

class MapAndRadarViewHolder(
        viewDataBinding: ViewDataBinding,
        onItemClickListener: NbcRecyclerView.Adapter.OnItemClickListener
) : NbcRecyclerView.ViewHolder(viewDataBinding), View.OnClickListener {

    /**
     * The cast throws ClassCastException at construction if the binding was inflated from any
     * other layout.
     */
    private val binding: MapHorizontalListLayoutBinding = viewDataBinding as MapHorizontalListLayoutBinding
    /**
     * One inner adapter per holder, reused on every bind and refreshed through setSourceItem.
     */
    private val adapter: WeatherRadarMapAdapter = WeatherRadarMapAdapter()
    private var gallery: Gallery? = null
    private val onItemClickListener: NbcRecyclerView.Adapter.OnItemClickListener

    init {
        this.onItemClickListener = onItemClickListener
        // Turned off so the inner horizontal list takes no part in nested scrolling with the
        // enclosing scrolling parent.
        binding.mapRecyclerView.isNestedScrollingEnabled = false
        binding.mapRecyclerView.adapter = adapter
        binding.mapRecyclerView.layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
        binding.sharePhotosText.setOnClickListener(this)
    }

    /**
     * The position is ignored because the content comes from whatever gallery was last set.
     */
    override fun updateContent(position: Int) {
        if (gallery == null) {
            binding.mapsRadarChildLayout.visibility = View.GONE
        } else {
            binding.mapsRadarChildLayout.visibility = View.VISIBLE
            adapter.setSourceItem(gallery!!)
        }
    }

    fun setGallery(gallery: Gallery?) {
        this.gallery = gallery
    }

    override fun onClick(v: View) {
        if (v.id == R.id.share_photos_text) {
            // Sends the fixed value 99 to the listener rather than a row position.
            onItemClickListener.onItemClick(99)
        }
    }
}
