/*
 * Hides the CTA container and clears its metadata when the timeout fires.
 */
package com.cylara.news.tve.cta

import android.view.View

internal class CtaDisplayerRunnable(private val displayer: CtaDisplayer) : Runnable {
  override fun run() {
    displayer.ctaBinding.container.visibility = View.GONE
    displayer.ctaMetaData = null
  }
}
