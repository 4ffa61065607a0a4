package com.cylara.news.other

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ImageSpan

/**
 * An image span drawn centred on the text line instead of on its baseline.
 */
class CenteredImageSpan(context: Context, drawableRes: Int) : ImageSpan(context, drawableRes) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = drawable.bounds
        if (fm != null) {
            // Grows the line only as much as the image needs, split evenly above and below the
            // text centre.
            val fontMetrics = paint.fontMetricsInt
            val fontHeight = fontMetrics.descent - fontMetrics.ascent
            val imageHeight = bounds.height()
            val center = fontMetrics.ascent + fontHeight / 2
            fm.ascent = minOf(fontMetrics.ascent, center - imageHeight / 2)
            fm.descent = maxOf(fontMetrics.descent, center + imageHeight / 2)
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return bounds.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = drawable
        canvas.save()
        val fontMetrics = paint.fontMetricsInt
        // y is the baseline; the image centre is put on the centre of the font's ascent-descent box.
        val transY = y + (fontMetrics.descent + fontMetrics.ascent) / 2 - drawable.bounds.height() / 2
        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
