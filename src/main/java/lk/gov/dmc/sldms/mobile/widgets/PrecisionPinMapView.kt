/*
 * Displays a draggable raster map with a fixed-size circle around a remembered centroid and a
 * movable pin. All three are stored as latitude and longitude and projected to pixels on each
 * draw. Every public setter and touch handler only changes the viewport, centroid or pin fields
 * and then invalidates, so onDraw is the single place that turns state into pixels, using the
 * Web-Mercator helpers in the companion object. Tiles not yet cached are fetched on a small shared
 * thread pool, stored in a process-wide LRU cache and drawn on a later frame after postInvalidate.
 * Pin changes are reported through onPinChanged and onUserMapMoved, and once per lifted finger
 * through onPinSettled.
 */
package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache
import android.view.MotionEvent
import android.view.View
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * PrecisionPinMapView
 *
 * A precision pin map widget. Loads multi-zoom OpenStreetMap raster tiles
 * (https://tile.openstreetmap.org/{z}/{x}/{y}.png) with Web-Mercator math
 * at zoom levels 8-18.
 *
 * The widget also remembers the selected GN Division's centroid (gnCentroidLat/
 * gnCentroidLon). On every re-render the canvas re-projects that centroid to
 * screen coordinates, draws a translucent dashed "GN Zone" circle that stays
 * anchored to the real-world position, and draws the reporter pin on top.
 * Callers can call [setGnCenterAndPin] / [setCenterAndZoom] any time to
 * re-center the widget on a different GN Division.
 *
 * The pin is kept in WGS-84 coords (pinnedLat/pinnedLon).
 */
