/*
 * Supplies the onboarding alert list as one chip row per tag, followed by one row per TWC alert
 * title. `dataIndices` maps each adapter position to a source index and a row type. Binding passes
 * that entry to `OnBoardingAlertsViewModel.updateContent` and then `designChipAlert`. The
 * companion's `areNotificationsEnabled` is shared by every instance and read by the view model's
 * click listener.
 */
package com.cylara.news.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.chip.Chip
import com.cylara.news.R
import com.cylara.news.data.room.model.Tag
import com.cylara.news.view.NbcRecyclerView

class OnboardingAlertsAdapter(private var tagList: MutableList<Tag>,
                              private var twcAlertTypes: Array<String>,
                              private val tagAlertsViewModel: OnBoardingAlertsViewModel)
                                        : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    init {
        // The name match ignores case and only the first match is moved. For example, [weather,
        // sports, local] becomes [sports, local, weather]. The caller's list is changed in place.
        val weatherTag = tagList.firstOrNull { it.name.equals("weather", true) }
        if (weatherTag != null) {
            tagList.remove(weatherTag)
            tagList.add(weatherTag)
        }
    }
    /**
     * Initializers run in textual order, so this list exists before the later init block fills it.
     */
    private val dataIndices = ArrayList<DataIndex>()

    /**
     * `position` indexes `tagList` or `twcAlertTypes`, depending on `type`.
     */
    inner class DataIndex(internal var position: Int, internal var type: Int)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        return TagViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.alerts_content_view, parent, false))
    }

    override fun getItemCount(): Int {
        return dataIndices.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataIndices[position].type
    }

    override fun onBindHolder(holder: NbcRecyclerView.ViewHolder, position: Int) {
        holder.updateContent(position)
    }

    private inner class TagViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {

        val alertsChip: Chip = itemView.findViewById(R.id.alerts_content)

        override fun updateContent(position: Int) {
            val dataIndex = dataIndices[position]
            val tagItemViewModel = tagAlertsViewModel.updateContent(dataIndex, tagList, twcAlertTypes)
            tagAlertsViewModel.designChipAlert(tagItemViewModel, alertsChip)
        }
    }

    /**
     * Returning early skips a full rebind when the value is unchanged. The flag lives in the
     * companion, so it affects all adapters.
     */
    fun setNotificationsEnabled(enableNotifications: Boolean) {
        if (areNotificationsEnabled == enableNotifications) return
        areNotificationsEnabled = enableNotifications
        notifyDataSetChanged()
    }

    companion object {
        const val VIEW_TYPE_TAG_UA = 0
        const val VIEW_TYPE_TAG_TWC = 1
        var areNotificationsEnabled = true
    }

    /**
     * Indices are built once, after the weather reorder. With 3 tags and 2 titles, positions 0–2
     * are tag rows 0–2 and positions 3–4 are TWC rows 0–1.
     */
    init {
        for (i in tagList.indices) {
            //add UA tags
            dataIndices.add(DataIndex(i, VIEW_TYPE_TAG_UA))
        }
        for (i in twcAlertTypes.indices) {
            //add TWC tags
            dataIndices.add(DataIndex(i, VIEW_TYPE_TAG_TWC))
        }
    }
}
