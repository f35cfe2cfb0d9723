/*
 * Chart geometry is recomputed in every onDraw from the view's current width and height, so the
 * view needs a size from its layout. The readings list is fixed at construction and only read
 * here. Padding, stroke widths and dot radius are raw pixels, not scaled by density.
 */
package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View

// River level chart: a simple line chart of recent readings with two horizontal
// reference lines, amber at the Alert level and red at the Major Flood level.
class LevelChartView(
    context: Context,
    private val readings: List<Double>,
    private val alertLevelM: Double? = null,
    private val majorFloodM: Double? = null
) : View(context) {

    private val paintGrid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE2E8F0.toInt() // slate_200
        strokeWidth = 2f
    }
    private val paintMajor = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFDC2626.toInt() // red
        strokeWidth = 3f
        style = Paint.Style.STROKE
        // Dashes are 10 px on and 8 px off.
        pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }
    private val paintAlert = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFD97706.toInt() // amber
        strokeWidth = 3f
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }
    private val paintCurve = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0284C7.toInt() // blue
        strokeWidth = 6f
        style = Paint.Style.STROKE
    }
    private val paintDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0369A1.toInt() // dark blue
        style = Paint.Style.FILL
    }
    private val paintLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF64748B.toInt() // slate_500
        textSize = 22f
        isFakeBoldText = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An empty list draws nothing, not even the reference lines.
        if (readings.isEmpty()) return

        val w = width.toFloat()
        val h = height.toFloat()
        val padLeft = 60f
        val padRight = 24f
        val padTop = 24f
        val padBottom = 36f
        // The floor of 10 px keeps the plot size positive when the view is tiny; drawing may then
        // spill past the view edges.
        val plotW = (w - padLeft - padRight).coerceAtLeast(10f)
        val plotH = (h - padTop - padBottom).coerceAtLeast(10f)

        // Determine Y-axis range covering readings + reference levels.
        val minVal = readings.minOrNull() ?: 0.0
        val maxVal = readings.maxOrNull() ?: 1.0
        // An alert level below the lowest reading lowers the bottom of the range, and a major
        // flood level raises the top. For example, readings from 1.0 to 2.0 with alert 2.5 and
        // major 3.0 give rangeLow 1.0 and rangeHigh 3.0. The 0.5 floor stops a zero range, so flat
        // readings of 1.2 scale over 1.2 to 1.7.
        val rangeLow = minVal.coerceAtMost(alertLevelM ?: Double.MAX_VALUE)
        val rangeHigh = maxVal.coerceAtLeast(majorFloodM ?: maxVal).coerceAtLeast(rangeLow + 0.5)
        val range = (rangeHigh - rangeLow)

        fun yFor(value: Double): Float {
            // Clamping pins out-of-range values to the plot edge, and 1 - ratio flips the axis
            // because canvas y grows downward. For example, a value of 2.0 in a range of 1.0 to
            // 3.0 with plotH 200 gives ratio 0.5 and y = 24 + 100 = 124.
            val ratio = ((value - rangeLow) / range).coerceIn(0.0, 1.0)
            return (padTop + (1 - ratio) * plotH).toFloat()
        }

        // Reference lines
        alertLevelM?.let {
            val y = yFor(it)
            canvas.drawLine(padLeft, y, w - padRight, y, paintAlert)
        }
        majorFloodM?.let {
            val y = yFor(it)
            canvas.drawLine(padLeft, y, w - padRight, y, paintMajor)
        }

        // Curve
        val stepX = if (readings.size > 1) (plotW / (readings.size - 1)) else plotW
        var prevX = padLeft
        var prevY = yFor(readings[0])
        for (i in readings.indices) {
            val x = padLeft + i * stepX
            val y = yFor(readings[i])
            // Each segment joins the previous point to the current one, so the first point only
            // gets a dot.
            if (i > 0) {
                canvas.drawLine(prevX, prevY, x, y, paintCurve)
            }
            canvas.drawCircle(x, y, 6f, paintDot)
            prevX = x
            prevY = y
        }
    }
}
