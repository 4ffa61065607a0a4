/*
 * Lays out a settings list of news tags, then a weather header, the weather tag and weather alert
 * rows, for a recycler view. The constructor reorders the given tag list and records each row as a
 * DataIndex. A DataIndex holds a row type and an index into either the tag list or the alerts
 * list. Every binding, type lookup and count is then read from that index list. Header rows build
 * a header view model from their row type, and tag and alert rows build a TagItemViewModel that
 * reports through the shared AlertCheckedCallback.
 */
package com.cylara.news.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import com.cylara.news.data.room.model.Tag
import com.cylara.news.databinding.CustomTagItemBinding
import com.cylara.news.databinding.TagHeaderItemBinding
import com.cylara.news.interfaces.AlertCheckedCallback
import com.cylara.news.other.TwcAlertsViewModel
import com.cylara.news.other.UATagsManager
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.TagHeaderViewModel
import com.cylara.news.viewmodel.TagItemViewModel

class CustomizeTagAdapter(private val alertCallback: AlertCheckedCallback, private val tagList: MutableList<Tag>, private val twcAlertsList: ArrayList<TwcAlertsViewModel>) : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    private val tagListFromXml: List<Tag> = UATagsManager.getInstance().tagsFromXml
    private var isNotificationsEnabled: Boolean = true

    /**
     * Row order for the whole adapter, fixed once in init; headers store -1 as their index because
     * they point into neither list.
     */
    private val dataIndices = ArrayList<DataIndex>()

    private inner class DataIndex constructor(internal var position: Int, internal var type: Int)

    init {
        // News header
        dataIndices.add(DataIndex(-1, VIEW_TYPE_NEWS_HEADER))

        // The weather tag is moved to the end so it is listed under the weather header
        val weatherTag = tagList.firstOrNull { tag -> tag.name.equals("weather", true) }
        // tagList is the caller's list and is reordered in place, so the caller also sees the
        // weather tag moved to the end.
        weatherTag?.let {
            tagList.remove(weatherTag)
            tagList.add(weatherTag)
        }

        // Every tag but the last goes above the weather header; with tags [weather, local, sports]
        // reordered to [local, sports, weather], the rows are news header, 0, 1, weather header,
        // 2, then one row per alert. An empty list gives the empty range 0 until -1.
        for (i in 0 until tagList.size - 1) {
            dataIndices.add(DataIndex(i, VIEW_TYPE_TAG_UA))
        }

        // Weather header
        dataIndices.add(DataIndex(-1, VIEW_TYPE_WEATHER_HEADER))
        // The last tag is listed under the weather header whether or not a weather tag was found;
        // the check keeps an empty list from adding index -1.
        if (tagList.isNotEmpty()) {
            dataIndices.add(DataIndex(tagList.size - 1, VIEW_TYPE_TAG_UA))
        }

        for (i in twcAlertsList.indices) {
            dataIndices.add(DataIndex(i, VIEW_TYPE_TAG_TWC))
        }
    }

    private inner class TagItemViewHolder(viewDataBinding: ViewDataBinding) : NbcRecyclerView.ViewHolder(viewDataBinding) {

        private val customTagItemBinding: CustomTagItemBinding

        override fun updateContent(position: Int) {
            val dataIndex = dataIndices[position]

            val tagItemViewModel = if(dataIndex.type == VIEW_TYPE_TAG_UA) {
                val tag = tagList[dataIndex.position]
                // The bound tag is the matching entry from tagListFromXml, not the one in tagList.
                // indexOf relies on Tag.equals, and if nothing matches the tag from tagList is
                // used instead.
                val newTag = tagListFromXml.getOrElse(tagListFromXml.indexOf(tag)) { tag }
                TagItemViewModel(context, alertCallback, newTag, null)
            } else {
                val twcAlertsViewModel = twcAlertsList[dataIndex.position]
                TagItemViewModel(context, alertCallback, null, twcAlertsViewModel)
            }

            // Only the final row of the whole list hides its divider, so that is the last alert,
            // or the last tag when there are no alerts.
            tagItemViewModel.setItemDividerVisibility(position < dataIndices.size - 1)

            customTagItemBinding.tagViewModel = tagItemViewModel
            customTagItemBinding.executePendingBindings()
        }

        init {
            customTagItemBinding = viewDataBinding as CustomTagItemBinding
        }
    }

    private inner class HeaderViewHolder(viewDataBinding: ViewDataBinding) : NbcRecyclerView.ViewHolder(viewDataBinding) {

        private val tagHeaderItemBinding: TagHeaderItemBinding

        override fun updateContent(position: Int) {
            // Both header view types share this holder, and itemViewType is what tells the header
            // view model which one to show.
            tagHeaderItemBinding.tagHeaderViewModel = TagHeaderViewModel(context, itemViewType)
        }

        init {
            tagHeaderItemBinding = viewDataBinding as TagHeaderItemBinding
        }
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {

        return when(viewType) {
            VIEW_TYPE_NEWS_HEADER, VIEW_TYPE_WEATHER_HEADER -> {
                val binding = TagHeaderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HeaderViewHolder(binding)
            }
            VIEW_TYPE_TAG_UA, VIEW_TYPE_TAG_TWC -> {
                val binding = CustomTagItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                TagItemViewHolder(binding)
            }
            else -> {
                val binding = CustomTagItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                TagItemViewHolder(binding)
            }
        }
    }

    override fun onBindHolder(holder: NbcRecyclerView.ViewHolder, position: Int) {
        holder.updateContent(position)

        // Set on every row, headers included, so tapping any row reports the same click to the
        // callback.
        holder.itemView.setOnClickListener {
            alertCallback.onAlertItemClicked()
        }
    }

    override fun getItemViewType(position: Int): Int = dataIndices[position].type

    override fun getItemCount(): Int = dataIndices.size

    fun setNotificationsEnabled(notificationsEnabled: Boolean) {
        // Only a real change rebinds, and then every row is redrawn since notifyDataSetChanged
        // gives no positions.
        if (isNotificationsEnabled != notificationsEnabled) {
            isNotificationsEnabled = notificationsEnabled
            notifyDataSetChanged()
        }
    }

    companion object {
        const val VIEW_TYPE_NEWS_HEADER = 1
        const val VIEW_TYPE_WEATHER_HEADER = 2
        private const val VIEW_TYPE_TAG_UA = 3
        private const val VIEW_TYPE_TAG_TWC = 4
    }
}
