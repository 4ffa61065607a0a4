/*
 * Shows city search results as single text rows made of the name and an optional state
 * abbreviation, and passes a tapped City to LocationSearchResultClickListener. setNewData replaces
 * the list and clear empties it, and each refreshes the whole list.
 */
package com.cylara.news.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cylara.news.R
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.view.NbcRecyclerView

class TwcLocationResultsAdapter : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {
    private val searchResults = mutableListOf<City>()
    private var clickListener: LocationSearchResultClickListener? = null

    fun setResultClickListener(listener: LocationSearchResultClickListener?) {
        clickListener = listener
    }

    /**
     * The cities are copied into the adapter's own list, so later changes to the caller's list are
     * not shown until setNewData is called again.
     */
    fun setNewData(cities: List<City>) {
        searchResults.clear()
        searchResults.addAll(cities)
        notifyDataSetChanged()
    }

    /**
     * Skips the full refresh when the list is already empty.
     */
    fun clear() {
        if (searchResults.isNotEmpty()) {
            searchResults.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * Every row uses the same location layout, whatever viewType is passed.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val inflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return SearchResultsViewHolder(
            inflater.inflate(R.layout.twc_search_location_item, parent, false)
        )
    }

    override fun onBindHolder(holder: NbcRecyclerView.ViewHolder, position: Int) {
        if (holder is SearchResultsViewHolder) {
            handleSearchResultView(holder, position)
        }
    }

    private fun handleSearchResultView(holder: SearchResultsViewHolder, position: Int) {
        val city = searchResults[position]

        // Formats as the name followed by a comma and the abbreviation, for example the name then
        // ", GA". A null or empty stateAbbr leaves just the name.
        val cityText = StringBuilder().apply {
            append(city.name)
            if (!TextUtils.isEmpty(city.stateAbbr)) {
                append(", ${city.stateAbbr}")
            }
        }

        // locationText is nullable, so if the layout lacks that view the text is skipped.
        holder.locationText?.text = cityText

        // The City bound to this row is passed to the listener as it is.
        holder.itemView.setOnClickListener {
            clickListener?.onLocationClicked(city)
        }
    }

    override fun getItemCount(): Int {
        return searchResults.size
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    private inner class SearchResultsViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {
        internal var locationText: TextView? = itemView.findViewById(R.id.location_search_result)
        override fun updateContent(position: Int) {
            // Nothing to do here.
        }
    }

    interface LocationSearchResultClickListener {
        fun onLocationClicked(selectedCity: City)
    }
}
