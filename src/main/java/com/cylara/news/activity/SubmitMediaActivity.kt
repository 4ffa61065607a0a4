/*
 * Hosts SubmitMediaFragment in a full-screen FrameLayout built in code instead of inflated from a
 * layout. The fragment is first looked up by tag, so a recreated activity keeps the restored
 * instance instead of adding a second one on top. Back presses go to the fragment first. getIntent
 * builds the launch intent for callers.
 */
package com.cylara.news.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.fragment.SubmitMediaFragment

class SubmitMediaActivity : NbcActivity() {

    private var submitMediaFragment: SubmitMediaFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val container = FrameLayout(this)
        // The fragment transaction and later state restoration both locate the container by this
        // id.
        container.id = R.id.submit_media_container
        container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        setContentView(container, 0)

        toolbar?.title = getString(R.string.submit_media_activity_toolbar_title).toUpperCase()

        showHomeButtonWithShadow()

        // On recreation the fragment manager has already re-attached the fragment under this tag.
        submitMediaFragment = supportFragmentManager.findFragmentByTag(fragmentTag) as SubmitMediaFragment?

        if (submitMediaFragment == null) {
            submitMediaFragment = SubmitMediaFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.submit_media_container, submitMediaFragment!!, fragmentTag)
                .commit()
        }

        // Runs on every onCreate, including configuration-change recreations.
        AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("UGC: Submit Form"))
    }

    override fun onBackPressed() {
        // True means the fragment consumed the press, so the activity stays open.
        if (submitMediaFragment?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    companion object {
        private val fragmentTag = SubmitMediaFragment::class.java.simpleName

        fun getIntent(context: Context) = Intent(context, SubmitMediaActivity::class.java)
    }
}
