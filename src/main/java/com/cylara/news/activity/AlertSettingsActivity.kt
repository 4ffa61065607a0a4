/*
 * Shows alert settings as one list that combines the tags from UATagsManager with fixed alert rows
 * built from string arrays. onCreate observes the tag LiveData only once, then builds the adapter
 * and tells it whether notifications are enabled. onAlertItemClicked returns true when
 * notifications are on; otherwise it shows a permission dialog and returns false. Each pause calls
 * alertUtils.registerTwcAlerts.
 */
package com.cylara.news.activity

import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer

import com.cylara.news.R
import com.cylara.news.adapter.CustomizeTagAdapter
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.data.room.model.Tag
import com.cylara.news.databinding.ActivityAlertSettingsBinding
import com.cylara.news.fragment.NbcNotificationPermissionDialog
import com.cylara.news.interfaces.AlertCheckedCallback
import com.cylara.news.other.TwcAlertsViewModel
import com.cylara.news.other.UATagsManager

class AlertSettingsActivity : NbcActivity(), AlertCheckedCallback {
    /**
     * Pairs the two arrays by index, so subtitles needs at least as many entries as titles or the
     * lookup throws ArrayIndexOutOfBoundsException; for example, 3 titles with 3 subtitles give 3
     * rows. The list is built lazily, on first use inside the tag observer.
     */
    private val twcAlertsItems by lazy {
        val titles = resources.getStringArray(R.array.twc_alert_settings_titles)
        val subtitles = resources.getStringArray(R.array.twc_alert_settings_subtitles)

        return@lazy ArrayList<TwcAlertsViewModel>().apply {
            titles.onEachIndexed { index, title ->
                add(
                    TwcAlertsViewModel().apply {
                        this.title = title
                        subtitle = subtitles[index]
                    }
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = setContentViewBinding<ActivityAlertSettingsBinding>(R.layout.activity_alert_settings, 0)
        showHomeButtonWithShadow()
        toolbar?.title = getString(R.string.alert_settings)
        val tagLiveData = UATagsManager.getInstance().getTagsForThisRelease()
        tagLiveData.observe(this, object : Observer<List<Tag>> {
            override fun onChanged(tags: List<Tag>) {
                // Only the first emission is needed to build the list
                tagLiveData.removeObserver(this)
                // toMutableList gives the adapter its own copy rather than the list held by the
                // LiveData.
                val customizeTagAdapter = CustomizeTagAdapter(this@AlertSettingsActivity, tags.toMutableList(), twcAlertsItems)
                binding.tagsRecyclerView.adapter = customizeTagAdapter
                // Checked once when the adapter is built; onAlertItemClicked checks again on every
                // call.
                customizeTagAdapter.setNotificationsEnabled(areNotificationsEnabled(this@AlertSettingsActivity))
                AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("alerts segmentation"))
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, not only when the screen finishes, so it also happens when the app
        // goes to the background.
        alertUtils.registerTwcAlerts()
    }

    override fun onAlertItemClicked(): Boolean {
        // True lets the caller go ahead; false means the permission dialog was shown instead.
        if (areNotificationsEnabled(this)) return true
        NbcNotificationPermissionDialog().show(supportFragmentManager, NbcNotificationPermissionDialog::class.java.simpleName)
        return false
    }

    private fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
