/*
 * Binds saved weather locations to SavedLocationViewHolder rows. It copies the given list into
 * searchResults, so later changes to the caller's list don't alter what is shown until setNewData
 * replaces it.
 */
package com.cylara.news.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.LayoutSavedLocationItemBinding
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewholder.SavedLocationViewHolder

class SavedLocationListAdapter(
    private val addLocationClickListener: SavedLocationViewHolder.LocationClickListener,
    var locations: List<TwcLocation>
) : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {
    /**
     * Rows are counted and bound from this copy, not from locations, which setNewData does not
     * reassign.
     */
    private var searchResults: ArrayList<TwcLocation>

    init{
        searchResults = ArrayList(locations)
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val viewDataBinding = LayoutSavedLocationItemBinding.inflate(
            LayoutInflater.from(context), parent, false
        )
        return SavedLocationViewHolder(viewDataBinding, addLocationClickListener)
    }

    override fun getItemCount(): Int {
        return searchResults.size
    }


    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        (viewHolder as SavedLocationViewHolder).searchResults = searchResults[position]
    }

    /**
     * Replaces the shown rows with a copy of locations and rebinds every row; an empty list leaves
     * the adapter with no items.
     */
    fun setNewData(locations: List<TwcLocation>) {
        searchResults = ArrayList(locations)
        searchResults.clear()
        searchResults.addAll(locations)
        notifyDataSetChanged()

    }
}
