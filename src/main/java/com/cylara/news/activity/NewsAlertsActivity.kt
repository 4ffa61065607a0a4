/*
 * Lists news alert tags in a RecyclerView, loaded once from the UATagsManager LiveData for this
 * release. The adapter is built with this activity and the current notification setting. The
 * activity also implements AlertCheckedCallback: onAlertItemClicked returns true only when system
 * notifications are on, and otherwise shows the permission dialog and returns false.
 */
package com.cylara.news.activity

import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.adapter.NewsTagAdapter
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.data.room.model.Tag
import com.cylara.news.databinding.ActivityNewsAlertsBinding
import com.cylara.news.fragment.NbcNotificationPermissionDialog
import com.cylara.news.interfaces.AlertCheckedCallback
import com.cylara.news.other.UATagsManager

class NewsAlertsActivity : NbcActivity(), AlertCheckedCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding =
            setContentViewBinding(R.layout.activity_news_alerts, 0) as ActivityNewsAlertsBinding

        showHomeButtonWithShadow()

        // The title is upper-cased in code, using the default locale.
        toolbar?.title = getString(R.string.alert_news_title).toUpperCase()
        toolbar?.setNavigationIcon(R.drawable.ic_back_arrow)

        val tagLiveData = UATagsManager.getInstance().getTagsForThisRelease()
        tagLiveData
            .observe(
                this,
                object : Observer<List<Tag>> {
                    // An anonymous object rather than a lambda is used so that this inside
                    // onChanged refers to the observer being removed.
                    override fun onChanged(tags: List<Tag>) {
                        // The tag list is only needed once
                        tagLiveData.removeObserver(this)
                        // A mutable copy is handed over, so the adapter can change its list
                        // without touching the LiveData value.
                        val adapter = NewsTagAdapter(this@NewsAlertsActivity, tags.toMutableList())
                        binding.tagsRecyclerView.adapter = adapter
                        // The notification status is read only here, at first load; because the
                        // observer is removed, it is not re-read when the user returns from
                        // settings.
                        adapter.setNotificationsEnabled(areNotificationsEnabled(this@NewsAlertsActivity))

                        // Logged once per successful load, not on every emission.
                        AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("alerts segmentation"))
                    }
                }
            )
    }

    override fun onAlertItemClicked(): Boolean {
        return if (areNotificationsEnabled(this)) {
            true
        } else {
            // The dialog is tagged with its simple class name.
            NbcNotificationPermissionDialog().show(
                supportFragmentManager,
                NbcNotificationPermissionDialog::class.java.simpleName
            )
            false
        }
    }

    private fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
