/*
 * Shows email and call buttons for sending a tip and launches the matching mail or phone action
 * when one is tapped. updateContent sets the listeners and visibility on each bind from the
 * current section's contacts. onClick reads those contacts again at tap time.
 */
package com.cylara.news.home.viewholder

import android.view.View
import android.widget.LinearLayout
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.other.Launcher
import com.cylara.news.view.NbcRecyclerView

open class InvestigativeSubmitTipWideButtonViewHolder(itemView: View)
    : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val sendMailButton = itemView.findViewById<View>(R.id.send_email_button) as LinearLayout?
    private val callButton = itemView.findViewById<View>(R.id.call_button) as LinearLayout?

    override fun updateContent(position: Int) {
        sendMailButton?.setOnClickListener(this)
        callButton?.setOnClickListener(this)
        val section = NavigationManager.getInstance().section
        val email = if (NbcNews.isTelemundo()) itemView.context.getString(R.string.submit_tip_mail_link) else section.emailContact
        // A button shows only when its contact is non-empty, so a section without a phone number
        // gets a hidden call button.
        sendMailButton?.visibility = if (email.isNotEmpty()) View.VISIBLE else View.GONE
        val phone = section.phoneContact
        callButton?.visibility = if (phone.isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.call_button -> {
                // The view's context must be an NbcActivity, or the cast fails.
                val activity = view.context as NbcActivity
                Launcher.launchCallActivity(activity, NavigationManager.getInstance().section.phoneContact)
            }
            R.id.send_email_button -> {
                // Pass in an explicit message subject.
                val activity = view.context as NbcActivity
                // For Telemundo, a leading mailto: is stripped from the resource string so only
                // the address is passed on. A string without that prefix passes unchanged.
                val email = if (NbcNews.isTelemundo()) view.context.getString(R.string.submit_tip_mail_link).removePrefix("mailto:") else NavigationManager.getInstance().section.emailContact
                Launcher.launchMailActivity(activity, email,
                        view.context.getString(R.string.submit_tip_mail_subject_string))
            }
        }
    }
}
