/*
 * Draws a round gauge: a ring arc that starts at the top for a percentage, with an uppercase title
 * and the number plus its unit in the middle. setValue stores the target and invalidates. Each
 * onDraw then posts runnableAction, which moves currentPercentage one unit toward the target and
 * invalidates again, so the arc and the number animate until they match. The width is a third of
 * the device width on phones and a sixth on tablets, recomputed for tablet landscape, and the
 * height is always that width plus two side paddings.
 */
package com.cylara.news.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.cylara.news.R
import com.cylara.news.extensions.toNonNull
import com.cylara.news.utils.DeviceInfo
import java.util.Locale

class NbcPieChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {
    private val textMeasureRect = Rect()
    private val ovalRect = RectF()
    private val outerOvalRect = RectF()

    private var pieChartPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var outerCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var valuePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var unitPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * percentage is the target from setValue; currentPercentage is the value drawn, and it trails
     * the target by one unit per step.
     */
    private var percentage = 0
    private var type: String? = null
    private var unit: String? = null
    private var viewWidth: Int
    private var sidePadding: Int
    private var currentPercentage: Int

    init {
        val sweepColor = ContextCompat.getColor(context, R.color.nbc_pie_chart_arc_color)
        val sweepColorLight = ContextCompat.getColor(context, R.color.nbc_pie_chart_arc_color)

        val popBg = ContextCompat.getColor(context, R.color.nbc_pie_chart_bg)

        // Seven colors spread evenly around the sweep: the background color at the start, then the
        // arc colors.
        val sweepGradient = intArrayOf(
            popBg,
            sweepColorLight,
            sweepColorLight,
            sweepColorLight,
            sweepColorLight,
            sweepColorLight,
            sweepColor
        )
        pieChartPaint = pieChartPaint.apply {
            color = sweepColor
            strokeWidth = 2f
            shader = SweepGradient(0f, 0f, sweepGradient, null)
        }
        unitPaint = unitPaint.apply {
            color = ContextCompat.getColor(context, R.color.nbc_pie_chart_unit_color)
            textSize = resources.getDimension(R.dimen.nbc_pie_chart_unit_size)
            strokeWidth = 2f
        }
        valuePaint = valuePaint.apply {
            color = ContextCompat.getColor(context, R.color.nbc_pie_chart_value_color)
            textSize = resources.getDimension(R.dimen.nbc_pie_chat_value_size)
            strokeWidth = 2f
        }
        // The inner disc painted over the arc is white on phones and uses a tab background color
        // on other devices.
        outerCirclePaint = outerCirclePaint.apply {
            color =
                if (DeviceInfo.isDeviceAPhone(context)) Color.WHITE else ContextCompat.getColor(
                    context,
                    R.color.day_forecast_detail_view_tab_bg
                )
            strokeWidth = 2f
        }
        backgroundPaint = backgroundPaint.apply {
            color = ContextCompat.getColor(context, R.color.nbc_pie_chart_bg)
            strokeWidth = 2f
        }
        titlePaint = titlePaint.apply {
            color = ContextCompat.getColor(context, R.color.nbc_pie_chart_title_text_color)
            textSize = resources.getDimension(R.dimen.nbc_pie_chat_title_size)
            strokeWidth = 2f
        }
        // Example: a device width of 1080 px gives 360 on a phone and 180 on a tablet.
        viewWidth =
            if (isTablet()) DeviceInfo.getDeviceWidth() / 6 else DeviceInfo.getDeviceWidth() / 3
        sidePadding = DeviceInfo.getValuesInPixel(5)
        currentPercentage = 0
    }

    private fun isTablet(): Boolean {
        return DeviceInfo.isDeviceATablet(context)
    }

    private fun getMapOpenButtonHeight(): Int {
        return resources.getDimensionPixelSize(R.dimen.map_open_button_height)
    }

