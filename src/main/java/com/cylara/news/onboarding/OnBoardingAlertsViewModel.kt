/*
 * Builds one item view model per onboarding alert row and turns each into a selectable chip. A row
 * is either a tag from `UATagsManager` or an entry from the TWC alert title and subtitle string
 * arrays. The adapter calls `updateContent` and then `designChipAlert` on every bind. A chip click
 * changes state only while the adapter's shared `areNotificationsEnabled` flag is true. Each
 * change is written to `onboardingViewModel.changedAlertsMap` and reported to analytics.
 */
package com.cylara.news.onboarding

import android.content.Context
import androidx.lifecycle.LiveData
import com.google.android.material.chip.Chip
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.model.Tag
import com.cylara.news.interfaces.AlertCheckedCallback
import com.cylara.news.other.TwcAlertsViewModel
import com.cylara.news.other.UATagsManager
import com.cylara.news.viewmodel.NbcViewModel
import com.cylara.news.viewmodel.TagItemViewModel

class OnBoardingAlertsViewModel(private val context: Context,
                                private val alertsCallBack: AlertCheckedCallback,
                                private val onboardingViewModel: OnboardingViewModel?) : NbcViewModel() {

    /**
     * Read from `UATagsManager` on first access, which is the first tag-row bind, and the same
     * reference is kept for this view model's lifetime.
     */
    private val tagListFromXml by lazy {
        UATagsManager.getInstance().tagsFromXml
    }

    fun getTwcAlertList(): Array<String> {
        return context.resources.getStringArray(R.array.twc_alert_settings_titles)
    }

    fun getNewsAlertList(): LiveData<List<Tag>> {
        return UATagsManager.getInstance().tagsForThisRelease
    }

    /**
     * Pairs titles and subtitles by index, so the subtitle array must be at least as long as the
     * title array. If no title equals `twcTag`, `position` stays 0 and the first alert is
     * returned. For example, with titles [A, B, C] and tag "B", the result is the B item at index
     * 1.
     */
    private fun getTwcAlertsItems(twcTag: String): TwcAlertsViewModel {
        var position = 0
        val titleList = context.resources.getStringArray(R.array.twc_alert_settings_titles)
        val subtitleList = context.resources.getStringArray(R.array.twc_alert_settings_subtitles)

        val twcAlertsList: ArrayList<TwcAlertsViewModel> = ArrayList()
        for (i in titleList.indices) {
            val twcAlertsViewModel = TwcAlertsViewModel()
            twcAlertsViewModel.title = titleList[i]
            twcAlertsViewModel.subtitle = subtitleList[i]
            twcAlertsList.add(twcAlertsViewModel)
            // There is no break, so if a title appears twice, the later index wins.
            if (twcTag == titleList[i]) position = i
        }
        return twcAlertsList[position]
    }

    fun updateContent(dataIndex: OnboardingAlertsAdapter.DataIndex,
                      tagList: List<Tag>, twcAlertsList: Array<String>?): TagItemViewModel {
        val tagItemViewModel: TagItemViewModel
        // For tag rows, `dataIndex.position` indexes `tagList`. The item is built from the equal
        // entry in the XML list. If no equal entry exists, `indexOf` gives -1 and the lookup
        // throws.
        if (dataIndex.type == OnboardingAlertsAdapter.VIEW_TYPE_TAG_UA) {
            val tag = tagList[dataIndex.position]
            val tagFromXml = tagListFromXml[tagListFromXml.indexOf(tag)]
            tagItemViewModel = TagItemViewModel(context, alertsCallBack, tagFromXml, null)
        } else {
            // TWC rows need a non-null array, and the `!!` throws otherwise.
            val twcAlertsViewModel = getTwcAlertsItems(twcAlertsList!![dataIndex.position])
            tagItemViewModel = TagItemViewModel(context, alertsCallBack, null, twcAlertsViewModel)
        }
        tagItemViewModel.setIsFromOnBoarding(true)
        return tagItemViewModel
    }

    fun designChipAlert(tagItemViewModel: TagItemViewModel, chip: Chip) {
        chip.text = tagItemViewModel.displayName
        chip.isSelected = tagItemViewModel.isTagItemChecked
        changeLayoutOfAlert(chip, chip.isSelected)
        // The callback fires on every click, even when notifications are off. Only the toggle, the
        // map entry and the tracking depend on the flag.
        chip.setOnClickListener {
            alertsCallBack.onAlertItemClicked()
            if (OnboardingAlertsAdapter.areNotificationsEnabled) {
                chip.isSelected = !chip.isSelected
                changeLayoutOfAlert(chip, chip.isSelected)
                // The new state is keyed by this row's item view model. `onboardingViewModel` must
                // be non-null once a click toggles.
                onboardingViewModel!!.changedAlertsMap[tagItemViewModel] = chip.isSelected
                val track = if (chip.isSelected) "on - onboard" else "off - onboard"
                AnalyticsManager.getInstance().trackAction(track, "onboarding")
            }
        }
    }

    /**
     * The close icon is shown in both states and only its image and tint change. It is reapplied
     * on every toggle so the colours follow `chipSelected`.
     */
    private fun changeLayoutOfAlert(chip: Chip, chipSelected: Boolean) {
        val resources = context.resources
        chip.isCloseIconVisible = true
        chip.setTextColor(resources.getColor(getChipTextColor(chipSelected), null))
        chip.chipBackgroundColor = resources.getColorStateList(getChipBackgroundColor(chipSelected), null)
        chip.closeIcon = resources.getDrawable(getChipCloseIcon(chipSelected), null)
        chip.closeIconTint = resources.getColorStateList(getChipCloseIconTint(chipSelected), null)
        // Tapping the close icon behaves like tapping the chip itself
        chip.setOnCloseIconClickListener { chip.performClick() }
    }

    fun getChipBackgroundColor(selected: Boolean): Int {
        return if (selected) R.color.onboarding_alerts_selected else R.color.onboarding_alerts_unselected
    }

    fun getChipCloseIcon(selected: Boolean): Int {
        return if (selected) R.drawable.onboarding_alerts_selected_icon else R.drawable.onboarding_alerts_unselected_icon
    }

    /**
     * The tint and the text colour map to the same colours, white when selected.
     */
    fun getChipCloseIconTint(selected: Boolean): Int {
        return if (selected) R.color.white else R.color.onboarding_alerts_unselected_text
    }

    fun getChipTextColor(selected: Boolean): Int {
        return if (selected) R.color.white else R.color.onboarding_alerts_unselected_text
    }
}
