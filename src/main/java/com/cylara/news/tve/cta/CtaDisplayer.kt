/*
 * Inflates a call-to-action layout into the anchor view, fills it from metadata and shows it, then
 * posts a runnable that hides it and clears the metadata after ten seconds. Tapping the container
 * opens the metadata's Android store link through an ACTION_VIEW intent. When the video controller
 * reports a visibility change, the container's top margin is reset and the controller is brought
 * to the front.
 */
package com.cylara.news.tve.cta

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cylara.news.R
import com.cylara.news.databinding.LayoutCtaBinding
import com.cylara.news.model.tve.cta.CtaMetaData
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.Log
import com.cylara.news.view.TveVideoControllerView

/** Shows a call-to-action overlay on the anchor view and hides it again after a timeout. */
class CtaDisplayer(private val anchorView: ViewGroup) : View.OnClickListener,
    TveVideoControllerView.OnVisibilityChangedListener {
  var ctaMetaData: CtaMetaData? = null
  /**
   * Inflated with attachToRoot true, so the first access, forced by init, adds the layout to
   * anchorView.
   */
  internal val ctaBinding: LayoutCtaBinding by lazy {
    LayoutCtaBinding.inflate(
        LayoutInflater.from(anchorView.context),
        anchorView,
        true
    )
  }

  private val ctaRunnable: Runnable by lazy { CtaDisplayerRunnable(this) }

  fun show(ctaMetaData: CtaMetaData) {
    this.ctaMetaData = ctaMetaData
    ctaBinding.apply {
      ctaImageView.setImageURI(ctaMetaData.images.mobile)
      ctaDescription.text = ctaMetaData.text
      container.visibility = View.VISIBLE
    }
    hideAfterDelay()
  }

  init {
    ctaBinding.container.setOnClickListener(this)
  }

  override fun onClick(v: View) {
    // Cleared when the hide runnable runs, so taps after the timeout do nothing.
    ctaMetaData?.let {
      try {
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it.storeLink.android))
        v.context.startActivity(webIntent)
      } catch (e: ActivityNotFoundException) {
        Log.e(LOG_TAG, e.message)
      }
    }
  }

  private fun hideAfterDelay() {
    // Dropping any pending hide first makes each show restart the ten-second countdown.
    ctaBinding.container.removeCallbacks(ctaRunnable)
    ctaBinding.container.postDelayed(ctaRunnable, CTA_TIME_OUT.toLong())
  }

  override fun onVisibilityChanged(videoControllerView: TveVideoControllerView?, isShowing: Boolean) {
    videoControllerView ?: return
    val topMargin =
        videoControllerView.context.resources.getDimension(R.dimen.tve_player_cta_margin_top)
            .toInt()
    val marginDp = DeviceInfo.getValuesInDp(DeviceInfo.getValuesInPixel(topMargin))
    // This cast throws unless anchorView gives its children FrameLayout params.
    val params = ctaBinding.container.layoutParams as FrameLayout.LayoutParams
    params.setMargins(0, marginDp, 0, 0)
    params.marginStart = 0
    params.marginEnd = 0
    ctaBinding.container.layoutParams = params
    videoControllerView.bringToFront()
  }

  companion object {
    private val LOG_TAG = CtaDisplayer::class.java.simpleName
    private const val CTA_TIME_OUT = 10000
  }
}
