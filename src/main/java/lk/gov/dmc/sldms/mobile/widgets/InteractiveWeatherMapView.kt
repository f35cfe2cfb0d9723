/*
 * Draws a pannable, zoomable map: base tiles fetched from the OpenStreetMap tile server, one
 * weather or warning overlay around a focus point, shelter and focus pins, and a one-line summary
 * badge. All placement goes through Web Mercator tile coordinates taken relative to the viewport
 * center, then scaled to pixels by TILE_SIZE times display density. updateTelemetry, the zoom
 * methods, recenter and drag gestures change the state and then invalidate, so onDraw rebuilds the
 * whole picture from that state. During drawing, tiles missing from the companion LruCache are
 * requested on a background pool, and each arrival calls postInvalidate to draw again. The cache,
 * the thread pool and the in-flight set live in the companion object, so every instance of the
 * view shares them.
 */
package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.LruCache
import android.view.MotionEvent
import android.view.View

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

import lk.gov.dmc.sldms.mobile.data.ActiveAlert
import lk.gov.dmc.sldms.mobile.data.CertifiedShelterItem
import lk.gov.dmc.sldms.mobile.data.RiverGaugeReading
import lk.gov.dmc.sldms.mobile.data.WeatherFormatters
import lk.gov.dmc.sldms.mobile.data.WeatherSnapshot

/**
 * Draggable, pan-and-zoom weather map view.
 * Renders a custom weather map with real OpenStreetMap base tiles (when online), layered live weather gradients, and live context pins on top for specific climate conditions.
 */
