/*
 * Hosts the full TV schedule screen. It styles the toolbar with a black background, a back arrow
 * and a left-aligned title, then fills the fragment container with a TveScheduleFragment created
 * with true. Other screens open it through getIntent.
 */
package com.cylara.news.tve.schedule

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.cylara.news.R
import com.cylara.news.activity.NbcActivity

class TveScheduleActivity : NbcActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tve_schedule, 0)
        showHomeButtonWithShadow()
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_tve))
        toolbar?.apply {
            title = getString(R.string.full_tv_schedule)
            setBackgroundColor(ContextCompat.getColor(this@TveScheduleActivity, R.color.black))
            setTitleTextColor(ContextCompat.getColor(this@TveScheduleActivity, R.color.tve_text_color))
            titleLeftAlign()
        }
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, TveScheduleFragment.newInstance(true)).commit()
    }

    companion object {
        /**
         * JvmStatic lets Java callers write TveScheduleActivity.getIntent without going through
         * Companion.
         */
        @JvmStatic
        fun getIntent(context: Context): Intent = Intent(context, TveScheduleActivity::class.java)
    }
}
