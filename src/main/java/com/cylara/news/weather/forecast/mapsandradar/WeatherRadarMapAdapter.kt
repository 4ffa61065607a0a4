/*
 * Adapter that shows each gallery item as an image with its caption and opens the map gallery
 * screen when an image is tapped. setSourceItem replaces the gallery and refreshes the list. The
 * item count comes from that gallery, so no rows are bound until a gallery with items is set. The
 * inner holder reads the adapter's gallery directly, so each bind uses the current gallery.
 */
package com.cylara.news.weather.forecast.mapsandradar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.model.Gallery
import com.cylara.news.model.GalleryItem
import com.cylara.news.other.Launcher
import com.cylara.news.utils.Log
import com.cylara.news.view.NbcRecyclerView

class WeatherRadarMapAdapter : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    private var gallery: Gallery? = null

    private inner class RadarMapViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.map_image_view)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.map_desc_text)

        init {
            imageView.setOnClickListener(this)
        }

        override fun updateContent(position: Int) {
            // Assumes a gallery is set and the item at this index is non-null; getItemCount
            // returns 0 for a null gallery, so binds only happen after setSourceItem.
            val item: GalleryItem = gallery!!.items[position]!!
            imageView.setImageURI(item.url)
            descriptionTextView.text = item.imageCaption
        }

        override fun onClick(v: View) {
            // A position of -1 means the holder no longer maps to an item, so the click is logged
            // and dropped rather than launching with an invalid index.
            if (adapterPosition == -1) {
                Log.w(LOG_TAG, "Discarding the click event because the item has been already removed from the adapter")
                return
            }
            if (v.id == R.id.map_image_view) {
                // The adapter's context must be an NbcActivity or the cast throws; the tapped
                // index and the whole gallery are passed so the gallery screen can start at that
                // image.
                Launcher.launchMapGalleryActivity((this@WeatherRadarMapAdapter.context as NbcActivity), adapterPosition, gallery)
            }
        }
    }

    override fun onCreateHolder(viewGroup: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.map_and_radar_item, viewGroup, false)
        return RadarMapViewHolder(view)
    }

    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        viewHolder.updateContent(position)
    }

    /**
     * Replaces the whole gallery and signals a full change, so every visible row rebinds.
     */
    fun setSourceItem(gallery: Gallery) {
        this.gallery = gallery
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // For example, a gallery with 3 items gives 3 rows; a null gallery or null item list gives
        // 0.
        return if (gallery != null && gallery!!.items != null)
            gallery!!.items.size
        else 0
    }

    companion object {
        private val LOG_TAG = WeatherRadarMapAdapter::class.java.simpleName
    }
}
