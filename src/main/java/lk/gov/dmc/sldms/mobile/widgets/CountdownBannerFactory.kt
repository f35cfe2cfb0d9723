/*
 * Builds a red flood-warning banner in code and returns it without a parent, so the caller must
 * add it to a layout. The banner is a vertical layout with two parts: a top row holding a warning
 * tag and an ETA label, then a line of advice text. The advice text depends on whether a predicted
 * depth is known. Every size is given in dp, multiplied by the screen density and truncated to
 * whole pixels. A click listener is attached only when a handler is passed.
 */
package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

object CountdownBannerFactory {

    // Predictive flood banner: bold red background with an estimated ETA countdown.
    fun createBanner(
        context: Context,
        etaMinutes: Int,
        predictedDepthM: Double?,
        onClick: (() -> Unit)? = null
    ): LinearLayout {
        val density = context.resources.displayMetrics.density
        
        // Calculate readable time string
        val hours = etaMinutes / 60
        // Integer division and remainder split the ETA. For example, 135 minutes gives hours 2 and
        // mins 15, shown as "2h 15m". An input of 45 minutes gives "45m", because the hours part
        // is appended only when it is above zero.
        val mins = etaMinutes % 60
        val etaStr = buildString {
            if (hours > 0) {
                append("${hours}h ")
            }
            append("${mins}m")
        }

        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(0xFFDC2626.toInt()) // Bold Crimson Red
            cornerRadius = 14f * density
        }

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = bg
            setPadding((16 * density).toInt(), (14 * density).toInt(), (16 * density).toInt(), (14 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The margin keeps consecutive banners apart when several are stacked in the same
                // vertical parent.
                bottomMargin = (12 * density).toInt()
            }
        }

        // 1. Horizontal Tag + ETA row
        val topRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        
        val warningTag = TextView(context).apply {
            text = "⚠️ FLOOD RISK ESTIMATED"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 12f
            setTypeface(Typeface.DEFAULT_BOLD)
            // Zero width with weight 1 lets the tag fill whatever space the ETA label leaves,
            // which pushes the ETA to the right end of the row.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        topRow.addView(warningTag)
        
        val etaLabel = TextView(context).apply {
            text = "ETA ~${etaStr}"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            setTypeface(Typeface.DEFAULT_BOLD)
        }
        topRow.addView(etaLabel)
        
        layout.addView(topRow)

        // 2. Description
        val subText = if (predictedDepthM != null) {
            "Projected water level: ~%.2fm. Move to designated high ground.".format(predictedDepthM)
        } else {
            "Rising water detected in your basin. Review evacuation shelters."
        }
        
        // The depth above is formatted with the default locale to two decimals, so 1.234 shows as
        // "~1.23m".
        val descLabel = TextView(context).apply {
            text = subText
            setTextColor(0xFFFEE2E2.toInt())
            textSize = 12f
            setPadding(0, (6 * density).toInt(), 0, 0)
        }
        layout.addView(descLabel)

        // Without a handler no listener is set, and the banner is not made clickable.
        if (onClick != null) {
            layout.setOnClickListener { onClick() }
        }

        return layout
    }
}
