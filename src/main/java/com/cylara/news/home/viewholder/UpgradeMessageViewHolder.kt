/*
 * Shows an upgrade prompt whose wording comes from ManifestUtils, with separate phone and tablet
 * texts. The update button records an analytics action and opens the app's Play Store link.
 */
package com.cylara.news.home.viewholder

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.other.Launcher
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.NbcRecyclerView

class UpgradeMessageViewHolder(itemView: View) :
    NbcRecyclerView.ViewHolder(itemView),
    View.OnClickListener {

    private val updateMessageTextView: TextView =
        itemView.findViewById(R.id.upgrade_message_text)
    /**
     * Typed as nullable, so a layout without this view leaves it null and updateContent skips it.
     */
    private val updateSubMessageTextView: TextView? =
        itemView.findViewById(R.id.upgrade_sub_message_text)

    init {
        val updateVersionButton = itemView.findViewById<Button>(R.id.update_version_button)
        updateVersionButton.setOnClickListener(this)
    }

    override fun updateContent(position: Int) {
        // Any device DeviceInfo does not class as a phone gets the tablet texts, including the
        // sub-message; on phones the sub-message is never set.
        if (DeviceInfo.isDeviceAPhone(itemView.context)) {
            updateMessageTextView.text = ManifestUtils.getInstance().updateTextPhone
        } else {
            updateMessageTextView.text = ManifestUtils.getInstance().updateTextTablet
            updateSubMessageTextView?.text = ManifestUtils.getInstance().updateSubTextTablet
        }
    }

    override fun onClick(view: View) {
        AnalyticsManager.getInstance().trackAction("upgrade msg button",
            "upgrade")
        // The cast requires the holder's view to be inside an NbcActivity.
        Launcher.launchPlayStoreLink(view.context as NbcActivity)
    }
}
