package lk.gov.dmc.sldms.mobile.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView

/**
 * A shelter route drawn without tiles: the (lat, lon) points fitted to the view in Web-Mercator
 * over a plain grid, the polyline, a green start and a red end marker.
 */
class SafeOsmRouteMapView(context: Context, private val points: List<Pair<Double, Double>>) : View(context) {

    private val density = context.resources.displayMetrics.density
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCBD5E1.toInt()
        strokeWidth = density
    }
    private val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1D4ED8.toInt()
        strokeWidth = 4f * density
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A bad point list must not take the route dialog down with it.
        runCatching { drawRoute(canvas) }
    }

    private fun drawRoute(canvas: Canvas) {
        canvas.drawColor(0xFFF1F5F9.toInt())
        val w = width.toFloat()
        val h = height.toFloat()
        val step = 32f * density
        var gx = 0f
        while (gx < w) { canvas.drawLine(gx, 0f, gx, h, gridPaint); gx += step }
        var gy = 0f
        while (gy < h) { canvas.drawLine(0f, gy, w, gy, gridPaint); gy += step }
        if (points.isEmpty()) return

        val xs = points.map { PrecisionPinMapView.lonToTileX(it.second, 0) }
        val ys = points.map { PrecisionPinMapView.latToTileY(it.first, 0) }
        val minX = xs.min()
        val minY = ys.min()
        val spanX = (xs.max() - minX).coerceAtLeast(1e-12)
        val spanY = (ys.max() - minY).coerceAtLeast(1e-12)
        // One scale for both axes keeps the route's shape; the box is centred inside the padding.
        val pad = 24f * density
        val scale = minOf((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)
        val offX = (w - spanX * scale) / 2
        val offY = (h - spanY * scale) / 2
        fun px(i: Int) = (offX + (xs[i] - minX) * scale).toFloat()
        fun py(i: Int) = (offY + (ys[i] - minY) * scale).toFloat()

        canvas.drawPath(Path().apply {
            moveTo(px(0), py(0))
            for (i in 1 until points.size) lineTo(px(i), py(i))
        }, routePaint)
        markerPaint.color = 0xFF166534.toInt()
        canvas.drawCircle(px(0), py(0), 7f * density, markerPaint)
        markerPaint.color = 0xFFB91C1C.toInt()
        canvas.drawCircle(px(points.lastIndex), py(points.lastIndex), 7f * density, markerPaint)
    }
}
