/*
 * Draws the standard drawer hamburger-and-arrow icon and, while isEnabled is true, a filled
 * anti-aliased circle near its top right as a badge. The dot color starts from a color resource
 * and can be changed later.
 */
package com.cylara.news.utils.hamburgerbadge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.core.content.ContextCompat
import com.cylara.news.R

class BadgeDrawerArrowDrawable(context: Context) : DrawerArrowDrawable(context) {

    private val backgroundPaint: Paint = Paint()

    var isEnabled = false
        set(enabled) {
            // Setting the same value returns early, so no redraw is requested.
            if (field == enabled) {
                return
            }
            field = enabled
            invalidateSelf()
        }

    val backgroundColor: Int
        get() = backgroundPaint.color

    init {
        backgroundPaint.color = ContextCompat.getColor(context, R.color.alerts_inbox_red)
        backgroundPaint.isAntiAlias = true
    }

    fun setBackgroundColor(color: Int) {
        if (backgroundPaint.color == color) return
        backgroundPaint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        if (!isEnabled) {
            return
        }

        val bounds: Rect = bounds

        // Badge dot near the top right of the icon
        canvas.drawCircle(
            bounds.width() * 0.67f, bounds.height() * (1 - 0.67f),
            bounds.width() * SIZE_FACTOR, backgroundPaint
        )
    }

    companion object {
        private const val SIZE_FACTOR = 0.12F
    }
}
