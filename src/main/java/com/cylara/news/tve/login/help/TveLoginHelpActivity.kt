/*
 * Shows the sign-in help screen inside a toolbar with a back arrow, styled differently on large
 * tablets. onCreate sets the layout first and then styles the action bar and toolbar. When the
 * configuration changes, only the root view's padding is updated.
 */
package com.cylara.news.tve.login.help

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.utils.DeviceInfo

class TveLoginHelpActivity : NbcActivity() {

    companion object {

        /**
         * Builds an explicit intent for this screen with no extras, so callers have nothing to
         * pass.
         */
        @JvmStatic
        fun getIntent(context: Context): Intent {
            return Intent(context, TveLoginHelpActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tve_sign_in_help, 0)
        showHomeButtonWithShadow()
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(ContextCompat.getDrawable(this@TveLoginHelpActivity, R.drawable.ic_back_arrow_tve))
        }
        toolbar?.apply {
            // Tablets larger than 7 inches get a rounded toolbar background, and all other devices
            // get a flat black bar.
            if (DeviceInfo.isAbove7inchTablet(this@TveLoginHelpActivity)) {
                setBackgroundResource(R.drawable.tve_toolbar_rounded_background)
            } else {
                setBackgroundColor(ContextCompat.getColor(this@TveLoginHelpActivity, R.color.black))
            }
            title = getString(R.string.how_to_sign_in)
            titleLeftAlign()
        }
        setTitleTextColor(ContextCompat.getColor(this@TveLoginHelpActivity, R.color.tve_text_color))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The root view may be missing, so padding is applied only when it exists. The three
        // dimensions are read again because resource qualifiers can give different values in the
        // new configuration. Start and end padding share one value.
        findViewById<View>(R.id.root_view)?.let { rootView ->
            val leftRightPadding = resources.getDimensionPixelSize(R.dimen.tve_login_left_right_padding)
            val topPadding = resources.getDimensionPixelSize(R.dimen.tve_login_top_padding)
            val bottomPadding = resources.getDimensionPixelSize(R.dimen.tve_login_bottom_padding)
            rootView.setPaddingRelative(leftRightPadding, topPadding, leftRightPadding, bottomPadding)
        }
    }
}
