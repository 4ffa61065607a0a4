package com.cylara.news.weather.forecast

import android.view.ViewTreeObserver

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import com.cylara.news.databinding.WeatherCurrentConditionsLayoutBinding
import com.cylara.news.view.NBCAdView

/**
 * Checks a loaded custom weather ad on its first layout. An ad that takes up space counts as sold,
 * which switches the phone overview to the weather background (WeatherOverviewViewModel.isAdSold);
 * an ad that lays out with no height is reported to its listener as failed.
 */
class GlobalLayoutListener(
    private val adView: NBCAdView,
    private val adListener: NBCAdView.NBCAdListener
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Layout passes before the ad is measured are skipped.
        if (!adView.isLaidOut) {
            return
        }
        // Removed once the ad has been measured, so the check runs once per loaded ad.
        adView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // A loaded ad that lays out at zero height filled no space and counts as unsold.
        val isAdShown = adView.height > 0
        // The ad sits inside the overview row; its binding holds the overview view model.
        val binding: ViewDataBinding? = DataBindingUtil.findBinding(adView)
        // Any other binding, or none, leaves isAdSold as it was; so does a null view model.
        if (binding is WeatherCurrentConditionsLayoutBinding) {
            binding.viewModel?.isAdSold = isAdShown
        }
        // Reported after isAdSold has been set false.
        if (!isAdShown) {
            adListener.onAdFailed()
        }
    }
}
