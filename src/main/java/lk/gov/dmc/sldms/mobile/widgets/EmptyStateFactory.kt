/*
 * Stacks centred TextViews top to bottom in a vertical layout, with spacing given in dp and
 * truncated to whole pixels. The returned view has no parent, and the caller places it.
 */
package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

// Shared empty-state view: icon, title, description and an optional "Updated" timestamp.
object EmptyStateFactory {

    fun createEmptyState(
        context: Context,
        icon: String,
        title: String,
        description: String,
        timestamp: String? = null
    ): LinearLayout {
        val density = context.resources.displayMetrics.density
        val wrap = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding((24 * density).toInt(), (36 * density).toInt(), (24 * density).toInt(), (36 * density).toInt())
        }

        // The icon is a string drawn as large text, so it is expected to be a character or emoji
        // rather than a drawable.
        val iconView = TextView(context).apply {
            text = icon
            textSize = 36f
            gravity = Gravity.CENTER
        }
        wrap.addView(iconView)

        val titleView = TextView(context).apply {
            text = title
            textSize = 16f
            setTextColor(0xFF1E293B.toInt())
            setTypeface(Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
            // Top and bottom padding separate the title from the icon above and the description
            // below.
            setPadding(0, (12 * density).toInt(), 0, (6 * density).toInt())
        }
        wrap.addView(titleView)

        val descView = TextView(context).apply {
            text = description
            textSize = 13f
            setTextColor(0xFF64748B.toInt())
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.2f)
        }
        wrap.addView(descView)

        // The line is skipped only for null; any other string, blank included, is shown after the
        // "Updated: " prefix.
        if (timestamp != null) {
            val tsView = TextView(context).apply {
                text = "Updated: $timestamp"
                textSize = 11f
                setTextColor(0xFF94A3B8.toInt())
                gravity = Gravity.CENTER
                setPadding(0, (10 * density).toInt(), 0, 0)
            }
            wrap.addView(tsView)
        }

        return wrap
    }
}
