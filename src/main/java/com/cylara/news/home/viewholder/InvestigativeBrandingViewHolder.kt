/*
 * Extends the submit-tip holder with investigative branding. When constructed, it loads a logo
 * from a manifest URL and, on tablets, sets up the tip contact buttons and the portrait and
 * landscape banners. The superclass constructor runs first, so its button fields exist before this
 * init, and its updateContent still applies on each bind. After construction, only
 * onConfigurationChanged changes anything here: it re-runs the banner toggle so the banners follow
 * rotation.
 */
package com.cylara.news.home.viewholder

import android.content.res.Configuration
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.other.UrlHelper
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils

class InvestigativeBrandingViewHolder(itemView: View) : InvestigativeSubmitTipWideButtonViewHolder(itemView) {
    init {

        val manifest = ManifestUtils.getInstance().manifest
        val investigationLogoUrl = manifest.appUrls.iteamBranding
        // The manifest's branding URL is made valid and given the market site key as a parameter.
        // An empty result skips both logo views.
        val logoUrl = UrlHelper.addParams(UrlHelper.makeValidUrl(investigationLogoUrl), manifest.marketSiteKey)
        if (logoUrl.isNotEmpty()) {
            val logoImageView = itemView.findViewById<View>(R.id.investigation_branding_logo_imageview) as SimpleDraweeView
            logoImageView.setImageURI(logoUrl)
            // The landscape logo view is optional in the layout, hence the nullable cast and safe
            // call.
            val imageViewLandscape = itemView.findViewById<View>(R.id.investigation_branding_logo_imageview_land) as SimpleDraweeView?
            imageViewLandscape?.setImageURI(logoUrl)
        }

        // Phones skip this whole block and leave button listeners and contact visibility to the
        // superclass's updateContent.
        if (DeviceInfo.isDeviceATablet(itemView.context)) {
            val sendEmailButton = itemView.findViewById<View>(R.id.send_email_button) as LinearLayout?
            val callButton = itemView.findViewById<View>(R.id.call_button) as LinearLayout?
            val tipTextOne = itemView.findViewById<View>(R.id.tip_text_one) as TextView?
            val tipTextTwo = itemView.findViewById<View>(R.id.tip_text_two) as TextView?
            val callButtonDesc = itemView.findViewById<View>(R.id.call_button_desc) as TextView?
            val emailButtonDesc = itemView.findViewById<View>(R.id.email_button_desc) as TextView?

            sendEmailButton?.setOnClickListener(this)
            callButton?.setOnClickListener(this)

            val color = ContextCompat.getColor(itemView.context, R.color.search_hint_text_color)
            tipTextOne?.setTextColor(color)
            tipTextTwo?.setTextColor(color)
            callButtonDesc?.setTextColor(color)
            emailButtonDesc?.setTextColor(color)
            updateBannerVisibility(itemView)

            // Hide the email and call options when no contact is set.
            val section = NavigationManager.getInstance().section
            // Telemundo builds take the address from a string resource instead of the current
            // section's email contact.
            val email = if (NbcNews.isTelemundo()) itemView.context.getString(R.string.submit_tip_mail_link) else section.emailContact
            // This only hides the button. updateContent recomputes both buttons' visibility on
            // every bind.
            if (email.isEmpty()) {
                sendEmailButton?.visibility = View.GONE
            }
            val phone = section.phoneContact
            if (phone.isEmpty()) {
                callButton?.visibility = View.GONE
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
        super.onConfigurationChanged(newConfig, position)
        updateBannerVisibility(itemView)
    }

    /**
     * Both banner ids must exist in the layout, because the views are used without a null check.
     * Exactly one banner is visible: in landscape, the portrait banner is GONE and the landscape
     * one is VISIBLE.
     */
    private fun updateBannerVisibility(itemView: View) {
        val bannerPortrait = itemView.findViewById<View>(R.id.investigation_branding_banner_portrait)
        val bannerLandscape = itemView.findViewById<View>(R.id.investigation_branding_banner_landscape)
        val inLandscape = DeviceInfo.isDeviceInLandscapeOrientation()
        bannerPortrait.visibility = if (inLandscape) View.GONE else View.VISIBLE
        bannerLandscape.visibility = if (inLandscape) View.VISIBLE else View.GONE
    }
}
