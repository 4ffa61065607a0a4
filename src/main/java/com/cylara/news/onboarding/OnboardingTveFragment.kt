package com.cylara.news.onboarding

import android.os.Bundle
import android.text.SpannableString
import android.view.View
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction

/**
 * Last onboarding page: introduces live TV; its button ends the onboarding flow.
 */
class OnboardingTveFragment : OnboardingFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
                OnboardingTveFragment()
                        .apply {
                            arguments = Bundle()
                        }

        /** The value of OnboardingViewModel.shouldStartGif while this page shows. */
        private const val PAGE_POSITION = 2
    }

    private var isOverlayCallSent = false

    private val onboardingPage by lazy {
        onboardingViewModel.manifest?.onboarding?.onboardingPages?.getOrNull(2)
    }

    private val startGifObserver = Observer<Int> { position ->
        if (position == PAGE_POSITION) {
            setGifControllerListener()
        }
    }

    override val headlineText: String?
        get() = onboardingPage?.pageTitle ?: getString(R.string.onboarding_tve_title)

    override val messageText: SpannableString?
        get() = SpannableString(onboardingPage?.pageMessage?.takeIf { it.isNotEmpty() }
                ?: getString(R.string.onboarding_tve_message))

    override val messageFlavorText: String?
        get() = onboardingPage?.pageFlavorMessage

    override val gifRes: Int
        get() = R.raw.onboarding_tve

    override val imagePlaceHolderResId: Int?
        get() = R.drawable.onboardingtve

    override val gifStartObserver: Observer<Int>?
        get() = startGifObserver

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (!isOverlayCallSent && visible) {
            AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("Onboarding Live TV"))
            isOverlayCallSent = true
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.onboardingButton) {
            AnalyticsManager.getInstance().trackAction("onboarding complete", "onboarding")
            onboardingViewModel.goToNext()
        }
    }
}
