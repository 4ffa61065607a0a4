/*
 * Binds a home-screen live TV call-to-action row. A caller stores a schedule with setTvSchedules,
 * and updateContent then fills the title, optional description and watch-live label from that
 * schedule's program. The schedule is kept between calls, so setTvSchedules must run before
 * updateContent for the program to show instead of the generic label. A tap anywhere on the row
 * opens live TV and records two analytics events.
 */
package com.cylara.news.home.viewholder

import android.view.View
import android.widget.TextView

import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.model.tve.TvSchedule
import com.cylara.news.other.Launcher
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NbcRecyclerView

class LiveEmbedViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {

    private var topTvSchedule: TextView? = null
    private var watchLiveText: TextView? = null
    private var programDescription: TextView? = null
    private var tvSchedule: TvSchedule? = null
    /**
     * Read once at construction; it decides both whether the description view is looked up and
     * whether the label text is rewritten.
     */
    private var isTablet: Boolean = DeviceInfo.isDeviceATablet(itemView.context)

    init {

        this.topTvSchedule = itemView.findViewById<View>(R.id.cta_tvSchedules) as TextView
        this.watchLiveText = itemView.findViewById<View>(R.id.text_watch_live) as TextView

        // On phones programDescription stays null, so updateContent skips the whole description
        // block.
        if (isTablet) {
            this.programDescription =
                itemView.findViewById<View>(R.id.cta_description) as TextView?
        }
        itemView.setOnClickListener(this)
    }

    fun setTvSchedules(tvSchedules: TvSchedule?) {
        this.tvSchedule = tvSchedules

    }

    override fun updateContent(position: Int) {
        val program = tvSchedule?.program
        // A null schedule and a schedule without a program both fall back to the generic live TV
        // string.
        if (program == null) {
            topTvSchedule!!.setText(R.string.live_tv)
        } else {
            topTvSchedule!!.text = program.title
            if (programDescription != null) {
                programDescription!!.text = program.shortDescription
                // The text is read back from the view, so the check uses what the view actually
                // holds; a null or empty short description leaves the view GONE.
                val text = programDescription!!.text
                programDescription!!.visibility =
                    if (text != null && text.isNotEmpty()) View.VISIBLE else View.GONE
            }

            // The label is rewritten only on tablets or when NbcNews.isTelemundo() is true;
            // otherwise it keeps the text from the layout.
            if (isTablet || NbcNews.isTelemundo()) {
                watchLiveText!!.text = itemView.context.getString(R.string.watch_live_caps) + ": "
            }
        }
    }

    override fun onClick(view: View) {
        // The cast requires the row to be shown inside an NbcActivity, or it throws
        // ClassCastException.
        Launcher.launchLiveTv(view.context as NbcActivity)
        AnalyticsManager.getInstance().trackAction(
            "watch live call to action button on homescreen",
            "app tv everywhere"
        )
        AnalyticsManager.getInstance().trackOverlayAsAction(
            OverlayAction(
                "Watch Live TV Now"
            )
        )
    }

}