    private fun getMapTransparentViewWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.transparent_view_width)
    }

    private fun getArtHouseRegular(): Typeface {
        val typeFace = ResourcesCompat.getFont(context, R.font.ah_regular)
        return Typeface.create(typeFace, Typeface.NORMAL)
    }

    /**
     * onMeasure makes height equal viewWidth + 2*sidePadding, so ovalRect is square: viewWidth 300
     * with sidePadding 10 gives 280 x 280. outerOvalRect is inset one more padding to 260 x 260,
     * so it covers the arc's centre and leaves a ring sidePadding wide.
     */
    override fun onDraw(canvas: Canvas) {
        ovalRect.set(
            sidePadding.toFloat(),
            2 * sidePadding.toFloat(),
            viewWidth - sidePadding.toFloat(),
            height - 2 * sidePadding.toFloat()
        )
        outerOvalRect.set(
            2 * sidePadding.toFloat(),
            2 * sidePadding.toFloat() + sidePadding.toFloat(),
            viewWidth - 2 * sidePadding.toFloat(),
            height - 2 * sidePadding.toFloat() - sidePadding.toFloat()
        )

        // Order matters: the full background disc first, then the progress wedge, then the inner
        // disc over the centre.
        canvas.drawArc(ovalRect, -90f, 360f, true, backgroundPaint)

        // Angles start at -90, which is twelve o'clock, and run clockwise. At 3.6 degrees per
        // unit, 100 fills the circle and 25 gives a 90-degree quarter.
        canvas.drawArc(ovalRect, -90f, (currentPercentage * 3.6).toFloat(), true, pieChartPaint)

        canvas.drawArc(outerOvalRect, -90f, 360f, true, outerCirclePaint)

        titlePaint.textSize = DeviceInfo.getValuesInPixel(9).toFloat()
        titlePaint.typeface = getArtHouseRegular()
        // A null type is measured as empty text, so onDraw also works before setValue has run.
        titlePaint.getTextBounds(type.orEmpty(), 0, type.orEmpty().length, textMeasureRect)

        val centerY = (height / 2).toFloat()
        if (type?.isNotEmpty() == true) {
            // Wrap the title over several lines when it does not fit inside the inner circle
            if ((ovalRect.width() - 4 * sidePadding.toFloat() - titlePaint.measureText(type) < 0)) {
                val staticLayout = StaticLayout.Builder.obtain(
                    type!!,
                    0,
                    type!!.length,
                    titlePaint,
                    (ovalRect.width() - 4 * sidePadding.toFloat()).toInt()
                )
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()
                // save and restore keep this translation from moving the number and unit drawn
                // afterwards.
                canvas.save()
                canvas.translate(
                    (ovalRect.left + 2 * sidePadding.toFloat()),
                    ovalRect.height() / 2 - 10 - textMeasureRect.height()
                )
                staticLayout.draw(canvas)
                canvas.restore()
            } else
                canvas.drawText(
                    type!!,
                    (viewWidth - titlePaint.measureText(type)) / 2,
                    centerY - textMeasureRect.height(),
                    titlePaint
                )
        }

        valuePaint.textSize = DeviceInfo.getValuesInPixel(27).toFloat()
        valuePaint.typeface = getArtHouseRegular()
        unitPaint.textSize = DeviceInfo.getValuesInPixel(12).toFloat()
        unitPaint.typeface = getArtHouseRegular()
        // The string of an Int is never empty, so the number and unit are drawn only when a
        // non-empty unit is set.
        val percentage = currentPercentage.toString()
        if (percentage.isNotEmpty() && unit?.isNotEmpty() == true) {
            // The number and unit are centred together: with viewWidth 300, a 60 px number and a
            // 30 px unit, the number starts at 105 and the unit at 165.
            val valueStartingPointX = (viewWidth - valuePaint.measureText(percentage) - unitPaint.measureText(unit)) / 2
            valuePaint.getTextBounds(percentage, 0, percentage.length, textMeasureRect)
            canvas.drawText(
                percentage,
                valueStartingPointX,
                centerY + textMeasureRect.height(),
                valuePaint
            )
            unitPaint.getTextBounds(percentage, 0, percentage.length, textMeasureRect)
            canvas.drawText(
                unit!!,
                valueStartingPointX + valuePaint.measureText(percentage),
                centerY + textMeasureRect.height(),
                unitPaint
            )
        }
        // Each draw schedules the next step 10 ms later. Once currentPercentage equals the target,
        // the runnable no longer invalidates, so the loop stops.
        postDelayed(runnableAction, 10)
    }

    /**
     * On tablets the width measured by the parent replaces viewWidth; phones keep the width set in
     * init.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isTablet()) {
            viewWidth = measuredWidth
        }
        setMeasuredDimension(viewWidth, viewWidth + 2 * sidePadding)
    }

    /**
     * Only tablets are resized here. In landscape the transparent view width and the map open
     * button height are taken off before dividing by six.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isTablet()) {
            viewWidth = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                (DeviceInfo.getDeviceWidth() - getMapTransparentViewWidth() - getMapOpenButtonHeight()) / 6
            } else {
                DeviceInfo.getDeviceWidth() / 6
            }
        }
    }

    /**
     * Only the target changes here; invalidate starts the draw and step loop that walks
     * currentPercentage to value. Unit and type are uppercased with the default locale.
     */
    fun setValue(value: Int, unit: String?, type: String?) {
        if (isTablet() && DeviceInfo.isDeviceInLandscapeOrientation()) {
            viewWidth = (DeviceInfo.getDeviceWidth() - getMapTransparentViewWidth() - getMapOpenButtonHeight()) / 6
        }
        this.percentage = value
        val locale: Locale = Locale.getDefault()
        this.unit = unit.toNonNull().toUpperCase(locale)
        this.type = type.toNonNull().toUpperCase(locale)
        invalidate()
    }

    // Moves the drawn percentage one step towards the target on every frame
    private var runnableAction: Runnable = Runnable {
        // Going from 0 to 45 takes 45 steps, each at least 10 ms apart, so the animation lasts
        // about half a second or more.
        if (currentPercentage != percentage) {
            when {
                currentPercentage < percentage -> {
                    currentPercentage += 1
                }
                currentPercentage > percentage -> {
                    currentPercentage -= 1
                }
            }
            invalidate()
        }
    }
}
