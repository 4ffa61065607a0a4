/*
 * Feeds a ListView with alert inbox rows built from a list of Urban Airship rich push messages.
 * updateData rebuilds the row list and inserts a single ad placeholder. getView then renders
 * message rows with title, relative send time, unread dot and an optional delete check box, or
 * hands the placeholder to getAdView. The one NBCAdView is kept in nbcAdView and moved between
 * recycled containers rather than recreated.
 */
package com.cylara.news.alertsinbox

import android.content.Context
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdSize
import com.cylara.news.R
import com.cylara.news.utils.AdUtils
import com.cylara.news.view.NBCAdView
import com.urbanairship.richpush.RichPushMessage

/**
 * Rows of the alerts inbox: the messages, newest first, with one ad row after the first few
 * messages.
 */
class AlertsInboxAdapter(private val context: Context) : BaseAdapter() {

    /**
     * One row: a message, or the ad row when richPushMessage is null.
     */
    class Item(val richPushMessage: RichPushMessage?)

    private val items = ArrayList<Item>()

    /** Shows a check box on each message row, to pick messages to delete. */
    var showDeleteCheckBoxes = false

    /** The ad of the ad row; created when the row is first shown. */
    var nbcAdView: NBCAdView? = null

    /**
     * Messages keep the given order; the ad goes at HOME_SCREEN_AD_POSITION, or at the end when
     * there are fewer messages, e.g. 2 messages and a larger position give index 2, after both. An
     * empty list gives no rows at all, ad included.
     */
    fun updateData(messages: ArrayList<RichPushMessage>) {
        items.clear()
        messages.mapTo(items) { Item(it) }
        if (messages.isNotEmpty()) {
            items.add(minOf(AdUtils.HOME_SCREEN_AD_POSITION, messages.size), Item(null))
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Item = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * Separate view types make ListView hand getView a recycled view of the same kind, either a
     * message layout or an ad container.
     */
    override fun getItemViewType(position: Int): Int =
            if (items[position].richPushMessage == null) VIEW_TYPE_AD else VIEW_TYPE_MESSAGE

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message = items[position].richPushMessage ?: return getAdView(convertView)
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.alerts_inbox_item, parent, false)
        val title = view.findViewById<TextView>(R.id.inbox_item_title)
        val date = view.findViewById<TextView>(R.id.inbox_item_date)
        val unreadIndicator = view.findViewById<View>(R.id.inbox_item_unread_indicator)
        val checkBox = view.findViewById<CheckBox>(R.id.inbox_item_checkbox)

        title.text = message.title
        date.text = DateUtils.getRelativeTimeSpanString(message.sentDateMS, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS)
        unreadIndicator.visibility = if (message.isRead) View.INVISIBLE else View.VISIBLE
        checkBox.visibility = if (showDeleteCheckBoxes) View.VISIBLE else View.GONE
        // Clears ticks that a recycled row kept from an earlier delete session once the boxes are
        // hidden.
        if (!showDeleteCheckBoxes) {
            checkBox.isChecked = false
        }
        return view
    }

    private fun getAdView(convertView: View?): View {
        val container = convertView as? FrameLayout ?: FrameLayout(context)
        val adView = nbcAdView ?: NBCAdView(context).also {
            nbcAdView = it
            it.setAdSize(AdSize.MEDIUM_RECTANGLE)
                    .setAdUnit(AD_UNIT)
                    .setContentUrl(AD_PATH)
                    .loadAd()
        }
        // A view can have only one parent, so the shared ad view is detached from its previous
        // container before joining this one; if it is already here nothing is touched.
        if (adView.parent !== container) {
            (adView.parent as? ViewGroup)?.removeView(adView)
            container.removeAllViews()
            container.addView(adView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        return container
    }

    companion object {
        private const val VIEW_TYPE_MESSAGE = 0
        private const val VIEW_TYPE_AD = 1
        private const val AD_UNIT = "alerts"
        private const val AD_PATH = "/alerts"
    }
}
