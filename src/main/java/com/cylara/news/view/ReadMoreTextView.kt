package com.cylara.news.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view that can shorten its text to leave room for a "Read more" label within a limited number of lines.
 */
class ReadMoreTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Function to append line breaks based on the breaks needed.
     */
    fun appendLineBreaks(linesToBreak: Int, text: String? = null): String {
        val breaks = StringBuilder()
        // Adds linesToBreak - 1 breaks, so 3 gives two "\r\n" pairs; zero or a negative count
        // gives none.
        for (i in 1 until linesToBreak) {
            breaks.append("\r\n")
        }
        // A null text returns only the breaks, and an empty text adds nothing to them.
        text ?: return breaks.toString()
        if (text.isNotEmpty()) {
            breaks.append(text)
        }
        return breaks.toString()
    }

    /**
     * Function to shorten the text so the read more label fits after the given line.
     */
    fun enableReadMore(readChar: String, maxLine: Int) {
        try {
            // Offset where line maxLine starts, i.e. the end of the first maxLine lines; throws
            // IndexOutOfBoundsException when the layout has fewer lines, which the catch below
            // absorbs.
            val lineEndIndex = layout.getLineStart(maxLine)
            val textLength = paint.measureText(text.toString(), 0, text.toString().length)
            val lineLength = paint.measureText(text.toString(), 0, lineEndIndex)
            val readCharLength = paint.measureText(readChar, 0, readChar.length)
            if (textLength > width - readCharLength) {
                // Keeps as many leading characters as fit in the kept lines' width minus the
                // label's width, leaving room to append readChar.
                val charNum = paint.breakText(text.toString(), true, lineLength - readCharLength, null)
                val newText = text.toString().substring(0, charNum)
                text = newText
            }
        } catch (ex: IndexOutOfBoundsException) {
            ex.printStackTrace()
        }
    }

    private var childTouchEventEnabled = false

    fun setChildTouchEvent(value: Boolean) {
        childTouchEventEnabled = value
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // While child touch is enabled, stops the parent from intercepting so scrolling parents
        // don't take the gesture.
        parent?.requestDisallowInterceptTouchEvent(childTouchEventEnabled)
        return super.onTouchEvent(ev)
    }

}
