/*
 * Shows a module's first-article image at full size in a Fresco drawee view and sizes the view to
 * span the screen width at the image's own aspect ratio. The constructor sets a fade and
 * placeholder hierarchy once. setData stores the module, and updateContent builds a new controller
 * for the image URI with the shared listener attached. Each intermediate and final image the
 * listener receives triggers updateViewSize, so the view's height follows the image as it loads.
 */
package com.cylara.news.home.viewholder

import android.graphics.drawable.Animatable
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.cylara.news.R
import com.cylara.news.model.ItemModule
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NbcRecyclerView

class FeaturePageHeaderViewHolder(itemView: View) :
    NbcRecyclerView.ViewHolder(itemView) {
    private val imageView: SimpleDraweeView = itemView.findViewById(R.id.feature_page_header_image)
    private var itemModule: ItemModule? = null


    init {
        // The fade lasts 300 ms, and the placeholder shows until an image arrives.
        val hierarchy = GenericDraweeHierarchyBuilder(itemView.resources)
                .setFadeDuration(300)
                .setPlaceholderImage(R.drawable.lead_image_placeholder)
                .build()
        imageView.hierarchy = hierarchy
    }

    fun setData(itemModule: ItemModule) {
        this.itemModule = itemModule
    }

    override fun updateContent(position: Int) {
        // Each bind replaces the controller. The URI is null when no module has been set.
        val imageRequest = Fresco.newDraweeControllerBuilder()
            .setUri(itemModule?.getArticle(0)?.fullSizeImageURL)
            .setControllerListener(controllerListener)
            .build()
        imageView.controller = imageRequest
    }

    /**
     * Change the view aspect ratio to the image aspect ratio and set the width to full screen
     *
     * @param imageInfo  the drawee image info
     * @param draweeView the drawee view
     */
    private fun updateViewSize(
        imageInfo: ImageInfo?,
        draweeView: SimpleDraweeView
    ) {
        if (imageInfo != null) {
            val screenWidth = DeviceInfo.getDeviceWidth()
            val width = imageInfo.width
            val height = imageInfo.height
            val newWidth = screenWidth
            // The division is done in float before multiplying, which avoids integer truncation.
            // Example: a screen 1080 wide and a 1200×800 image give 1080 / 1200 × 800 = 720.
            val newHeight = (screenWidth / width.toFloat() * height).toInt()
            draweeView.layoutParams.width = newWidth
            draweeView.layoutParams.height = newHeight
            // For the 1200×800 example the aspect ratio is 1.5.
            draweeView.aspectRatio = width.toFloat() / height
            draweeView.requestLayout()
        }
    }

    /**
     * Being a property initializer, this object is created when the holder is built, before any
     * updateContent call can use it.
     */
    private val controllerListener: BaseControllerListener<ImageInfo?> =
            object : BaseControllerListener<ImageInfo?>() {
                override fun onFinalImageSet(
                    id: String?,
                    imageInfo: ImageInfo?,
                    animatable: Animatable?
                ) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    updateViewSize(imageInfo, imageView)
                }

                override fun onIntermediateImageSet(
                    id: String?,
                    imageInfo: ImageInfo?
                ) {
                    super.onIntermediateImageSet(id, imageInfo)
                    // Resizing on intermediate images as well lets the layout match before the
                    // final image arrives.
                    updateViewSize(imageInfo, imageView)
                }
            }
}
