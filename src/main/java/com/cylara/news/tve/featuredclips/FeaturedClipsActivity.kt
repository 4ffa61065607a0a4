/*
 * Hosts the full featured clips list: it styles the toolbar with a black background and a
 * left-aligned title, then places a FeaturedClipsFragment built with the show-all flag set to true
 * into the fragment container.
 */
package com.cylara.news.tve.featuredclips

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.cylara.news.R
import com.cylara.news.activity.NbcActivity

class FeaturedClipsActivity : NbcActivity() {
    companion object {
        private val fragmentTag = FeaturedClipsFragment::class.java.simpleName

        /**
         * Used by the view-all row of the preview list to open this screen.
         */
        @JvmStatic
        fun getIntent(context: Context): Intent {
            return Intent(context, FeaturedClipsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_featured_clips, 0)
        showHomeButtonWithShadow()
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_tve))
        toolbar?.apply {
            title = getString(R.string.news_videos)
            setBackgroundColor(ContextCompat.getColor(this@FeaturedClipsActivity, R.color.black))
            setTitleTextColor(ContextCompat.getColor(this@FeaturedClipsActivity, R.color.tve_text_color))
            titleLeftAlign()
        }
        // The tag check keeps a fragment restored after recreation in place, so a second copy is
        // not stacked on top of it.
        if (supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, FeaturedClipsFragment.newInstance(true), fragmentTag).commit()
        }
    }
}
