/*
 * Scroll listener that moves a banner ad out of its container once the user scrolls after a delay.
 * Construction makes the banner's parent visible and arms a flag after 3 seconds. The first scroll
 * after that fades the banner out over one second. It then hands the banner to EchoAdDisplayer and
 * restores its opacity. The flag is set only once, so each instance moves the banner at most once.
 */
package com.cylara.news.newnav

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.view.NBCAdView

class EchoAdAnimator(val bannerAdView: NBCAdView, val adDisplayer: EchoAdDisplayer) :
        RecyclerView.OnScrollListener() {
    /**
     * Becomes true only through the delayed post in init, and goes back to false when the fade
     * starts.
     */
    private var needToRemoveAd: Boolean
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (needToRemoveAd) {
            animateBannerAdView()
        }
    }

    private fun animateBannerAdView() {
        bannerAdView
                .animate()
                .alpha(0.0f)
                .setDuration(1000L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        val parent = bannerAdView.parent
                        if (parent is ViewGroup) {
                            // The banner is moved only if its container is still visible.
                            // Otherwise it stays in place, fully transparent.
                            if (parent.visibility == View.VISIBLE) {
                                parent.removeView(bannerAdView)
                                // Called after removeView, so the view has no parent and can be
                                // added elsewhere.
                                adDisplayer.displayAd(bannerAdView)
                                // The fade left alpha at 0, so it is reset here to make the banner
                                // visible in its new place.
                                bannerAdView.alpha = 1.0f
                            }
                        }
                    }
                }).start()

        // Cleared right after the fade starts, not when it ends, so scrolls during the fade do not
        // start it again.
        needToRemoveAd = false
    }

    init {
        needToRemoveAd = false
        val parent = bannerAdView.parent
        if (parent is ViewGroup) {
            parent.visibility = View.VISIBLE
            // If the banner has no ViewGroup parent, nothing is posted and scrolling never moves
            // it.
            parent.postDelayed(Runnable { needToRemoveAd = true }, 3000L)
        }
    }
}
