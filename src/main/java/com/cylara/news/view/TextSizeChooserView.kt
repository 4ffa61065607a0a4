/*
 * Popup that shows a radio group of text sizes, stores the chosen zoom level in AppSettings and
 * reports changes to a listener. The group's check changes drive onCheckedChanged, which writes
 * the setting before calling the listener. setAnchorView must be called before show or toggle,
 * because show throws IllegalStateException without an anchor.
 */
package com.cylara.news.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RadioGroup

import com.cylara.news.R
import com.cylara.news.settings.AppSettings

class TextSizeChooserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : PopupWindow(context, attrs, defStyleAttr, defStyleRes),
    RadioGroup.OnCheckedChangeListener {

    interface OnTextSizeChangeListener {
        fun onTextSizeChange(newTextSize: TextSize)
    }

    enum class TextSize(val size: Int) {
        SMALL(75), MEDIUM(100), LARGE(125);

        companion object {
            /**
             * Any stored value that matches no entry, such as 110, is treated as MEDIUM.
             */
            fun fromSize(size: Int) = values().find { it.size == size } ?: MEDIUM
        }
    }

    private val radioGroup = LayoutInflater.from(context).inflate(R.layout.text_size_chooser_view, null) as RadioGroup
    private var anchorView: View? = null
    private var textSizeChangeListener: OnTextSizeChangeListener? = null
    private val settings = AppSettings(context)

    fun setOnTextSizeChangeListener(listener: OnTextSizeChangeListener?) {
        textSizeChangeListener = listener
    }

    fun setAnchorView(view: View) {
        anchorView = view
    }

    fun show() {
        showAsDropDown(anchorView ?: throw IllegalStateException("The anchor view cannot be null. Use setAnchorView(View) to set the anchor view"))
    }

    fun toggle() {
        if (isShowing) dismiss() else show()
    }

    init {
        radioGroup.setOnCheckedChangeListener(this)
        contentView = radioGroup
        //make the popup used background transparent
        setBackgroundDrawable(ColorDrawable(0))
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        isFocusable = true
        // The checked-change listener is already attached, so this check runs onCheckedChanged.
        // The size it restores equals the stored size, so nothing is written or reported. A stored
        // 110 restores MEDIUM and is left unchanged.
        restoreSelection()
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Any other id counts as MEDIUM, including -1 when the group is cleared.
        val textSize = when (checkedId) {
            R.id.small -> TextSize.SMALL
            R.id.large -> TextSize.LARGE
            else -> TextSize.MEDIUM
        }

        // Comparing against the normalized stored size means that checking the current size again
        // neither rewrites the setting nor calls the listener.
        if (textSize != TextSize.fromSize(settings.textZoomLevel)) {
            settings.textZoomLevel = textSize.size
            textSizeChangeListener?.onTextSizeChange(textSize)
        }
    }

    private fun restoreSelection() {
        when (TextSize.fromSize(settings.textZoomLevel)) {
            TextSize.MEDIUM -> radioGroup.check(R.id.medium)
            TextSize.SMALL -> radioGroup.check(R.id.small)
            TextSize.LARGE -> radioGroup.check(R.id.large)
        }
    }
}