class InteractiveWeatherMapView(
    context: Context,
    initialLat: Double = 6.9271,
    initialLon: Double = 79.8612
) : View(context) {

    /**
     * Chooses the branch taken in both drawActiveWeatherOverlay and drawHudOverlay; both use
     * exhaustive `when` expressions, so a new value must be handled in each.
     */
    enum class Layer { RAIN, CLOUD, WIND, UV_SUN, WARNINGS }

    // Active climate condition layer selector
    var activeLayer: Layer = Layer.RAIN
        set(value) {
            // Any assignment triggers a redraw, even one that repeats the current value.
            field = value
            invalidate()
        }

    // Map viewport center coordinates (panned by user via drags)
    var centerLat: Double = initialLat.coerceIn(5.85, 9.90)
        /**
         * The center changes only through updateTelemetry with recenter, recenter() and drags, and
         * each of these keeps it inside the same latitude and longitude box that clamps the
         * constructor arguments.
         */
        private set
    var centerLon: Double = initialLon.coerceIn(79.50, 81.95)
        private set

    // Zoom level (8–17)
    var zoomLevel: Int = 12
        /**
         * zoomIn and zoomOut keep this in 8..17, so `1 shl zoomLevel` in drawBaseTilesAndGrid
         * stays small and positive.
         */
        private set

    // Target marker location (e.g. user's location or searched location)
    var focusLat: Double = centerLat
        /**
         * Starts at the clamped center and afterwards moves only through updateTelemetry.
         */
        private set
    var focusLon: Double = centerLon
        private set

    var locationLabel: String = "Selected Location"
    /**
     * These public fields can be assigned directly, but that does not redraw; updateTelemetry sets
     * them and then calls invalidate.
     */
    var weather: WeatherSnapshot? = null
    var alerts: List<ActiveAlert> = emptyList()
    var gauges: List<RiverGaugeReading> = emptyList()
    var shelters: List<CertifiedShelterItem> = emptyList()
    var isFloodRisk: Boolean = false

    // Pan coordinate state
    private var lastX: Float = 0f
    /**
     * Holds the previous pointer position, so each move event pans by the distance since the last
     * event, not since the first touch.
     */
    private var lastY: Float = 0f

    /**
     * Multiplies every size in the view, so a 256-unit tile is drawn at 256 dp.
     */
    private val density = context.resources.displayMetrics.density

    // Drawing components
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE2E8F0.toInt() } // Slate light background
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCBD5E1.toInt()
        strokeWidth = 1f * density
        style = Paint.Style.STROKE
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCBD5E1.toInt()
        strokeWidth = 1.5f * density
        style = Paint.Style.STROKE
    }
    /**
     * Shared by the overlays and the pins, and every use sets its color or shader first; each
     * gradient branch resets the shader to null afterwards, otherwise the solid pins would be
     * painted with the last gradient.
     */
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val vectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val warningStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        // Draws 8 dp dashes separated by 5 dp gaps for the warning ring outline.
        pathEffect = DashPathEffect(floatArrayOf(8f * density, 5f * density), 0f)
    }
    private val badgeBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xE60F172A.toInt()
        style = Paint.Style.FILL
    }
    private val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 11f * density
        typeface = Typeface.DEFAULT_BOLD
    }
    private val markerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 9.5f * density
        typeface = Typeface.DEFAULT_BOLD
        // Centered alignment lets the shelter letter be drawn at the pin's own x.
        textAlign = Paint.Align.CENTER
    }

    /**
     * Update telemetry states. Recenters view on requested coordinates if specified.
     */
    fun updateTelemetry(
        lat: Double,
        lon: Double,
        label: String,
        wx: WeatherSnapshot?,
        activeAlerts: List<ActiveAlert>,
        riverGauges: List<RiverGaugeReading>,
        safeShelters: List<CertifiedShelterItem>,
        floodAtRisk: Boolean,
        recenter: Boolean = false
    ) {
        // A (0, 0) pair means "no coordinate" and leaves focus and center as they were; any other
        // pair is clamped into the box, so latitude 12.0 becomes 9.90.
        if (lat != 0.0 || lon != 0.0) {
            focusLat = lat.coerceIn(5.85, 9.90)
            focusLon = lon.coerceIn(79.50, 81.95)
            if (recenter) {
                centerLat = focusLat
                centerLon = focusLon
            }
        }
        // A blank label keeps the previous one.
        if (label.isNotBlank()) {
            locationLabel = label
        }
        // Replaced wholesale; a null snapshot makes the overlays fall back to their built-in
        // defaults and the badge show zeros.
        weather = wx
        alerts = activeAlerts
        gauges = riverGauges
        shelters = safeShelters
        isFloodRisk = floodAtRisk
        invalidate()
    }

    /**
     * Zoom in by 1 level.
     */
    fun zoomIn() {
        if (zoomLevel < 17) {
            zoomLevel++
            invalidate()
        }
    }

    /**
     * Zoom out by 1 level.
     */
    fun zoomOut() {
        if (zoomLevel > 8) {
            zoomLevel--
            invalidate()
        }
    }

    /**
     * Recenter map back directly on the focusLat/focusLon coordinate marker.
     */
    fun recenter() {
        centerLat = focusLat
        centerLon = focusLon
        invalidate()
    }

    // -- Web Mercator projection utilities --

    private fun lonToTileX(lon: Double, z: Int): Double {
        // Example: lon 79.8612 at zoom 12 gives 259.8612 / 360 × 4096 ≈ 2956.64, which is tile
        // column 2956 plus 0.64 of a tile.
        return (lon + 180.0) / 360.0 * 2.0.pow(z.toDouble())
    }

    private fun latToTileY(lat: Double, z: Int): Double {
        // Clamping to ±85.0511 keeps tan and the logarithm finite; at that latitude the projected
        // y reaches the edges of the tile grid.
        val latRad = lat.coerceIn(-85.0511, 85.0511) * Math.PI / 180.0
        // Gives 0 at the northern edge, 0.5 at the equator and 1 at the southern edge, so tile y
        // grows downward like canvas y.
        val yRel = (1.0 - ln(tan(latRad) + (1.0 / cos(latRad))) / Math.PI) / 2.0
        return yRel * 2.0.pow(z.toDouble())
    }

    /**
     * Exact inverse of lonToTileX; the drag handler uses it to turn a shifted tile x back into a
     * longitude.
     */
    private fun tileXToLon(tx: Double, z: Int): Double {
        return (tx / 2.0.pow(z.toDouble()) * 360.0) - 180.0
    }

    /**
     * Inverse of latToTileY through atan(sinh(n)); used by the drag handler.
     */
    private fun tileYToLat(ty: Double, z: Int): Double {
        val n = Math.PI * (1.0 - (2.0 * ty) / 2.0.pow(z.toDouble()))
        return atan(sinh(n)) * 180.0 / Math.PI
    }

    /**
     * Converts geographical coordinates to screen X, Y coordinates in the current canvas viewport.
     */
    private fun latLonToXY(lat: Double, lon: Double, w: Int, h: Int): Pair<Float, Float> {
        // Both points are projected at the current zoom, so their tile difference times the pixel
        // tile size is the offset from the view's middle; at density 2, a point one tile east of
        // center lands 512 px right of middle.
        val centerTileX = lonToTileX(centerLon, zoomLevel)
        val centerTileY = latToTileY(centerLat, zoomLevel)

        val targetTileX = lonToTileX(lon, zoomLevel)
        val targetTileY = latToTileY(lat, zoomLevel)

        val screenX = (w / 2f) + ((targetTileX - centerTileX) * TILE_SIZE * density).toFloat()
        val screenY = (h / 2f) + ((targetTileY - centerTileY) * TILE_SIZE * density).toFloat()
        return screenX to screenY
    }

    // -- View Lifecycle & Touch Events --

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // actionMasked sends pointer-down events for extra fingers to super, so only single-finger
        // panning is handled. On pointer-up the last position moves to the finger that stays.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture while the map is being
                // dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                lastX = event.x
                lastY = event.y

                // Converts the pixel drag into tiles; it is subtracted below because dragging the
                // content right moves the center west.
                val dTileX = dx / (TILE_SIZE * density)
                val dTileY = dy / (TILE_SIZE * density)

                val currentTileX = lonToTileX(centerLon, zoomLevel) - dTileX
                val currentTileY = latToTileY(centerLat, zoomLevel) - dTileY

                // Clamped after the inverse projection, so panning stops at the edges of the box
                // instead of moving past them.
                centerLon = tileXToLon(currentTileX, zoomLevel).coerceIn(79.50, 81.95)
                centerLat = tileYToLat(currentTileY, zoomLevel).coerceIn(5.85, 9.90)

                invalidate()
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Takes the position of the finger that stays, so the next move does not jump by
                // the distance between the two fingers.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep)
                lastY = event.getY(keep)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        // Other actions, such as an extra finger going down, fall through to the default View
        // handling.
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        // Before layout the size is zero, and nothing is drawn.
        if (w <= 0 || h <= 0) return

        // 1. Draw background canvas
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

        // 2. Attempt to render real OSM base tiles downloaded via worker background thread
        drawBaseTilesAndGrid(canvas, w, h)

        // 3. User marker focus coordinate
        val (fx, fy) = latLonToXY(focusLat, focusLon, w, h)

        // 4. Render layer condition overlays (gradients, vectors)
        drawActiveWeatherOverlay(canvas, w, h, fx, fy)

        // 5. Draw target location marker pin and shelter dots
        drawContextPins(canvas, w, h, fx, fy)

        // 6. Draw HUD telemetry info overlay
        drawHudOverlay(canvas, w, h)

        // Draw final border
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), borderPaint)
    }

    private fun drawBaseTilesAndGrid(canvas: Canvas, w: Int, h: Int) {
        // Side of one tile in screen pixels.
        val tSizePx = (TILE_SIZE * density).toFloat()
        val centerTileXF = lonToTileX(centerLon, zoomLevel)
        val centerTileYF = latToTileY(centerLat, zoomLevel)

        // Half the view measured in tiles, plus one tile of margin so partly visible edge tiles
        // are included; a 1080 px wide view at density 2.75 (704 px tiles) gives 1080 / 2 / 704 +
        // 1 ≈ 1.77.
        val tilesX = (w / 2.0 / tSizePx) + 1.0
        val tilesY = (h / 2.0 / tSizePx) + 1.0

        // Tile indices are clamped to 0..2^z−1, so the map does not wrap around at the
        // antimeridian.
        val maxTileCoord = (1 shl zoomLevel) - 1
        val minX = floor(centerTileXF - tilesX).toInt().coerceIn(0, maxTileCoord)
        val maxX = floor(centerTileXF + tilesX).toInt().coerceIn(0, maxTileCoord)
        val minY = floor(centerTileYF - tilesY).toInt().coerceIn(0, maxTileCoord)
        val maxY = floor(centerTileYF + tilesY).toInt().coerceIn(0, maxTileCoord)

        var fetchedAny = false
        for (tx in minX..maxX) {
            for (ty in minY..maxY) {
                // The fractional part of the center tile coordinate shifts every tile by the same
                // sub-tile offset, which is what makes panning smooth.
                val drawX = (w / 2.0f + (tx - centerTileXF) * tSizePx).toFloat()
                val drawY = (h / 2.0f + (ty - centerTileYF) * tSizePx).toFloat()

                val rect = Rect(drawX.toInt(), drawY.toInt(), (drawX + tSizePx).toInt(), (drawY + tSizePx).toInt())
                // The "z/x/y" key is shared by the cache lookup here and by fetchTile's in-flight
                // set and cache put.
                val tileKey = "$zoomLevel/$tx/$ty"
                val cachedBitmap = tileCache.get(tileKey)
                // A recycled bitmap cannot be drawn, so it is treated like a missing tile and
                // fetched again.
                if (cachedBitmap != null && !cachedBitmap.isRecycled) {
                    canvas.drawBitmap(cachedBitmap, null, rect, tilePaint)
                    fetchedAny = true
                } else {
                    // Runs on every frame for each missing tile; fetchTile's in-flight set drops
                    // duplicates, and a failed tile is requested again on the next draw.
                    fetchTile(zoomLevel, tx, ty, tileKey)
                }
            }
        }

        // Fallback cartesian grid if online tiles aren't fetched/cached yet
        if (!fetchedAny) {
            val gridSize = 36f * density
            var x = 0f
            while (x < w) {
                canvas.drawLine(x, 0f, x, h.toFloat(), gridPaint)
                x += gridSize
            }
            var y = 0f
            while (y < h) {
                canvas.drawLine(0f, y, w.toFloat(), y, gridPaint)
                y += gridSize
            }
        }
    }

    private fun drawActiveWeatherOverlay(canvas: Canvas, w: Int, h: Int, fx: Float, fy: Float) {
        val wx = weather
        // Overlay radius is 44% of the shorter side, but at least 60 dp.
        val radius = (min(w, h) * 0.44f).coerceAtLeast(60f * density)

        val condAlpha = when (activeLayer) {
            Layer.RAIN -> {
                // Uses the larger of the current rate and a sixth of the 24-hour total; for
                // example, now 1.0 and 24 h 18 gives max(1.0, 3.0) = 3.0, which falls in the 2..10
                // band and gives alpha 95.
                val mm = max(wx?.precipCurrentMm ?: 0.0, (wx?.rain24hMm ?: 0) / 6.0)
                if (mm >= 10.0) 135 else if (mm >= 2.0) 95 else if (mm > 0) 65 else 35
            }
            else -> 35
        }

        when (activeLayer) {
            Layer.RAIN -> {
                // Same value as in the alpha step, so the darker start color appears exactly in
                // the top alpha band.
                val mm = (wx?.precipCurrentMm ?: 0.0).coerceAtLeast((wx?.rain24hMm ?: 0) / 6.0)
                val colorStart = if (mm >= 10.0) Color.argb(condAlpha, 0x1D, 0x4E, 0xD8) else Color.argb(condAlpha, 0x0E, 0xA5, 0xE9)
                // The gradient fades to transparent at the same radius as the drawn circle, so the
                // circle has no visible edge.
                overlayPaint.shader = RadialGradient(fx, fy, radius, intArrayOf(colorStart, Color.argb(condAlpha / 2, 0x38, 0xBD, 0xF8), Color.TRANSPARENT), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
                canvas.drawCircle(fx, fy, radius, overlayPaint)
                overlayPaint.shader = null
            }
            Layer.CLOUD -> {
                // A missing cloud value counts as 55%, which gives an alpha of 30 + 55 × 1.15 ≈
                // 93; 100% gives 145, inside the 30..150 clamp.
                val cp = (wx?.cloudCoverPct ?: 55).coerceIn(0, 100)
                val c = (30 + cp * 1.15f).toInt().coerceIn(30, 150)
                overlayPaint.shader = RadialGradient(fx, fy, radius * 1.2f, intArrayOf(Color.argb(c, 0x47, 0x55, 0x69), Color.argb((c * 0.65f).toInt(), 0x64, 0x74, 0x8B), Color.TRANSPARENT), floatArrayOf(0f, 0.7f, 1f), Shader.TileMode.CLAMP)
                canvas.drawCircle(fx, fy, radius * 1.2f, overlayPaint)
                overlayPaint.shader = null
            }
            Layer.WIND -> {
                // Example: a bearing of 0 gives an angle of 90°, where cos is 0 and sin is 1, so
                // the arrows point straight down the screen.
                val deg = wx?.windDirectionDeg ?: 225
                // The reported bearing is turned by 180° to the downwind bearing, then by −90° so
                // that 0 points east, before converting to radians for cos and sin in canvas space,
                // where y points down.
                val rad = ((deg + 90) % 360) * Math.PI / 180.0
                // Without data the speed counts as 12 km/h; from 35 km/h the arrow color changes.
                val spd = wx?.windKmh ?: 12
                vectorPaint.color = if (spd >= 35) 0xCC7C3AED.toInt() else 0xCC0F172A.toInt()
                vectorPaint.strokeWidth = 2f * density
                val step = 54f * density
                // Speed is capped at 60, so arrows run from 18 dp to 60 × 0.35 + 18 = 39 dp; 12
                // km/h gives 22.2 dp.
                val len = (spd.coerceAtMost(60) * 0.35f + 18f) * density
                var startX = step / 2f
                // Arrows sit on a 54 dp grid starting half a step in, and none starts within 20 dp
                // of the right or bottom edge.
                while (startX < w - 20f * density) {
                    var startY = step / 2f
                    while (startY < h - 20f * density) {
                        val ex = startX + (cos(rad) * len).toFloat()
                        val ey = startY + (sin(rad) * len).toFloat()
                        canvas.drawLine(startX, startY, ex, ey, vectorPaint)
                        // Turning ±2.6 rad (about 149°) from the shaft makes both barbs point back
                        // from the tip, forming the arrowhead.
                        val arrRad1 = rad + 2.6
                        val arrRad2 = rad - 2.6
                        val ah = 6f * density
                        canvas.drawLine(ex, ey, ex + (cos(arrRad1) * ah).toFloat(), ey + (sin(arrRad1) * ah).toFloat(), vectorPaint)
                        canvas.drawLine(ex, ey, ex + (cos(arrRad2) * ah).toFloat(), ey + (sin(arrRad2) * ah).toFloat(), vectorPaint)
                        startY += step
                    }
                    startX += step
                }
            }
            Layer.UV_SUN -> {
                // Without data the index counts as 6.0; the first threshold it meets picks the
                // color.
                val uv = wx?.uvIndex ?: 6.0
                val cBase = when {
                    uv >= 8.0 -> Color.argb(125, 0xDC, 0x26, 0x26)
                    uv >= 6.0 -> Color.argb(115, 0xEA, 0x58, 0x0C)
                    uv >= 3.0 -> Color.argb(100, 0xEA, 0xB3, 0x08)
                    else -> Color.argb(80, 0x22, 0xC5, 0x5E)
                }
                overlayPaint.shader = RadialGradient(fx, fy, radius, intArrayOf(cBase, Color.argb(40, 0xFB, 0xBF, 0x24), Color.TRANSPARENT), floatArrayOf(0f, 0.65f, 1f), Shader.TileMode.CLAMP)
                canvas.drawCircle(fx, fy, radius, overlayPaint)
                overlayPaint.shader = null
            }
            Layer.WARNINGS -> {
                // The same test (flood risk or any alert) also colors the focus pin and picks the
                // badge text.
                val active = isFloodRisk || alerts.isNotEmpty()
                val color = if (active) 0xFFB91C1C.toInt() else 0xFF166534.toInt()
                val fillColor = if (active) 0x30B91C1C else 0x22166534
                overlayPaint.color = fillColor
                // The ring is 78% of the overlay radius: a translucent fill first, then the dashed
                // stroke on top.
                canvas.drawCircle(fx, fy, radius * 0.78f, overlayPaint)
                warningStrokePaint.color = color
                canvas.drawCircle(fx, fy, radius * 0.78f, warningStrokePaint)
            }
        }
    }

    private fun drawContextPins(canvas: Canvas, w: Int, h: Int, fx: Float, fy: Float) {
        // Plot shelters as small green pins
        val displayShelters = shelters.take(5)
        for (sh in displayShelters) {
            // A (0, 0) position counts as missing, as in updateTelemetry.
            if (sh.latitude == 0.0 && sh.longitude == 0.0) continue
            val (sx, sy) = latLonToXY(sh.latitude, sh.longitude, w, h)
            // Pins more than 20 raw pixels (not dp) outside the view are skipped.
            if (sx < -20 || sx > w + 20 || sy < -20 || sy > h + 20) continue
            overlayPaint.color = 0xFF166534.toInt()
            canvas.drawCircle(sx, sy, 9f * density, overlayPaint)
            canvas.drawText("S", sx, sy + 3.5f * density, markerTextPaint)
        }

        // Draw loaded target coordinate focus pushpin / radar dot
        overlayPaint.color = 0x330F172A
        // A translucent halo marks the exact focus point under the pin tip.
        canvas.drawCircle(fx, fy, 16f * density, overlayPaint)

        val path = Path()
        path.moveTo(fx, fy)
        // Two cubic curves rise from the tip at (fx, fy) to a head 28 dp above it and return, so
        // the pin's point rests on the coordinate.
        path.cubicTo(fx - 12f * density, fy - 14f * density, fx - 12f * density, fy - 28f * density, fx, fy - 28f * density)
        path.cubicTo(fx + 12f * density, fy - 28f * density, fx + 12f * density, fy - 14f * density, fx, fy)
        path.close()

        overlayPaint.color = if (isFloodRisk || alerts.isNotEmpty()) 0xFFB91C1C.toInt() else 0xFF1E293B.toInt()
        canvas.drawPath(path, overlayPaint)

        overlayPaint.color = Color.WHITE
        // The white dot sits 19 dp above the tip, inside the pin head.
        canvas.drawCircle(fx, fy - 19f * density, 4f * density, overlayPaint)
    }

    private fun drawHudOverlay(canvas: Canvas, w: Int, h: Int) {
        val wx = weather
        val summaryLine = when (activeLayer) {
            Layer.RAIN -> {
                val mm = wx?.rain24hMm ?: 0
                val rate = String.format(Locale.US, "%.1f", wx?.precipCurrentMm ?: 0.0)
                "\ud83c\udf27 Rain: $mm mm (24h) \u00b7 Now $rate mm"
            }
            Layer.CLOUD -> {
                val cc = wx?.cloudCoverPct ?: 0
                "\u2601\ufe0f Cloud Canopy: $cc% \u00b7 ${wx?.conditionEn ?: "Live"}"
            }
            Layer.WIND -> {
                val spd = wx?.windKmh ?: 0
                val dir = WeatherFormatters.compassDirection(wx?.windDirectionDeg)
                // Gust falls back to the sustained speed, then to 0.
                val gust = wx?.windGustKmh ?: wx?.windKmh ?: 0
                "\ud83d\udca8 Wind: $spd km/h $dir \u00b7 Gusts $gust km/h"
            }
            Layer.UV_SUN -> {
                val uv = String.format(Locale.US, "%.1f", wx?.uvIndex ?: 0.0)
                val risk = WeatherFormatters.uvRiskLabel(wx?.uvIndex)
                val solar = wx?.solarRadiationWm2 ?: 0
                "\u2600\ufe0f UV $uv ($risk) \u00b7 Solar $solar W/m\u00b2"
            }
            Layer.WARNINGS -> {
                if (isFloodRisk || alerts.isNotEmpty()) {
                    // Flood risk counts as one more warning; two alerts plus flood risk shows 3.
                    val total = alerts.size + (if (isFloodRisk) 1 else 0)
                    "\u26a0\ufe0f $total Active Warning(s) \u00b7 ${shelters.size} Safe Shelters"
                } else {
                    "\u2713 All Clear \u00b7 ${gauges.size} Gauges \u00b7 ${shelters.size} Safe Shelters"
                }
            }
        }

        val pad = 10f * density
        val maxWidthText = w - 32f * density
        var trimmedSummary = summaryLine
        // Each pass drops four characters and adds a one-character ellipsis, a net loss of three;
        // the loop stops at 12 characters even if the text is still too wide.
        while (trimmedSummary.length > 12 && badgeTextPaint.measureText(trimmedSummary) > maxWidthText) {
            trimmedSummary = trimmedSummary.dropLast(4) + "\u2026"
        }

        // Badge width is the text width plus padding on both sides, capped at the view width less
        // 16 dp; its height runs from 8 dp to 34 dp.
        val bounds = RectF(8f * density, 8f * density, 8f * density + (badgeTextPaint.measureText(trimmedSummary) + 2 * pad).coerceAtMost(w - 16f * density), 34f * density)
        canvas.drawRoundRect(bounds, 7f * density, 7f * density, badgeBgPaint)
        // The text baseline is 17 dp below the top of the badge.
        canvas.drawText(trimmedSummary, bounds.left + pad, bounds.top + 17f * density, badgeTextPaint)
    }

    private fun fetchTile(z: Int, x: Int, y: Int, key: String) {
        // add returns false when the key is already present, so each tile has at most one request
        // running.
        if (!inFlight.add(key)) return
        // The pool is shared by all instances, so at most three downloads run at once in total.
        executor.execute {
            try {
                val urlStr = "https://tile.openstreetmap.org/$z/$x/$y.png"
                val connection = URL(urlStr).openConnection() as HttpURLConnection
                // Four-second connect and read timeouts keep a stalled request from tying up one
                // of the three workers.
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.setRequestProperty("User-Agent", "SL-DMS-Citizen-Android/3.0.2 (lk.gov.dmc.sldms.mobile)")
                // On success the input stream is closed by `use`; any other status closes the
                // error stream and disconnects.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val bytes = connection.inputStream.use { stream -> stream.readBytes() }
                    // If the body does not decode, the result is null and the cache is left alone,
                    // so the tile is requested again on the next draw.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bitmap != null) {
                        tileCache.put(key, bitmap)
                        // postInvalidate is needed here because this code runs on a worker thread,
                        // not the UI thread.
                        postInvalidate()
                    }
                } else {
                    connection.errorStream?.close()
                    connection.disconnect()
                }
            } catch (_: Throwable) {
            } finally {
                // Runs after success and failure alike, so a later draw can request the tile
                // again.
                inFlight.remove(key)
            }
        }
    }

    companion object {
        private const val TILE_SIZE = 256.0 // standard OpenStreetMap tile resolution
        /**
         * LruCache's default sizeOf counts entries, so the limit is 96 bitmaps regardless of their
         * byte size; being static, the cache outlives any single view.
         */
        private val tileCache = object : LruCache<String, Bitmap>(96) {}
        private val executor = Executors.newFixedThreadPool(3)
        /**
         * A concurrent set, because keys are added on the UI thread and removed on the worker
         * threads.
         */
        private val inFlight: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    }
}
