/*
 * Lists notification tags as data-bound rows, moves the weather tag to the bottom, and reports any
 * row click through AlertCheckedCallback. Each bind builds a TagItemViewModel from the matching
 * tag in UATagsManager's XML list when one exists. setNotificationsEnabled redraws every row when
 * the flag changes.
 */
package com.cylara.news.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import com.cylara.news.data.room.model.Tag
import com.cylara.news.databinding.CustomTagItemBinding
import com.cylara.news.interfaces.AlertCheckedCallback
import com.cylara.news.other.UATagsManager
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.TagItemViewModel

class NewsTagAdapter(
    private val alertCallback: AlertCheckedCallback,
    private val tagList: MutableList<Tag>
) :
    NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {
    private val tagListFromXml: List<Tag> = UATagsManager.getInstance().tagsFromXml
    private var isNotificationsEnabled: Boolean? = true

    init {
        // Moves the first tag named weather, in any letter case, to the end of the caller's own
        // list; e.g. [weather, local, sports] becomes [local, sports, weather].
        tagList.find { it.name.equals("weather", true) }?.run {
            tagList.remove(this)
            tagList.add(this)
        }
    }

    override fun getItemCount(): Int {
        return tagList.size
    }

    override fun onCreateHolder(viewGroup: ViewGroup, i: Int): NbcRecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val binding = CustomTagItemBinding.inflate(inflater, viewGroup, false)
        return TagItemViewHolder(binding)
    }

    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        // The click carries no position, so every row triggers the same callback.
        viewHolder.itemView.setOnClickListener { alertCallback.onAlertItemClicked() }
        viewHolder.updateContent(position)
    }

    private inner class TagItemViewHolder(viewDataBinding: ViewDataBinding) :
        NbcRecyclerView.ViewHolder(viewDataBinding) {
        private val binding: CustomTagItemBinding

        init {
            binding = viewDataBinding as CustomTagItemBinding
        }

        override fun updateContent(position: Int) {
            // The last row hides its divider; with three tags, only position 2 does.
            val lastItem = position == tagList.size - 1
            val tag = tagList[position]
            // Relies on Tag equality to find the matching entry from UATagsManager; when no match
            // exists the tag from tagList is used instead.
            val tagItr = tagListFromXml.getOrElse(tagListFromXml.indexOf(tag)) { tag }
            val tagViewModel =
                TagItemViewModel(context, alertCallback, tagItr, null).apply {
                    setItemDividerVisibility(!lastItem)
                }
            binding.tagViewModel = tagViewModel
            // Applies the new view model at once, so a recycled row doesn't briefly show the
            // previous tag.
            binding.executePendingBindings()
        }
    }

    fun setNotificationsEnabled(isNotificationsEnabled: Boolean){
        // Repeated calls with the same value skip the full notifyDataSetChanged rebind.
        if (this.isNotificationsEnabled == isNotificationsEnabled) return
        this.isNotificationsEnabled = isNotificationsEnabled
        notifyDataSetChanged()
    }
}
