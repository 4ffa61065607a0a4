/*
 * Extends the app-compat Toolbar with an inflated title block that holds a text title and a
 * station branding image. Only one of the two is meant to be in view at a time: the visible one
 * sits at translationY 0, and the other is shifted a full bar height up or down, outside the bar.
 * The title block's width also changes. Wrap-content lets the CENTER gravity centre it, and
 * match-parent lets the children's own RelativeLayout rules place them. Taps on either view go to
 * a single OnTitleClickListener.
 */
package com.cylara.news.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cylara.news.R

class NbcToolBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.toolbarStyle) :
    Toolbar(context, attrs, defStyleAttr), View.OnClickListener {

    var weatherMenuWidth = 0
    private val toolbarTitleLayout: RelativeLayout
    private val titleView: TextView
    private val stationBranding: ImageView
    private var toolbarContentWidth = 0
    private var titleClickListener: OnTitleClickListener? = null

    init {
        // The bar height comes from a float dimension truncated to whole pixels, so 56.7px becomes
        // 56.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight.toInt())
        val titleLayout: View = LayoutInflater.from(context)
            .inflate(R.layout.toolbar_title_layout, this, true)
        titleView = titleLayout.findViewById(R.id.title)
        stationBranding = titleLayout.findViewById(R.id.station_branding_icon)
        toolbarTitleLayout = titleLayout.findViewById(R.id.toolbar_title_layout)
        // The cast holds because the toolbar generated these params when the inflated block was
        // attached to it. CENTER only has a visible effect while the width is WRAP_CONTENT.
        var toolbarLayoutParams = toolbarTitleLayout.layoutParams as Toolbar.LayoutParams
        toolbarLayoutParams.height = toolbarHeight.toInt()
        toolbarLayoutParams.gravity = Gravity.CENTER
        toolbarTitleLayout.layoutParams = toolbarLayoutParams
        // Records the block's width once, after its first layout, and then unregisters. Later
        // width changes from enableCenterAlign therefore never update toolbarContentWidth.
        toolbarTitleLayout.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                toolbarContentWidth= toolbarTitleLayout.width
                v.removeOnLayoutChangeListener(this)
            }
        })

        titleView.setOnClickListener(this)
        stationBranding.setOnClickListener(this)
    }


    /**
     * Has no backing field, so init can use it even though it is declared below, and each read
     * fetches the dimension again.
     */
    private val toolbarHeight: Float
        get() = resources.getDimension(R.dimen.toolbar_height)

    private val isTopNewsBrandingLeftAlign: Boolean
        get() = resources.getBoolean(R.bool.is_top_news_left_icon)

    private val isWeatherBrandingLeftAlign: Boolean
        get() = resources.getBoolean(R.bool.is_weather_left_icon)

    /**
     * WRAP_CONTENT together with the CENTER gravity set in init centres the block. MATCH_PARENT
     * spans the bar so that start-aligned children sit at its edge. Any right margin is cleared in
     * both cases.
     */
    private fun enableCenterAlign(enableCenter: Boolean) {
        val toolbarLayoutParams = toolbarTitleLayout.layoutParams as LayoutParams
        toolbarLayoutParams.width = if (enableCenter) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        toolbarLayoutParams.rightMargin = 0
        toolbarTitleLayout.layoutParams = toolbarLayoutParams
    }

    /**
     * Makes the title fill its RelativeLayout and start its text at the leading edge, instead of
     * being centred by the wrapping block.
     */
    fun titleLeftAlign() {
        val layoutParams = titleView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        titleView.setGravity(Gravity.START)
        titleView.layoutParams = layoutParams
    }

    /**
     * With a 56px bar, showing the title leaves it at 0 and moves the branding to -56. Hiding it
     * moves the title to +56 and brings the branding back to 0.
     */
    private fun titleVisibility(showTitle: Boolean) {
        if (showTitle) {
            titleView.translationY = 0f
            stationBranding.translationY = -toolbarHeight
        } else {
            titleView.translationY = toolbarHeight
            stationBranding.translationY = 0f
        }
    }

    /**
     * Centring is turned on before the title is revealed and turned off after it is hidden, so the
     * branding keeps the full-width layout.
     */
    fun titleVisibilityForWeather(showTitle: Boolean) {
        if (showTitle) {
            enableCenterAlign(true)
            titleView.translationY = 0f
            stationBranding.translationY = -toolbarHeight
        } else {
            titleView.translationY = toolbarHeight
            stationBranding.translationY = 0f
            enableCenterAlign(false)
        }
    }

    /**
     * Brings the branding back to 0 but leaves the title's translation as it is. Start alignment
     * also forces the full-width block, so ALIGN_PARENT_START reaches the bar's edge.
     */
    fun updateBrandingIcon(isTopNews: Boolean) {
        stationBranding.translationY = 0f
        val isLeftAlign = if (isTopNews) isTopNewsBrandingLeftAlign else isWeatherBrandingLeftAlign
        val layoutParams = stationBranding.layoutParams as RelativeLayout.LayoutParams
        if (isLeftAlign) {
            enableCenterAlign(false)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
        }
        stationBranding.layoutParams = layoutParams
        stationBranding.setImageResource(if (isTopNews) R.drawable.app_branding_icon else R.drawable.station_branding)
    }

    /**
     * Always centres the block and resets the colour to navy_blue. Callers that want a different
     * colour must set it afterwards.
     */
    private fun setTitleText(title: String) {
        enableCenterAlign(true)
        titleView.text = title
        titleView.setTextColor(resources.getColor(R.color.navy_blue, null))
    }

    /**
     * The weather colour overrides the navy_blue applied by setTitleText, and the title is then
     * shown in place of the branding.
     */
    fun setWeatherTitle(title: String) {
        setTitleText(title)
        titleView.setTextColor(resources.getColor(R.color.weather_selected_location_text_color, null))
        stationBranding.translationY = -toolbarHeight
        titleView.translationY = 0f
    }

    /**
     * Returns the custom title's text rather than the Toolbar's built-in title.
     */
    override fun getTitle(): CharSequence {
        return titleView.getText()
    }

    /**
     * This is an overload, not an override: only String arguments land here. A null or empty title
     * sets the view to GONE and leaves both translations unchanged.
     */
    fun setTitle(title: String?) {
        if (title != null && !title.isEmpty()) {
            titleView.setVisibility(View.VISIBLE)
            setTitleText(title)
            titleVisibility(true)
        } else {
            titleView.setVisibility(View.GONE)
        }
    }

    override fun setTitleTextColor(color: Int) {
        titleView.setTextColor(color)
    }

    /**
     * Slides the title below the bar and brings the branding back into view.
     */
    fun clearTitle() {
        titleVisibility(false)
        titleView.translationY = toolbarHeight
    }

    fun setOnTitleClickListener(onTitleClickListener: OnTitleClickListener?) {
        this.titleClickListener = onTitleClickListener
    }


    /**
     * The TextView textSize property is in scaled pixels.
     */
    fun setTextSize(size: Float) {
        titleView.textSize = size
    }

    /**
     * The style takes Typeface constants such as BOLD or ITALIC.
     */
    fun setTypeface(fontFamily: String, style: Int) {
        titleView.typeface = Typeface.create(fontFamily, style)
    }

    /**
     * Both the title and the branding report as a title tap, and the tap does nothing when no
     * listener is set.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.station_branding_icon, R.id.title -> {
                titleClickListener?.onTitleClicked()
            }
        }
    }

    /**
     * The title animates to currentY in every case. From a weather location the block is also
     * centred and the branding animates to -newY, so newY 56 with currentY 0 slides the branding
     * up 56px while the title settles at 0.
     */
    fun animateToolbarTitle(newY: Int, currentY: Int, isFromWeatherLocation: Boolean) {
        if (isFromWeatherLocation) {
            enableCenterAlign(true)
            stationBranding.animate().translationY((-newY).toFloat()).start()
        }
        titleView.animate().translationY(currentY.toFloat()).start()

    }

    interface OnTitleClickListener {
        fun onTitleClicked()
    }
}
