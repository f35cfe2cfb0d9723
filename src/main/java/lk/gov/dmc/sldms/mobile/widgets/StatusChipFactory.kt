package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/**
 * Builds the status chip used across the app. Single source of truth for
 * the visual so colour, radius, and typography stay consistent.
 *
 * Each call returns a fresh [TextView] styled as a pill — callers
 * are responsible for adding it to their parent and (optionally) tweaking
 * layout params (e.g. wrap-content with leading margin). Stroke width, padding,
 * background and corner radius:
 *   - cornerRadius 6dp
 *   - 1dp stroke, defaulting to the text colour
 *   - caller-supplied background colour
 *   - foreground text + 11.5sp bold by default
 *   - flat (elevation 0dp)
 *   - [TightLineBreakFormatter] for multi-word labels
 *
 * Convenience helpers [createSuccessChip] / [createWarningChip] /
 * [createDangerChip] / [createNeutralChip] preseed fixed colour combinations.
 */
object StatusChipFactory {

    fun createChip(
        context: Context,
        text: String,
        bgColor: Int,
        textColor: Int,
        strokeColor: Int = textColor,
        textSizeSp: Float = 11.5f,
    ): TextView {
        // Pixel sizes round to the nearest pixel (+0.5f). At density 2.75, padH = (27.5 + 0.5) →
        // 28px and padV = (11 + 0.5) → 11px.
        val density = context.resources.displayMetrics.density
        val padH = (10f * density + 0.5f).toInt()
        val padV = (4f * density + 0.5f).toInt()
        // Densities below 0.5 would round the stroke to 0px, so it is held at 1px or more.
        val strokeWidth = (1f * density + 0.5f).toInt().coerceAtLeast(1)

        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(bgColor)
            setStroke(strokeWidth, strokeColor)
            // The corner radius stays in fractional pixels (6dp at density 2.75 is 16.5px), not
            // rounded like the padding.
            cornerRadius = 6f * density
        }

        return TextView(context).apply {
            // Labels go through the bracket-joining formatter so a chip never splits inside a
            // short "(...)" group.
            this.text = TightLineBreakFormatter.tighten(text)
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = bg
            elevation = 0f
            setPadding(padH, padV, padH, padV)
            isSingleLine = true
        }
    }

    // --------------------------------------------------------------
    // Convenience shortcuts with preset colour combinations
    // --------------------------------------------------------------

    fun createSuccessChip(context: Context, text: String): TextView = createChip(
        context,
        text,
        bgColor = 0xFFDCFCE7.toIntSafeColor(),
        textColor = 0xFF166534.toIntSafeColor(),
        strokeColor = 0xFF86EFAC.toIntSafeColor(),
    )

    fun createWarningChip(context: Context, text: String): TextView = createChip(
        context,
        text,
        bgColor = 0xFFFEF3C7.toIntSafeColor(),
        textColor = 0xFF92400E.toIntSafeColor(),
        strokeColor = 0xFFFCD34D.toIntSafeColor(),
    )

    fun createDangerChip(context: Context, text: String): TextView = createChip(
        context,
        text,
        bgColor = 0xFFFEE2E2.toIntSafeColor(),
        textColor = 0xFF991B1B.toIntSafeColor(),
        strokeColor = 0xFFFCA5A5.toIntSafeColor(),
    )

    fun createNeutralChip(context: Context, text: String): TextView = createChip(
        context,
        text,
        bgColor = 0xFFFFFFFF.toIntSafeColor(),
        textColor = 0xFF0F172A.toIntSafeColor(),
        strokeColor = 0xFFCBD5E1.toIntSafeColor(),
    )

    /**
     * ARGB literals with alpha FF exceed Int.MAX_VALUE, so they are written as Long and truncated
     * to the low 32 bits. For example, 0xFFFFFFFF becomes -1, which is opaque white.
     */
    private fun Long.toIntSafeColor(): Int = this.toInt()
}
