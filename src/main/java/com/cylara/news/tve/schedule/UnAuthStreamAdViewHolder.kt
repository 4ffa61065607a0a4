/*
 * Shows a banner ad row inside the schedule list. Construction finds the frame with id adView,
 * adds a new NBCAdView to it and starts loading right away. On success the ad listener makes the
 * ad visible, pads it and notifies the refresh listener; on failure it hides the frame.
 */
package com.cylara.news.tve.schedule

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdSize
import com.cylara.news.R
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NBCAdView

class UnAuthStreamAdViewHolder(view: View, isFullSchedule: Boolean) : RecyclerView.ViewHolder(view) {

    interface OnAdRefreshListener {
        fun onAdRefresh()
    }

    /**
     * Optional and set only after construction, so a load that finishes before
     * setOnAdRefreshListener is called notifies no one.
     */
    private var listener: OnAdRefreshListener? = null

    private val adView: FrameLayout by lazy {
        view.findViewById<FrameLayout>(R.id.adView)
    }

    /**
     * Declared above the init block, so it is already initialized when init passes it to
     * setAdListener.
     */
    private val adListener = object : NBCAdView.NBCAdListener {
        override fun onAdLoaded(loadedAdView: NBCAdView) {
            loadedAdView.visibility = View.VISIBLE
            // Full-schedule rows get padding above and below, each the value
            // DeviceInfo.getValuesInPixel returns for 14; other rows get it only below.
            if (isFullSchedule) {
                loadedAdView.setPadding(0, DeviceInfo.getValuesInPixel(14), 0, DeviceInfo.getValuesInPixel(14))
            } else {
                loadedAdView.setPadding(0, 0, 0, DeviceInfo.getValuesInPixel(14))
            }
            listener?.onAdRefresh()
        }

        override fun onAdFailed() {
            adView.visibility = View.GONE
        }
    }

    fun setOnAdRefreshListener(listener: OnAdRefreshListener) {
        this.listener = listener
    }

    private val tveScheduleViewModel: TveScheduleViewModel

    init {
        // The item view's context must be a FragmentActivity or this cast throws; the view model
        // is then scoped to that activity and shared with the rest of the activity.
        val context = adView.context as FragmentActivity
        tveScheduleViewModel = ViewModelProvider(context).get(TveScheduleViewModel::class.java)
        NBCAdView(context).also {
            adView.addView(it)
            it.setAdSize(AdSize.BANNER)
                .setAdUnit("live")
                .setContentUrl("/tve")
                .setAdListener(adListener)
                .loadAd()
        }
    }
}
