/*
 * Shows an about-us screen that hosts a ContactUsFragment in a container built in code. Callers
 * start it through getIntent, which packs the NavigationMenu the fragment needs, and onCreate
 * reads that menu back and adds the fragment at most once.
 */
package com.cylara.news.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout

import com.cylara.news.R
import com.cylara.news.fragment.ContactUsFragment
import com.cylara.news.model.NavigationMenu

import java.util.Locale

class AboutUsActivity : NbcActivity() {
    companion object {
        private val fragmentTag: String = ContactUsFragment::class.java.simpleName
        private const val ARGS_NAVIGATION_MENU = "args_navigation_menu"
        /**
         * The menu goes in as a Parcelable extra under ARGS_NAVIGATION_MENU, the same key onCreate
         * reads it back with.
         */
        fun getIntent(context: Context, navigationMenu: NavigationMenu): Intent {
            return Intent(context, AboutUsActivity::class.java)
                .putExtra(ARGS_NAVIGATION_MENU, navigationMenu)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = FrameLayout(this).apply {
            // This id must match the container named in the fragment transaction below, and the
            // fragment manager uses it to put a restored fragment back after recreation.
            id = R.id.contact_us_container
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(view, 0)
        toolbar?.title = getString(R.string.about_us).uppercase(Locale.getDefault())
        showHomeButtonWithShadow()

        // After recreation the fragment manager restores the fragment under fragmentTag, so this
        // check stops a second copy from being added. If the extras or the menu are absent, no
        // fragment is added and the container stays empty.
        if (supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
            intent.extras?.also { extras ->
                (extras.getParcelable<NavigationMenu>(ARGS_NAVIGATION_MENU))?.also {
                    supportFragmentManager.beginTransaction()
                        .add(R.id.contact_us_container, ContactUsFragment.newInstance(it), fragmentTag)
                        .commit()
                }
            }
        }
    }
}
