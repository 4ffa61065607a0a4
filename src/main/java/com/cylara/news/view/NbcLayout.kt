/*
 * Inflates a loading and retry panel and switches it between three states: loading (progress bar
 * only), retry (button only) and alert (button plus message). The owner picks a state with
 * enableRetryButton, disableRetryButton or enableAlertMessage, and registers an OnRefreshListener.
 * A button tap logs an analytics event when the no-content message is showing, switches the panel
 * to loading and then calls the listener. Configuration changes are forwarded by hand to every
 * child view.
 */
package com.cylara.news.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager

class NbcLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

    private lateinit var progressBar: ProgressBar
    private lateinit var tryAgainTextView: TextView
    private lateinit var retryButton: Button
    private var onRefreshListener: OnRefreshListener? = null

    /**
     * The button and the progress bar both start GONE, so only the message text, as the layout
     * defines it, can show until a state method is called.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.nbc_layout, this, true)
        retryButton = findViewById(R.id.refresh_button)
        progressBar = findViewById(R.id.progress_bar)
        tryAgainTextView = findViewById(R.id.try_again_text)
        retryButton.visibility = View.GONE
        retryButton.setOnClickListener {
            // Taps do nothing until a listener is set. The message is checked before
            // disableRetryButton hides the text.
            onRefreshListener?.let {
                if (context.getString(R.string.info_no_content)
                        .equals(tryAgainTextView.text.toString(), ignoreCase = true)
                ) {
                    // enableRetryButton leaves the text INVISIBLE, so the event is sent only when
                    // enableAlertMessage has shown the no-content message.
                    if (tryAgainTextView.visibility == View.VISIBLE) {
                        AnalyticsManager.getInstance().trackAction("content refresh", "data error")
                    }
                }
                disableRetryButton()
                onRefreshListener?.onRefresh()
            }
        }
        progressBar.indeterminateDrawable.setColorFilter(
            resources.getColor(R.color.navy_blue),
            PorterDuff.Mode.SRC_IN
        )
        progressBar.visibility = View.GONE
    }

    fun enableRetryButton() {
        retryButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        tryAgainTextView.visibility = View.INVISIBLE
    }

    fun disableRetryButton() {
        retryButton.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        tryAgainTextView.visibility = View.INVISIBLE
    }

    fun enableAlertMessage(message: String) {
        progressBar.visibility = View.GONE
        retryButton.visibility = View.VISIBLE
        tryAgainTextView.visibility = View.VISIBLE
        tryAgainTextView.text = message
    }

    /**
     * Runs this view's own onConfigurationChanged first, then passes the same configuration to
     * each non-null child in index order.
     */
    override fun dispatchConfigurationChanged(newConfig: Configuration) {
        onConfigurationChanged(newConfig)
        (0 until childCount).filter { getChildAt(it) != null }.forEach {
            getChildAt(it).dispatchConfigurationChanged(newConfig)
        }
    }

    interface OnRefreshListener {
        fun onRefresh()
    }

    fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    fun setRefreshListener(refreshListener: OnRefreshListener?) {
        onRefreshListener = refreshListener
    }
}
