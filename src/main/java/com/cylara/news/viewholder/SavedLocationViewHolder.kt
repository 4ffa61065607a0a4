/*
 * Binds one saved-location item to a SavedLocationViewModel and forwards taps to a
 * LocationClickListener. Assigning searchResults also updates the view model, so the layout shows
 * the item bound last.
 */
package com.cylara.news.viewholder

import android.view.View
import com.cylara.news.R
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.LayoutSavedLocationItemBinding
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.SavedLocationViewModel

class SavedLocationViewHolder(
    val binding: LayoutSavedLocationItemBinding,
    private val clickListener: LocationClickListener
) :
    NbcRecyclerView.ViewHolder(binding.root), View.OnClickListener {

    var searchResults: TwcLocation? = null
        set(value) {
            field = value
            viewModel.location = value
        }

    private val viewModel: SavedLocationViewModel by lazy { SavedLocationViewModel() }

    init {
        binding.root.setOnClickListener(this)
        binding.viewModel = viewModel
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The listener is attached to binding.root, so this fires only if the root view
            // carries the item_layout id; it receives searchResults, which may be null.
            R.id.item_layout -> clickListener.onSavedLocationClick(searchResults)
        }
    }

    interface LocationClickListener {
        fun onSavedLocationClick(searchResults: TwcLocation?)
    }
}
