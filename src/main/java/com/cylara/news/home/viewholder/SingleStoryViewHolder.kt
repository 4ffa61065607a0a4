/*
 * Binds one headline story from an ItemModule to a data-binding layout through a
 * PhotoCentricViewModel, and on tablets adds a single medium-rectangle ad. setData rebinds only
 * when a different module instance arrives, so repeated binds of the same object do nothing. Taps
 * on the lead article container pass the module and its first item to the optional listener.
 */
package com.cylara.news.home.viewholder

import android.view.View

import com.google.android.gms.ads.AdSize
import com.cylara.news.databinding.SingleStoryLayoutBinding
import com.cylara.news.home.viewmodel.PhotoCentricViewModel
import com.cylara.news.model.ItemModule
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView

class SingleStoryViewHolder(
    private val binding: SingleStoryLayoutBinding,
    private val listener: SectionAdapter.OnItemClickListener?
) :
    NbcRecyclerView.ViewHolder(binding),
    View.OnClickListener {

    /**
     * One view model per holder, reused across binds; each new module overwrites its headline.
     */
    private val viewModel: PhotoCentricViewModel = PhotoCentricViewModel(binding.root.context)

    private var itemModule: ItemModule? = null
    private var nbcAdView: NBCAdView? = null

    init {
        binding.leadArticle.container.setOnClickListener(this)
    }

    fun setData(data: ItemModule?) {
        if (data != null) {
            // Identity comparison: passing the same object again is a no-op even if its contents
            // changed.
            if (this.itemModule !== data) {
                itemModule = data
                // Assumes the module has at least one item; an empty items list throws here.
                viewModel.setHeadlineArticle(itemModule!!, itemModule!!.items[0])
                binding.viewModel = viewModel
                showAd(itemModule!!)
            }
        }
    }

    private fun showAd(item: ItemModule) {
        val context = itemView.context

        // nbcAdView is created at most once per holder, so modules bound later do not get a new
        // ad.
        if (DeviceInfo.isDeviceATablet(context) && nbcAdView == null) {
            val adPath = item.section.path
            // Drops the first character of the path. For example, "/news" gives "news", while a
            // null, empty or one-character path gives "".
            val sectionName = when {
                adPath.isNullOrEmpty() -> ""
                adPath.length > 1 -> adPath.substring(1)
                else -> ""
            }

            nbcAdView = NBCAdView(context).also {
                //@formatter:off
                binding.adContainer.addView(it)
                it!!.setAdSize(AdSize.MEDIUM_RECTANGLE).setAdUnit(sectionName)
                    .setContentUrl(adPath).loadAd(item!!, item!!.items[0])
                //@formatter:on
            }
        }
    }

    override fun onClick(v: View) {
        // If nothing has been bound yet, both arguments are null.
        listener?.onItemClick(itemModule, itemModule?.items?.get(0))
    }
}
