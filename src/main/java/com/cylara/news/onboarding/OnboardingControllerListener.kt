package com.cylara.news.onboarding

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo

/**
 * Starts an onboarding page's animation as soon as it has loaded.
 */
class OnboardingControllerListener : BaseControllerListener<ImageInfo>() {

    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
        animatable?.start()
    }
}
