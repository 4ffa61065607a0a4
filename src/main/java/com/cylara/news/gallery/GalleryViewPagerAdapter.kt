/*
 * Supplies the gallery pager with one fragment per gallery item. setGalleryItems stores the
 * gallery and makes the pager re-read the count. getItem turns the item at a position into a
 * GalleryPageFragment, passing the image URL and whether the item's type is the custom display ad
 * type. Each page keeps these values in its arguments, so a page the state adapter recreates
 * builds the same view. Only the current page is resumed.
 */
package com.cylara.news.gallery

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdSize
import com.cylara.news.model.Gallery
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.view.NBCAdView

/**
 * The pages of the gallery screen: one full-screen image per gallery item, and a display ad for
 * the ad pages the screen inserts (type 31).
 */
class GalleryViewPagerAdapter(
    activity: GalleryDetailActivity,
    fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Null until setGalleryItems runs, so the pager shows no pages.
     */
    private var gallery: Gallery? = null

    fun setGalleryItems(gallery: Gallery) {
        this.gallery = gallery
        // Without this call the pager would keep the old page count.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = gallery?.items?.size ?: 0

    override fun getItem(position: Int): Fragment {
        // A position past the end gives null, which yields an image page with a null URL.
        val item = gallery?.items?.getOrNull(position)
        return GalleryPageFragment.newInstance(
                item?.url,
                item?.getType() == ArticleUtils.TYPE_CUSTOM_DISPLAY_AD
        )
    }

    /**
     * The item's title, or null when there is no gallery or no item at that position.
     */
    override fun getPageTitle(position: Int): CharSequence? = gallery?.items?.getOrNull(position)?.title

    /**
     * One page: the image (a tap shows or hides the captions and toolbar) or an ad.
     */
    class GalleryPageFragment : Fragment() {

        companion object {
            private const val ARG_IMAGE_URL = "image_url"
            private const val ARG_IS_AD = "is_ad"
            private const val AD_UNIT = "gallery"

            /**
             * The values go into the arguments so that a page restored from saved state rebuilds
             * the same view.
             */
            fun newInstance(imageUrl: String?, isAd: Boolean) = GalleryPageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_IMAGE_URL, imageUrl)
                    putBoolean(ARG_IS_AD, isAd)
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = inflater.context
            val page = FrameLayout(context)
            // A missing flag reads as false, which gives an image page.
            if (arguments?.getBoolean(ARG_IS_AD) == true) {
                val adView = NBCAdView(context)
                page.addView(adView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                // Every ad page uses the fixed "gallery" unit and is tied to the page's view
                // lifecycle.
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
                        .setAdUnit(AD_UNIT)
                        .setLifeCycleOwner(viewLifecycleOwner)
                        .loadAd()
            } else {
                val imageView = SimpleDraweeView(context)
                // FIT_CENTER shows the whole image inside the page without cropping.
                imageView.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                imageView.setImageURI(arguments?.getString(ARG_IMAGE_URL))
                // A tap only reaches the host when the host is a GalleryDetailActivity.
                imageView.setOnClickListener { (activity as? GalleryDetailActivity)?.onScreenClicked() }
                page.addView(imageView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            return page
        }
    }
}
