/*
 * Takes its texts from page 0 of the manifest's onboarding pages, falling back to string resources
 * when the page or text is missing. Once the activity exists it loads the news-alert tags and
 * builds the chip adapter from the first list delivered, together with the weather-alert list and
 * the current notification permission. Each chip tap rechecks that permission, passes it to the
 * adapter and, when it is off, shows the permission dialog. The onboarding button moves on through
 * the shared onboarding view model.
 */
package com.cylara.news.onboarding

import android.os.Bundle
import android.text.SpannableString
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.data.room.model.Tag
import com.cylara.news.fragment.NbcNotificationPermissionDialog
import com.cylara.news.interfaces.AlertCheckedCallback

/**
 * First onboarding page: the news-alert topics and weather-alert types as chips to pick; the
 * choices are applied when the live TV page is reached.
 */
class OnboardingAlertsFragment : OnboardingFragment(), AlertCheckedCallback {

    companion object {
        @JvmStatic
        fun newInstance() =
                OnboardingAlertsFragment()
                        .apply {
                            arguments = Bundle()
                        }
    }

    /**
     * Keeps the overlay event to one per fragment instance.
     */
    private var isOverlayCallSent = false

    /**
     * Read once on first use; a manifest that changes afterwards is not seen.
     */
    private val onboardingPage by lazy {
        onboardingViewModel.manifest?.onboarding?.onboardingPages?.getOrNull(0)
    }

    override val headlineText: String?
        get() = onboardingPage?.pageTitle ?: getString(R.string.onboarding_alerts_title)

    override val messageText: SpannableString?
        get() = SpannableString(onboardingPage?.pageMessage?.takeIf { it.isNotEmpty() }
                ?: getString(R.string.onboarding_alerts_message))

    override val messageFlavorText: String?
        get() = onboardingPage?.pageFlavorMessage

    override val gifRes: Int
        get() = 0

    /** The topics list takes the image's place. */
    override val imagePlaceHolderResId: Int?
        get() = null

    override val gifStartObserver: Observer<Int>?
        get() = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = context ?: return
        // A new alerts view model is made each time the activity is created; it is not kept in a
        // field.
        val alertsViewModel = OnBoardingAlertsViewModel(context, this, onboardingViewModel)
        onboardingAlertList.visibility = View.VISIBLE
        onboardingAlertList.layoutManager = LinearLayoutManager(context)
        val tagsLiveData = alertsViewModel.getNewsAlertList()
        tagsLiveData.observe(viewLifecycleOwner, object : Observer<List<Tag>> {
            override fun onChanged(value: List<Tag>) {
                // The list is built once; later changes come from the chips themselves.
                tagsLiveData.removeObserver(this)
                val adapter = OnboardingAlertsAdapter(value.toMutableList(), alertsViewModel.getTwcAlertList(), alertsViewModel)
                // Gives the chips the permission state as it is when the list is first built.
                adapter.setNotificationsEnabled(NotificationManagerCompat.from(context).areNotificationsEnabled())
                onboardingAlertList.adapter = adapter
            }
        })
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        // The page becomes visible to the user; only the first such time is tracked.
        if (!isOverlayCallSent && visible) {
            AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("Onboarding Alerts Setting"))
            isOverlayCallSent = true
        }
    }

    /**
     * Chips can be switched only while notifications are allowed; otherwise the user is asked to
     * allow them.
     */
    override fun onAlertItemClicked(): Boolean {
        val context = context ?: return false
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        (onboardingAlertList.adapter as? OnboardingAlertsAdapter)?.setNotificationsEnabled(enabled)
        if (!enabled) {
            NbcNotificationPermissionDialog().show(childFragmentManager, NbcNotificationPermissionDialog::class.java.simpleName)
        }
        return enabled
    }

    override fun onClick(v: View?) {
        // Other clicks are ignored.
        if (v?.id == R.id.onboardingButton) {
            onboardingViewModel.goToNext()
        }
    }
}
