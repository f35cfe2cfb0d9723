/*
 * Builds rounded, stroked card containers, optionally wrapped in a ripple for touch feedback, plus
 * warning and danger presets that only change colours. The returned card is an anonymous
 * LinearLayout subclass. It passes every child added to it through TightLineBreakFormatter before
 * attaching it, so text in children added later is formatted too. Sizes in dp are rounded to
 * pixels by adding 0.5 before truncation.
 */
package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

object DaylightCardFactory {

    fun createCard(
        context: Context,
        bgColor: Int = Color.WHITE,
        strokeColor: Int = Color.parseColor("#CBD5E1"),
        strokeWidthPx: Int = -1,
        cornerRadiusDp: Float = 10f,
        paddingDp: Int = 14,
        elevationDp: Float = 0f,
        interactiveRippleColor: Int? = 0x160F172A.toInt()
    ): LinearLayout {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which becomes 39
        // px.
        val paddingPx = (paddingDp * density + 0.5f).toInt()
        val radiusPx = cornerRadiusDp * density
        
        // Any negative width, including the default -1, selects a density-based stroke of at least
        // 2 px: density 1 gives 2 px and density 3 gives 5 px. Zero or a positive value passes
        // through unchanged.
        val effectiveStrokePx = when {
            strokeWidthPx >= 0 -> strokeWidthPx
            else -> (1.5f * density + 0.5f).toInt().coerceAtLeast(2)
        }

        val baseShape = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(bgColor)
            setStroke(effectiveStrokePx, strokeColor)
            cornerRadius = radiusPx
        }

        // A null ripple colour returns the plain shape with no touch feedback. Otherwise the mask
        // shares the corner radius, so the ripple stays inside the rounded corners.
        val backgroundDrawable = if (interactiveRippleColor != null) {
            val maskShape = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = radiusPx
            }
            RippleDrawable(
                ColorStateList.valueOf(interactiveRippleColor),
                baseShape,
                maskShape
            )
        } else {
            baseShape
        }

        // Children added to the card get tight line breaking applied to their text.
        val card = object : LinearLayout(context) {
            // The other addView overloads of ViewGroup route through this three-argument form, so
            // overriding it also catches addView(child). The formatter runs once, on the subtree
            // as it exists when it is added.
            override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
                if (child != null) {
                    TightLineBreakFormatter.applyToViewTree(child)
                }
                super.addView(child, index, params)
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            background = backgroundDrawable
            // Elevation follows elevationDp, which defaults to zero for a flat card with no
            // shadow; no state list animator means no press-driven lift.
            elevation = elevationDp * density
            stateListAnimator = null
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = (10 * density + 0.5f).toInt()
            }
        }

        return card
    }

    /**
     * Both presets keep every other default, including the ripple and the density-based stroke.
     */
    fun createWarningCard(context: Context): LinearLayout {
        return createCard(
            context = context,
            bgColor = Color.parseColor("#FFFBEB"),
            strokeColor = Color.parseColor("#F59E0B")
        )
    }

    fun createDangerCard(context: Context): LinearLayout {
        return createCard(
            context = context,
            bgColor = Color.parseColor("#FEF2F2"),
            strokeColor = Color.parseColor("#EF4444")
        )
    }
}
