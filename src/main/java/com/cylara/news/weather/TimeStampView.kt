/*
 * Shows a time label placed over a SeekBar's thumb. The constructor inflates time_stamp_view into
 * this layout and looks up time_text once; setTimeText writes to that view and setX(SeekBar) moves
 * and reveals the whole label.
 */
package com.cylara.news.weather

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cylara.news.R

class TimeStampView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {
    private var timeTextView: TextView? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.time_stamp_view, this, true)
        timeTextView = view.findViewById(R.id.time_text)
    }

    fun setTimeText(time: String) {
        if (timeTextView != null)
            timeTextView!!.text = time
    }

    // Positions this label over the seek bar's thumb and shows it.
    fun setX(seekBar: SeekBar) {
        val thumbDrawable: Drawable = seekBar.thumb
        val bounds = thumbDrawable.bounds

        // The cast needs this view's parent to be a ConstraintLayout; the bottom margin then
        // becomes half the thumb's height.
        val layoutParams: ConstraintLayout.LayoutParams =
            layoutParams as ConstraintLayout.LayoutParams
        layoutParams.bottomMargin = bounds.height() / 2
        setLayoutParams(layoutParams)


        val padding: Int
        // Width is 0 before the first layout pass, so with thumbOffset 20 and paddingStart 16 the
        // padding is 36; once measured, the same thumbOffset gives 10.
        if (width == 0) {
            padding = seekBar.thumbOffset + seekBar.paddingStart
        } else {
            padding = seekBar.thumbOffset / 2
        }
        // Assigns the x coordinate from the thumb's centre plus padding, less half this view's
        // width.
        setX(bounds.centerX().toFloat() + padding - width / 2)
        bringToFront()
        visibility = VISIBLE
    }
}
