package com.cylara.news.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.cylara.news.R
import com.cylara.news.utils.DeviceInfo

import java.util.ArrayList

import kotlin.math.min

/**
 * View to display the alphabetical index
 */
class SectionIndexView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Interface definition for a callback to be invoked when user selects a section
     */
    interface OnSectionIndexSelectionListener {
        /**
         * Callback method to be invoked when a section index is selected
         * @param sectionPosition positional section index that was selected
         */
        fun onSectionIndexSelected(sectionPosition: Int)
    }

    companion object {
        private val DEFAULT_INDEX_LIST = arrayOf('#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z')
    }

    private val padding = DeviceInfo.getValuesInPixel(3)
    private val textSize = DeviceInfo.getValuesInPixelFromSp(10)
    private val paint: Paint = Paint()
    private val characters = ArrayList<Char>()
    private val rect = Rect()
    private var listener: OnSectionIndexSelectionListener? = null
    private var charHeight = 0

    init {
        characters.addAll(DEFAULT_INDEX_LIST.toList())
        paint.apply {
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.tve_text_color)
            textSize = this@SectionIndexView.textSize.toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measures the list's string form, e.g. "[#, A, B]", but only its first characters.size
        // chars, so the height comes from that prefix, not from each letter.
        paint.getTextBounds(characters.toString(), 0, characters.size, rect)
        charHeight = rect.height()
        // Width has no natural size, so AT_MOST and UNSPECIFIED both measure to 0 and the layout
        // has to give an exact width.
        val desiredWidth = 0
        // Each letter takes one text height plus padding; 27 letters at 12px + 3px gives 405px.
        val desiredHeight = (charHeight + padding) * characters.size

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Measure Width
        val width: Int = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> min(desiredWidth, widthSize)
            else -> desiredWidth
        }

        // Measure Height
        val height: Int = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.AT_MOST -> min(desiredHeight, heightSize)
            else -> desiredHeight
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for ((i, character) in characters.withIndex()) {
            canvas.drawText(
                character.toString(),
                ((width / 2) - (paint.measureText(character.toString()) / 2)),
                (charHeight + padding) * (i + 1).toFloat(),
                paint
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        for (pos in characters.indices) {
            // Uses the same baseline as onDraw so hit rows line up with the drawn letters.
            val y = (charHeight + padding) * (pos + 1)
            // Hits between the top of a letter and its baseline; with 12px text and 3px padding each
            // row leaves a 3px gap, where touches fall through to super.
            if (event.y < y && event.y > y - charHeight) {
                listener?.onSectionIndexSelected(pos)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun updateIndexValues(characterList: ArrayList<Char>) {
        characters.clear()
        characters.addAll(characterList)
        // New letters change the desired height, so a new measure is needed as well as a redraw.
        requestLayout()
        invalidate()
    }

    /**
     * Set a callback to be invoked when a section index is selected [OnSectionIndexSelectionListener]
     * @param listener listener that will be called when a section index is selected.
     */
    fun setOnSectionSelectionListener(listener: OnSectionIndexSelectionListener?) {
        this.listener = listener
    }
}
