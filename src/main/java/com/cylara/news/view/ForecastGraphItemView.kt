/*
 * Draws one hourly column of a forecast graph: data binding fills in the hour labels, and onDraw
 * paints grid lines, a filled precipitation curve, and a temperature line over the graph
 * container. Callers chain setMinMaxGraph, setTemperature, setPrecipitation and setHour, then call
 * build to redraw. Temperature is drawn last, so it sits on top of the precipitation fill. Both
 * curves share one Path instance, and each curve is rebuilt just before it is drawn. Each value
 * array needs at least three entries: the previous, current and next hour.
 */
package com.cylara.news.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.cylara.news.R
import com.cylara.news.data.room.model.weather.Hour
import com.cylara.news.databinding.GraphItemLayoutBinding
import com.cylara.news.extensions.toDegrees
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.ManifestUtils

class ForecastGraphItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * A value of -1 means the bounds are not set yet; the temperature curve is skipped while
     * either bound is -1, and a real bound of -1 is treated the same way.
     */
    private var minimumGraphValue = -1
    private var maximumGraphValue = -1

    /**
     * This Path is reused by generatePath for both curves, so each returned path is overwritten by
     * the next call.
     */
    private val path = Path()
    private val graphPaperLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val temperaturePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val precipitationPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val precipitationLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var temperature: IntArray? = null
    private var precipitation: IntArray? = null

    private val binding: GraphItemLayoutBinding
    private lateinit var settings: AppSettings

    init {
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.graph_item_layout, this, true
        )
        settings = AppSettings(context)
        // ViewGroups skip onDraw by default; clearing this flag lets the grid and curves be
        // painted.
        setWillNotDraw(false)
        graphPaperLinePaint.color =
            ContextCompat.getColor(context, R.color.hourly_forecast_graph_paper_line_color)
        graphPaperLinePaint.strokeWidth = 2f
        graphPaperLinePaint.pathEffect = null
        graphPaperLinePaint.style = Paint.Style.STROKE

        temperaturePaint.color =
            ContextCompat.getColor(context, R.color.hourly_forecast_graph_temperature_color)
        temperaturePaint.strokeWidth = 3f
        temperaturePaint.style = Paint.Style.STROKE

        precipitationPaint.color =
            ContextCompat.getColor(context, R.color.hourly_forecast_graph_precip_color)
        precipitationPaint.strokeWidth = 3f

        precipitationLinePaint.color =
            ContextCompat.getColor(context, R.color.hourly_forecast_graph_precip_line_color)
        precipitationLinePaint.strokeWidth = 3f
        precipitationLinePaint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawGrid(canvas)
        drawPrecipitationGraph(canvas)
        drawTemperatureGraph(canvas)
    }

    /**
     * Set the minimum and maximum value for graph interpolation
     */
    fun setMinMaxGraph(min: Int, max: Int): ForecastGraphItemView {
        this.minimumGraphValue = min
        this.maximumGraphValue = max
        return this
    }

    /**
     * Set the temperature values for drawing the temperature graph
     */
    fun setTemperature(vararg temperature: Int): ForecastGraphItemView {
        this.temperature = temperature
        return this
    }

    /**
     * Set the precipitation values for drawing the precipitation graph
     */
    fun setPrecipitation(vararg precipitation: Int): ForecastGraphItemView {
        this.precipitation = precipitation
        return this
    }

    fun setHour(hour: Hour): ForecastGraphItemView {
        // A validTimeUtc of 0 marks the current hour, which is shown as the "now" label instead of
        // a formatted local time.
        binding.hour.text = if (hour.validTimeUtc == 0L) context.getString(R.string.now)
        else hour.getLocalTime("h a")

        binding.temperature.text =
            toDegrees(if (!settings.isFahrenheitEnabled) hour.temperature.toCelsius()?.toString() else hour.temperature.value?.toString())

        binding.rainPercentage.text = "${hour.precipitationChance}%"

        binding.temperaturIcon.setImageURI(
            ManifestUtils.getInstance()
                .manifest.appBaseUrls.getWeatherConditionIconUrl(hour.legacyIconCode)
        )

        binding.wind.text = "${hour.wind.speed} ${hour.wind.directionCardinal}"
        return this
    }

    private fun drawGrid(canvas: Canvas) {
        // The height is divided as an integer before conversion, so a height of 100 gives a
        // spacing of 33. The two horizontal lines sit at one third and two thirds of the
        // container.
        val distance = (binding.graphContainer.height / 3).toFloat()

        canvas.drawLine(
            0f,
            binding.graphContainer.top + distance,
            binding.graphContainer.width.toFloat(),
            binding.graphContainer.top + distance,
            graphPaperLinePaint
        )

        canvas.drawLine(
            0f,
            binding.graphContainer.top.toFloat() + distance * 2,
            binding.graphContainer.width.toFloat(),
            binding.graphContainer.top.toFloat() + distance * 2,
            graphPaperLinePaint
        )

        // This vertical line at x = 0 forms the left border of each column.
        canvas.drawLine(
            0f,
            0f,
            0f,
            binding.graphContainer.top.toFloat() + binding.graphContainer.height,
            graphPaperLinePaint
        )
    }

    private fun drawTemperatureGraph(canvas: Canvas) {
        if (minimumGraphValue == -1 || maximumGraphValue == -1) return
        val temperature = temperature ?: return

        canvas.drawPath(generatePath(temperature), temperaturePaint)
    }

    private fun drawPrecipitationGraph(canvas: Canvas) {
        val precipitation = precipitation ?: return
        // The same path is filled with precipitationPaint, which keeps the default FILL style, and
        // then outlined with the stroke paint.
        val path = generatePath(precipitation)
        canvas.drawPath(path, precipitationPaint)
        canvas.drawPath(path, precipitationLinePaint)
    }

    /**
     * Generate a path for the precipitation and temperature graph
     */
    private fun generatePath(array: IntArray): Path {
        val path = this.path
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD

        val center = binding.graphContainer.width / 2f
        // array[1] is this column's value. secondPoint is the midpoint between this column's y and
        // the next column's y; for example, y values of 100 and 60 give 80, so neighbouring
        // columns meet at that shared height.
        val firstPoint = getYValueFor(array[1].toDouble())
        val secondPoint = (getYValueFor(array[2].toDouble()) + firstPoint) / 2f

        // A previous value of exactly 0 starts the curve flat at this column's own height. Any
        // other value starts at the midpoint with the previous column.
        if (array[0] == 0) {
            path.moveTo(-OVERFLOW_BOUND.toFloat(), firstPoint)
        } else {
            val initialPoint = getYValueFor(array[0].toDouble())
            val firstMidPoint = (initialPoint + firstPoint) / 2f
            path.moveTo(-OVERFLOW_BOUND.toFloat(), firstMidPoint)
        }

        // The quadTo control point equals its start point, (center, firstPoint), so the curve
        // leaves the column centre flat and then eases toward the right edge.
        path.lineTo(center, firstPoint)
        path.quadTo(
            center,
            firstPoint,
            (width + OVERFLOW_BOUND).toFloat(),
            secondPoint
        )
        // Running the path down past the bottom edge and back closes it, so the fill covers the
        // area under the curve.
        path.lineTo(
            (width + OVERFLOW_BOUND).toFloat(),
            (height + OVERFLOW_BOUND).toFloat()
        )
        path.lineTo(-OVERFLOW_BOUND.toFloat(), (height + OVERFLOW_BOUND).toFloat())
        path.close()
        return path
    }

    /**
     * Get the pixel value of the Y position based on the [valueToDisplay] defined
     */
    private fun getYValueFor(valueToDisplay: Double): Float {
        // The y axis is inverted so that larger values plot higher. For example, with min 0, max
        // 100, value 25, height 200 and top 40, the ratio 0.25 becomes 50 px, and the result is 40
        // + 150 = 190.
        val graphHeight = binding.graphContainer.height.toFloat()
        val ratioValue = getRatioValue(valueToDisplay) * graphHeight
        return binding.graphContainer.top + (graphHeight - ratioValue)
    }

    /**
     * Get the ratio of the current value so that it can calculate the Y position of the
     * [valueToDisplay]
     */
    private fun getRatioValue(valueToDisplay: Double): Float {
        // Values outside min to max give ratios outside 0 to 1, which plot outside the container.
        // Equal bounds make the divisor zero, which yields infinite or NaN coordinates.
        return ((valueToDisplay - minimumGraphValue).toFloat()
                / (maximumGraphValue - minimumGraphValue))
    }

    /**
     * None of the setters invalidate the view, so this call is what triggers the redraw with new
     * values.
     */
    fun build() {
        invalidate()
    }

    companion object {
        private const val OVERFLOW_BOUND = 2
    }
}
