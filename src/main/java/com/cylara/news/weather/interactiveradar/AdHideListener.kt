/*
 * Waits for the ad fade-out started by AdHideRunnable to finish, then sets the fragment's ad view
 * to GONE so it no longer takes up layout space.
 */
package com.cylara.news.weather.interactiveradar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.RelativeLayout

class AdHideListener constructor(runnable: AdHideRunnable) :
    AnimatorListenerAdapter() {

      private val runnable: AdHideRunnable

      init {
        this.runnable = runnable
      }

     override fun onAnimationEnd(animation: Animator) {
       val adView: RelativeLayout = runnable.fragment.binding.adView
       adView.visibility = View.GONE
     }
    }