class PrecisionPinMapView constructor(
    context: Context,
    initialLat: Double = 6.9271,
    initialLon: Double = 79.8612,
    private val onPinChanged: ((Double, Double) -> Unit)? = null
) : View(context) {

    // ── Map viewport (WGS-84) ─────────────────────────────────────────────────
    private var zoomLevel: Int = 15
    /**
     * Projection is computed relative to this centre. Setters and drags clamp it to latitude
     * 5.85–9.90 and longitude 79.50–81.95, but the constructor defaults are stored as given.
     */
    private var centerLat: Double = initialLat
    private var centerLon: Double = initialLon

    // ── Selected GN Division centroid (WGS-84) ────────────────────────────────
    // The "GN Zone" circle is anchored here no matter what the user
    // drags / zooms afterwards.
    private var gnCentroidLat: Double = initialLat
    /**
     * Only setCenterAndZoom with movePin true changes the centroid. Dragging, tapping and
     * setPinCoordinates leave it alone, which is what lets resetToGnCenter return to it.
     */
    private var gnCentroidLon: Double = initialLon
    /**
     * Can be set directly. setCenterAndZoom overwrites it only when given a non-blank name, and it
     * is drawn only while no tile has been rendered.
     */
    var gnLabel: String = "Selected GN Division"

    // ── Pinned reporter coordinate (WGS-84) ───────────────────────────────────
    private var pinnedLat: Double = initialLat
    /**
     * The pin can differ from the centre: a tap moves only the pin, while a drag or a recentering
     * setPinCoordinates makes the two equal.
     */
    private var pinnedLon: Double = initialLon

    // ── Touch drag tracking ───────────────────────────────────────────────────
    private var lastTouchX = 0f
    /**
     * Position at the previous processed move, used for incremental pan deltas. It is reset on
     * down and re-anchored when a secondary pointer lifts.
     */
    private var lastTouchY = 0f
    // Fired once at ACTION_UP with the pin's final resting point.
    var onPinSettled: ((Double, Double) -> Unit)? = null
    // Fired while the user pans the map (the pin follows the map centre) and
    // when a tap places the pin, with the pin's current lat/lon.
    var onUserMapMoved: ((Double, Double) -> Unit)? = null
    /**
     * Position at ACTION_DOWN, used only to measure total travel against the 8 dp drag threshold.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Stays false for a tap. Once travel passes the threshold it stays true until up or cancel, so
     * moving back near the start does not turn the gesture into a tap.
     */
    private var isDragging = false

    // ── Density helper ────────────────────────────────────────────────────────
    private val density = context.resources.displayMetrics.density

    // ── Paints ────────────────────────────────────────────────────────────────
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE2E8F0.toInt()
        style = Paint.Style.FILL
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCBD5E1.toInt()
        strokeWidth = 1f * density
        style = Paint.Style.STROKE
    }
    private val gnZoneFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // This literal fits in an Int because its top byte is below 0x80, so it needs no toInt().
        // The 0xFF-prefixed literals are Long and must be converted.
        color = 0x1A0F172A
        style = Paint.Style.FILL
    }
    private val gnZoneStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1E293B.toInt()
        strokeWidth = 1.5f * density
        style = Paint.Style.STROKE
        // Dash 8 dp on and 6 dp off, scaled by density so the pattern keeps the same physical size
        // on every screen.
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(8f * density, 6f * density), 0f)
    }
    private val pinHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x33B91C1C
        style = Paint.Style.FILL
    }
    private val pinBodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB91C1C.toInt()
        style = Paint.Style.FILL
    }
    private val pinStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeWidth = 2f * density
        style = Paint.Style.STROKE
    }
    private val pillBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xE60F172A.toInt()
        style = Paint.Style.FILL
    }
    private val pillTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 11.5f * density
        typeface = Typeface.DEFAULT_BOLD
    }
    private val subTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF475569.toInt()
        textSize = 10f * density
        typeface = Typeface.MONOSPACE
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF94A3B8.toInt()
        strokeWidth = 1.5f * density
        style = Paint.Style.STROKE
    }
    /**
     * Bitmap filtering smooths the scaling when 256-pixel tiles are stretched to 256 dp.
     */
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)

    // ── API: change the GN centroid (and optionally pan the map) ─────────────

    fun setCenterAndZoom(lat: Double, lon: Double, zoom: Int, divisionName: String = "", movePin: Boolean = true) {
        // A (0, 0) pair is treated as no coordinate and ignored entirely, including the zoom and
        // label arguments.
        if (lat == 0.0 && lon == 0.0) return
        // Out-of-range input is pinned to the nearest edge, for example latitude 10.5 becomes
        // 9.90.
        val cl = lat.coerceIn(5.85, 9.90)
        val cm = lon.coerceIn(79.50, 81.95)
        // For example, a requested zoom of 20 becomes 18 and 3 becomes 8.
        zoomLevel = zoom.coerceIn(8, 18)
        centerLat = cl
        centerLon = cm
        if (divisionName.isNotBlank()) gnLabel = divisionName
        // With movePin false, only the viewport and label change. The centroid and pin keep their
        // earlier values and may end up off screen.
        if (movePin) {
            gnCentroidLat = cl
            gnCentroidLon = cm
            pinnedLat = cl
            pinnedLon = cm
            // onPinChanged fires only in this branch, and it receives the clamped values.
            onPinChanged?.invoke(cl, pinnedLon)
        }
        invalidate()
    }

    fun setGnCenterAndPin(lat: Double, lon: Double, divisionName: String = "") {
        // Always uses zoom 15 and always moves the centroid and pin together.
        setCenterAndZoom(lat, lon, zoom = 15, divisionName = divisionName, movePin = true)
    }

    fun setPinCoordinates(lat: Double, lon: Double, recenter: Boolean = true) {
        // Uses the same (0, 0) guard and clamping as setCenterAndZoom, but never touches the
        // centroid, so resetToGnCenter can still undo this call.
        if (lat == 0.0 && lon == 0.0) return
        val cl = lat.coerceIn(5.85, 9.90)
        val cm = lon.coerceIn(79.50, 81.95)
        pinnedLat = cl
        pinnedLon = cm
        // With recenter false the viewport stays put, and the pin may land outside the visible
        // area.
        if (recenter) {
            centerLat = cl
            centerLon = cm
        }
        // Fires on every accepted call, even when the clamped pin equals the previous one.
        onPinChanged?.invoke(cl, pinnedLon)
        invalidate()
    }

    /**
     * Zooming keeps centerLat/centerLon, so it scales about the view centre, not the pin. No
     * callback fires because the pin's coordinates do not change.
     */
    fun zoomIn() { if (zoomLevel < 18) { zoomLevel++; invalidate() } }
    fun zoomOut() { if (zoomLevel > 8) { zoomLevel--; invalidate() } }

    /** Snap the pin and the view back to the GN Division centroid. */
    fun resetToGnCenter() {
        // Routing through setPinCoordinates applies its clamping, callback and redraw. The zoom
        // level is left unchanged.
        setPinCoordinates(gnCentroidLat, gnCentroidLon, recenter = true)
    }

    fun getPinnedLat(): Double = pinnedLat
    fun getPinnedLon(): Double = pinnedLon
    fun getZoomLevel(): Int = zoomLevel
    fun getCenterLat(): Double = centerLat
    fun getCenterLon(): Double = centerLon
    fun getGnCentroidLat(): Double = gnCentroidLat
    fun getGnCentroidLon(): Double = gnCentroidLon

    // ── Projection helpers ────────────────────────────────────────────────────

    /** Project (lat, lon) to screen-pixel coordinates relative to the current view. */
    private fun latLonToScreenXY(lat: Double, lon: Double, w: Int, h: Int): Pair<Float, Float> {
        // Both points are converted to fractional tile coordinates at the current zoom, and their
        // difference is scaled by 256 × density. For example, a point 0.5 tile east of the centre
        // at density 2 lands 256 px right of the view centre.
        val viewTileX = lonToTileX(centerLon, zoomLevel)
        val viewTileY = latToTileY(centerLat, zoomLevel)
        val pTileX   = lonToTileX(lon, zoomLevel)
        val pTileY   = latToTileY(lat, zoomLevel)
        val dxPx = (pTileX - viewTileX) * TILE_SIZE * density
        val dyPx = (pTileY - viewTileY) * TILE_SIZE * density
        return Pair(w / 2f + dxPx.toFloat(), h / 2f + dyPx.toFloat())
    }

    /** Inverse: pixel → (lat, lon). */
    private fun screenXYToLatLon(screenX: Float, screenY: Float, w: Int, h: Int): Pair<Double, Double> {
        // Inverse of latLonToScreenXY. A tap 512 px right of centre at density 2 gives dxTiles
        // 1.0. The result is clamped to the same bounds as the setters, so a tap cannot move the
        // pin outside them.
        val cTX = lonToTileX(centerLon, zoomLevel)
        val cTY = latToTileY(centerLat, zoomLevel)
        val dxTiles = (screenX - w / 2f).toDouble() / (TILE_SIZE * density)
        val dyTiles = (screenY - h / 2f).toDouble() / (TILE_SIZE * density)
        val lon = tileXToLon(cTX + dxTiles, zoomLevel).coerceIn(79.50, 81.95)
        val lat = tileYToLat(cTY + dyTiles, zoomLevel).coerceIn(5.85, 9.90)
        return Pair(lat, lon)
    }

    // ── Drawing ───────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        // Nothing is drawn before layout has given the view a size.
        if (w <= 0 || h <= 0) return

        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

        // Background grid lines, drawn beneath the tiles.
        val gridStep = (48f * density).coerceAtLeast(24f)
        // Starting at (w/2) mod step puts a line through the centre. With density 2 and w 1080,
        // the step is 96 and the start is 60, so lines fall at 60, 156, …, 540.
        var gx = w / 2f % gridStep
        while (gx < w) { canvas.drawLine(gx, 0f, gx, h.toFloat(), gridPaint); gx += gridStep }
        var gy = h / 2f % gridStep
        while (gy < h) { canvas.drawLine(0f, gy, w.toFloat(), gy, gridPaint); gy += gridStep }

        // 1) Background tiles (cached bitmaps)
        val cTX = lonToTileX(centerLon, zoomLevel)
        val cTY = latToTileY(centerLat, zoomLevel)
        val tileDp = (TILE_SIZE * density).toFloat()
        // Half the view width in tiles plus a margin of two covers partial tiles at the edges.
        // With density 2 and w 1080, 1080/512/2 = 1.05 → 1 + 2 = 3, so seven columns from minTX−3
        // to minTX+3 are visited.
        val neededHalfTilesX = (w / tileDp / 2f).toInt() + 2
        val neededHalfTilesY = (h / tileDp / 2f).toInt() + 2
        val minTX = Math.floor(cTX).toInt()
        val minTY = Math.floor(cTY).toInt()
        // Valid tile indices at zoom z run from 0 to 2^z−1 (0..32767 at zoom 15). Indices outside
        // that range are skipped, not wrapped.
        val maxIndex = (1 shl zoomLevel) - 1

        var anyTileRendered = false
        for (dx in (minTX - neededHalfTilesX)..(minTX + neededHalfTilesX)) {
            for (dy in (minTY - neededHalfTilesY)..(minTY + neededHalfTilesY)) {
                if (dx < 0 || dy < 0 || dx > maxIndex || dy > maxIndex) continue
                // Each tile's corner is offset from the screen centre by its distance from the
                // fractional centre tile. With cTX 10.25, tile 10 starts at w/2 − 0.25 × tileDp.
                val sx = w / 2f + ((dx - cTX) * tileDp).toFloat()
                val sy = h / 2f + ((dy - cTY) * tileDp).toFloat()
                val destRect = RectF(sx, sy, sx + tileDp, sy + tileDp)
                // The "zoom/x/y" key is shared with requestTileAsync and the cache, so both sides
                // must build it identically.
                val key = "$zoomLevel/$dx/$dy"
                val cached = tileCache[key]
                // A recycled bitmap is treated as absent and requested again.
                if (cached != null && !cached.isRecycled) {
                    canvas.drawBitmap(cached, Rect(0, 0, cached.width, cached.height), destRect, tilePaint)
                    anyTileRendered = true
                } else {
                    // The request returns immediately, and the grid shows through until a worker
                    // caches the tile and posts a redraw.
                    requestTileAsync(zoomLevel, dx, dy, key)
                }
            }
        }

        // 2) GN Division "zone" circle, anchored to gnCentroidLat/Lon
        val (gnSx, gnSy) = latLonToScreenXY(gnCentroidLat, gnCentroidLon, w, h)
        val zoneRadius = 46f * density
        canvas.drawCircle(gnSx, gnSy, zoneRadius, gnZoneFillPaint)
        canvas.drawCircle(gnSx, gnSy, zoneRadius, gnZoneStrokePaint)
        // The label only appears on frames where no cached tile was drawn.
        if (!anyTileRendered) {
            canvas.drawText(
                "GN Zone: $gnLabel (Zoom $zoomLevel)",
                12f * density, 20f * density, subTextPaint
            )
        }

        // 3) Precision pin
        val (psx, psy) = latLonToScreenXY(pinnedLat, pinnedLon, w, h)
        val ptX = psx
        val ptY = psy
        canvas.drawCircle(ptX, ptY, 22f * density, pinHaloPaint)
        val pr = 11f * density
        val pcy = ptY - 18f * density
        val pinPath = Path().apply {
            moveTo(ptX, ptY)
            lineTo(ptX - pr * 0.85f, pcy + pr * 0.35f)
            addCircle(ptX, pcy, pr, Path.Direction.CW)
            moveTo(ptX + pr * 0.85f, pcy + pr * 0.35f)
            lineTo(ptX, ptY)
            close()
        }
        canvas.drawPath(pinPath, pinBodyPaint)
        canvas.drawCircle(ptX, pcy, pr, pinStrokePaint)
        val pinDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.FILL
        }
        canvas.drawCircle(ptX, pcy, 4f * density, pinDotPaint)

        // 4) Floating coordinate pill
        val coordText = "\uD83D\uDCCC %.5f, %.5f  \u00B7  Tap or drag to pin exact spot".format(
            Locale.US, pinnedLat, pinnedLon
        )
        val textWidth = pillTextPaint.measureText(coordText)
        // Width follows the text but is capped at the view width minus 16 dp. Subtracting it from
        // w and halving centres the pill horizontally, and it sits 8 dp above the bottom edge.
        val pillW = (textWidth + 24f * density).coerceAtMost(w - 16f * density)
        val pillH = 28f * density
        val pillL = (w - pillW) / 2f
        val pillT = h - pillH - 8f * density
        val pillRect = RectF(pillL, pillT, pillL + pillW, pillT + pillH)
        canvas.drawRoundRect(pillRect, 14f * density, 14f * density, pillBgPaint)
        canvas.drawText(coordText, pillL + 12f * density, pillT + 18.5f * density, pillTextPaint)

        // Drawn last so the border overlays tiles, circle and pill.
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), borderPaint)
    }

    // ── Touch ─────────────────────────────────────────────────────────────────

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val w = width
        val h = height
        // Touches are rejected before layout, because screenXYToLatLon needs the view size.
        if (w <= 0 || h <= 0) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops scrolling parents from taking over the gesture, so drags in any direction
                // pan the map. It is released on up or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                touchDownX = event.x
                touchDownY = event.y
                lastTouchX = event.x
                lastTouchY = event.y
                isDragging = false
                // Returning true on down is what makes the view receive the following move and up
                // events.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastTouchX
                val dy = event.y - lastTouchY
                val totalDx = event.x - touchDownX
                val totalDy = event.y - touchDownY
                // The threshold is 8 dp of total travel from the down point, for example 16 px at
                // density 2.
                if (!isDragging && (abs(totalDx) > 8f * density || abs(totalDy) > 8f * density)) {
                    isDragging = true
                }
                if (isDragging) {
                    // Pan the map under the finger; the pin follows the new map centre.
                    val scaledTilePx = density * TILE_SIZE
                    // The finger delta is converted to tiles and subtracted, so content follows
                    // the finger. Moving 512 px right at density 2 shifts the centre one tile
                    // west.
                    val newTileX = lonToTileX(centerLon, zoomLevel) - dx / scaledTilePx
                    val newTileY = latToTileY(centerLat, zoomLevel) - dy / scaledTilePx
                    centerLon = tileXToLon(newTileX, zoomLevel).coerceIn(79.50, 81.95)
                    centerLat = tileYToLat(newTileY, zoomLevel).coerceIn(5.85, 9.90)
                    // The pin snaps to the new centre on each move, so any offset from an earlier
                    // tap is lost once the user drags.
                    pinnedLat = centerLat
                    pinnedLon = centerLon
                    // Both callbacks fire on every move event once dragging has started.
                    onPinChanged?.invoke(centerLat, pinnedLon)
                    onUserMapMoved?.invoke(pinnedLat, pinnedLon)
                    // No onPinSettled here: movement is still in progress.
                    lastTouchX = event.x
                    lastTouchY = event.y
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The last position moves to the finger that stays, so the map does not jump.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastTouchX = event.getX(keep)
                lastTouchY = event.getY(keep)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // A tap places the pin at the touched point and leaves the map centre unchanged.
                if (!isDragging && event.actionMasked == MotionEvent.ACTION_UP) {
                    val (tappedLat, tappedLon) = screenXYToLatLon(event.x, event.y, w, h)
                    pinnedLat = tappedLat
                    pinnedLon = tappedLon
                    onPinChanged?.invoke(tappedLat, tappedLon)
                    onUserMapMoved?.invoke(pinnedLat, pinnedLon)
                    invalidate()
                }
                // Report the pin's resting coordinates once the finger lifts.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    onPinSettled?.invoke(pinnedLat, pinnedLon)
                }
                isDragging = false
                return true
            }
        }
        // Other actions, such as ACTION_POINTER_DOWN, fall through to View's default handling.
        return super.onTouchEvent(event)
    }

    // ── Shared tile cache and tile math ───────────────────────────────────────

    companion object {
        /**
         * Edge length of a source tile in pixels. It is multiplied by density everywhere, so one
         * tile spans 256 dp on screen.
         */
        private const val TILE_SIZE = 256.0
        /**
         * Held in the companion, so every instance shares it. Without a sizeOf override, LruCache
         * counts entries, so it holds at most 96 bitmaps whatever their byte size.
         */
        private val tileCache = object : LruCache<String, Bitmap>(96) {}
        /**
         * Concurrent set of keys currently being fetched, shared by all instances and touched from
         * UI and worker threads.
         */
        private val inFlightTiles = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        /**
         * Three worker threads shared by all instances, so at most three tile downloads run at
         * once.
         */
        private val tileExecutor = java.util.concurrent.Executors.newFixedThreadPool(3)

        fun latToTileY(lat: Double, zoom: Int): Double {
            // Clamping to ±85.0511, the Web-Mercator latitude limit, keeps tan and the logarithm
            // finite. At zoom 1, latitude 0 gives (1 − ln(1)/π)/2 × 2 = 1.0, the middle of the
            // two-tile world.
            val clamped = lat.coerceIn(-85.0511, 85.0511)
            val rad = clamped * Math.PI / 180.0
            val n = 2.0.pow(zoom.toDouble())
            return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / Math.PI) / 2.0 * n
        }

        fun lonToTileX(lon: Double, zoom: Int): Double {
            val n = 2.0.pow(zoom.toDouble())
            // Linear in longitude: −180 maps to 0, and at zoom 1 longitude 0 maps to 1.0.
            return ((lon + 180.0) / 360.0) * n
        }

        fun tileXToLon(tileX: Double, zoom: Int): Double {
            val n = 2.0.pow(zoom.toDouble())
            // Exact inverse of lonToTileX. tileX outside 0..n yields longitudes beyond ±180, which
            // callers clamp.
            return tileX / n * 360.0 - 180.0
        }

        fun tileYToLat(tileY: Double, zoom: Int): Double {
            val n = 2.0.pow(zoom.toDouble())
            // Inverse of latToTileY: tileY equal to n/2 gives sinh(0) = 0 and so latitude 0.
            val latRad = atan(sinh(Math.PI * (1.0 - 2.0 * tileY / n)))
            return latRad * 180.0 / Math.PI
        }
    }

    private fun requestTileAsync(z: Int, x: Int, y: Int, key: String) {
        // add returns false when the key is already pending, so each tile has at most one fetch in
        // progress however often onDraw asks.
        if (!inFlightTiles.add(key)) return
        tileExecutor.execute {
            try {
                val url = URL("https://tile.openstreetmap.org/$z/$x/$y.png")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    // Each timeout is 2.5 s, so a stalled request frees its worker within a few
                    // seconds.
                    connectTimeout = 2500
                    readTimeout = 2500
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "SLDMS-Citizen-App/3.0.1 (DMC Sri Lanka)")
                }
                try {
                    // Responses other than 200 are dropped without caching.
                    if (conn.responseCode == 200) {
                        val bytes = conn.inputStream.use { it.readBytes() }
                        // decodeByteArray returns null for data it cannot decode, and in that case
                        // nothing is cached.
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bmp != null) {
                            tileCache.put(key, bmp)
                            // postInvalidate is used because this runs on a worker thread. Only
                            // this view is redrawn, while other instances use the shared tile on
                            // their next draw.
                            postInvalidate()
                        }
                    }
                } finally {
                    // In the finally block, so the connection is closed even when reading or
                    // decoding throws.
                    conn.disconnect()
                }
            } catch (_: Throwable) {
                // Silent: graceful degradation to vector grid background.
            }
            // Runs after success or failure, so a failed tile is requested again on the next frame
            // that needs it.
            inFlightTiles.remove(key)
        }
    }
}
