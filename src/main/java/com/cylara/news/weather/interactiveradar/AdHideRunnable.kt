/*
 * Clears the shared isAdVisible flag and fades the fragment's ad view to transparent over 3000 ms
 * with an accelerating curve; AdHideListener hides the view once the fade ends.
 */
package com.cylara.news.weather.interactiveradar

import android.animation.ObjectAnimator
import android.view.animation.AccelerateInterpolator

class AdHideRunnable constructor(fragment: InteractiveRadarFragment) : Runnable {

    val fragment: InteractiveRadarFragment = fragment

    override fun run() {
        InteractiveRadarFragment.isAdVisible = false
        val fadeOut = ObjectAnimator.ofFloat(fragment.binding.adView, "alpha", 0f).apply {
            interpolator = AccelerateInterpolator()
            duration = 3000
            addListener(AdHideListener(this@AdHideRunnable))
        }
        fadeOut.start()
    }
}
