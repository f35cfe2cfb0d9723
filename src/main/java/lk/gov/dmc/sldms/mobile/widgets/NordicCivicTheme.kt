/*
 * Builds styled Android views in code from one shared palette: buttons, input styling, field
 * labels, a spinner wrapper, selectable tiles and a segmented step bar. Every styled view gets its
 * background from createRoundedDrawable, which converts dp to pixels with the same scaling as dp,
 * so borders and corners follow screen density. Each factory takes a Context, creates or restyles
 * a view and returns it. The object holds no mutable state, so the factories can be called in any
 * order. Labels pass through TightLineBreakFormatter.tighten before display; the edit-text hint
 * and the tile icon do not.
 */
package lk.gov.dmc.sldms.mobile.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

/**
 * NordicCivicTheme provides centralized UI components and color palettes for a clean,
 * government-grade 'Nordic Civic Design' aesthetic across the mobile app.
 */
object NordicCivicTheme {
    // Color Palettes (Clean Neutral Slates and Accent Chrome)
    const val COLOR_PRIMARY = 0xFF1E293B.toInt()          // Dark Slate for Primary Actions
    const val COLOR_PRIMARY_DARK = 0xFF0F172A.toInt()     // Dark Slate Blue for Text and Borders
    const val COLOR_PRIMARY_SOFT = 0xFFE2E8F0.toInt()     // Soft Blue Clay for cards/background accents
    const val COLOR_SUCCESS = 0xFF166534.toInt()          // Solid Forest Green
    const val COLOR_SUCCESS_SOFT = 0xFFDCFCE7.toInt()     // Light Mint Green
    const val COLOR_DANGER = 0xFFB91C1C.toInt()           // Solid Brick Red
    const val COLOR_DANGER_SOFT = 0xFFFEF2F2.toInt()      // Soft Coral/Rose
    
    // Neutral Grays
    const val COLOR_APP_BG = 0xFFF1F5F9.toInt()           // Cool Gray Canvas
    const val COLOR_CARD_BG = 0xFFFFFFFF.toInt()          // Pure White Card Surface
    const val COLOR_TEXT_MAIN = 0xFF0F172A.toInt()        // Deep Slate Ink
    const val COLOR_TEXT_MUTED = 0xFF475569.toInt()       // Muted Slate Ink
    const val COLOR_CARD_BORDER = 0xFFCBD5E1.toInt()      // Light Silvery Slate Border
    const val COLOR_INPUT_BORDER = 0xFF94A3B8.toInt()     // Slightly darker border for inputs

    // Compatibility aliases
    const val TEXT_PRIMARY = COLOR_TEXT_MAIN
    const val TEXT_SECONDARY = COLOR_TEXT_MUTED
    const val TEXT_BODY = 0xFF334155.toInt()              // Mid-slate body type
    const val DANGER_RED = COLOR_DANGER

    /**
     * Adds 0.5 before truncating, so positive values round to the nearest pixel: 12dp at density
     * 2.75 gives 33.0 + 0.5, which becomes 33, and 5dp at density 1.5 gives 7.5 + 0.5, which
     * becomes 8.
     */
    fun dp(context: Context, value: Float): Int {
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Builds a rectangular GradientDrawable with the fill, optional border and corner radius, and
     * wraps it in a RippleDrawable unless rippleColor is null. Because the default ripple is
     * non-null, callers must pass null explicitly to get a static background, as the input fields,
     * badge and progress segments do.
     */
    fun createRoundedDrawable(
        context: Context,
        fillColor: Int,
        strokeColor: Int = Color.TRANSPARENT,
        strokeWidthDp: Float = 0f,
        cornerRadiusDp: Float = 8f,
        rippleColor: Int? = 0x220F172A
    ): Drawable {
        val density = context.resources.displayMetrics.density
        // The radius stays a float in pixels and is not rounded, because cornerRadius accepts a
        // float.
        val radius = cornerRadiusDp * density
        // The stroke rounds like dp but has a floor of 1 pixel, so a thin border does not vanish.
        // For example, 0.3dp at density 1 gives 0.8, which truncates to 0 and is raised to 1. A
        // zero or negative width means no stroke, and strokeColor is then ignored.
        val strokeWidth = if (strokeWidthDp > 0) (strokeWidthDp * density + 0.5f).toInt().coerceAtLeast(1) else 0

        val base = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fillColor)
            if (strokeWidth > 0) {
                setStroke(strokeWidth, strokeColor)
            }
            cornerRadius = radius
        }

        return if (rippleColor != null) {
            // The mask limits the ripple to the rounded shape. Only its opacity matters, so it is
            // filled with opaque white. It must use the same radius as the base, or the ripple
            // would spread past the corners.
            val maskShape = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = radius
            }
            RippleDrawable(ColorStateList.valueOf(rippleColor), base, maskShape)
        } else {
            base
        }
    }

    /**
     * Builds a dark filled button with white bold text and 16×12dp padding.
     */
    fun createPrimaryButton(
        context: Context,
        label: String,
        textSizeSp: Float = 14f,
        onClick: (() -> Unit)? = null
    ): Button {
        return Button(context).apply {
            text = TightLineBreakFormatter.tighten(label)
            this.textSize = textSizeSp
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            // TextView keeps its own minWidth and View keeps a separate minimumWidth, so both are
            // cleared. Clearing only one would leave the other as a size floor. After this, size
            // comes only from the text and padding.
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            // Removing the state list animator and the elevation drops any raised-on-press effect
            // supplied by the theme, which keeps the button flat.
            stateListAnimator = null
            elevation = 0f
            background = createRoundedDrawable(context, COLOR_PRIMARY, COLOR_PRIMARY_DARK, 1.0f, 8f, 0x33FFFFFF)
            val ph = dp(context, 16f)
            val pv = dp(context, 12f)
            setPadding(ph, pv, ph, pv)
            // A listener is attached only when a callback is given. A button created without one
            // keeps whatever listener the caller sets later.
            onClick?.let { callback -> setOnClickListener { callback() } }
        }
    }

    /**
     * Builds a white button with a grey 1.5dp border and a configurable text colour. Its padding
     * (14×11dp) and default text size are smaller than the primary button's.
     */
    fun createSecondaryButton(
        context: Context,
        label: String,
        textSizeSp: Float = 13f,
        textColor: Int = COLOR_TEXT_MAIN,
        onClick: (() -> Unit)? = null
    ): Button {
        return Button(context).apply {
            text = TightLineBreakFormatter.tighten(label)
            this.textSize = textSizeSp
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(textColor)
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            elevation = 0f
            background = createRoundedDrawable(context, COLOR_CARD_BG, COLOR_INPUT_BORDER, 1.5f, 8f, 0x1F0F172A)
            val ph = dp(context, 14f)
            val pv = dp(context, 11f)
            setPadding(ph, pv, ph, pv)
            onClick?.let { callback -> setOnClickListener { callback() } }
        }
    }

    /**
     * Builds a red filled button with a darker red border. It has taller vertical padding (14dp)
     * and a larger default text size (15sp) than the other buttons.
     */
    fun createDangerButton(
        context: Context,
        label: String,
        textSizeSp: Float = 15f,
        onClick: (() -> Unit)? = null
    ): Button {
        return Button(context).apply {
            text = TightLineBreakFormatter.tighten(label)
            this.textSize = textSizeSp
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            elevation = 0f
            background = createRoundedDrawable(context, COLOR_DANGER, 0xFF991B1B.toInt(), 1.0f, 8f, 0x33FFFFFF)
            val ph = dp(context, 16f)
            val pv = dp(context, 14f)
            setPadding(ph, pv, ph, pv)
            onClick?.let { callback -> setOnClickListener { callback() } }
        }
    }

    /**
     * Restyles an existing EditText in place and returns the same instance for chaining. The hint
     * is replaced only when hintText is non-null, so passing null keeps any hint already set. The
     * background has no ripple.
     */
    fun styleEditText(context: Context, editText: EditText, hintText: String? = null): EditText {
        return editText.apply {
            hintText?.let { hint = it }
            textSize = 14f
            background = createRoundedDrawable(context, COLOR_CARD_BG, COLOR_INPUT_BORDER, 1.5f, 8f, null)
            setTextColor(TEXT_PRIMARY)
            setHintTextColor(0xFF64748B.toInt())
            val ph = dp(context, 12f)
            val pv = dp(context, 10f)
            setPadding(ph, pv, ph, pv)
        }
    }

    /**
     * Builds small bold label text. Its 5dp bottom padding is the gap to the field placed below
     * it.
     */
    fun createFieldLabel(context: Context, label: String): TextView {
        return TextView(context).apply {
            text = TightLineBreakFormatter.tighten(label)
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(TEXT_PRIMARY)
            setPadding(0, 0, 0, dp(context, 5f))
        }
    }

    /**
     * Wraps the spinner in a bordered horizontal row, with a 12dp bottom margin below the row. The
     * spinner's own layout params are overwritten with full width and a fixed 42dp height. The
     * spinner must not already have a parent, because addView throws IllegalStateException in that
     * case.
     */
    fun styleSpinnerContainer(context: Context, spinner: Spinner): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = createRoundedDrawable(context, COLOR_CARD_BG, COLOR_INPUT_BORDER, 1.5f, 8f, null)
            setPadding(dp(context, 8f), dp(context, 4f), dp(context, 8f), dp(context, 4f))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(context, 12f)
            }
            spinner.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 42f)
            )
            addView(spinner)
        }
    }

    /**
     * The tile's look is fixed at creation by isSelected, and no reference to its parts is kept,
     * so showing a new selection means building a new tile. With a non-blank icon, the top row
     * shows the icon and the title moves below it. With a null or blank icon, the title takes the
     * top row. The subtitle appears only when it is non-blank.
     */
    fun createSelectableTile(
        context: Context,
        icon: String?,
        title: String,
        subtitle: String? = null,
        isSelected: Boolean,
        onClick: () -> Unit
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(context, 12f)
            
            // A selected tile gets the grey canvas fill and a dark 2.2dp border. An unselected
            // tile gets a white fill and a light 1.5dp border.
            val bgColor = if (isSelected) COLOR_APP_BG else COLOR_CARD_BG
            val strokeColor = if (isSelected) COLOR_PRIMARY_DARK else COLOR_CARD_BORDER
            val strokeW = if (isSelected) 2.2f else 1.5f
            
            background = createRoundedDrawable(context, bgColor, strokeColor, strokeW, 10f, 0x1F0F172A)
            setPadding(p, p, p, p)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }

            // Top row (icon or title + check badge)
            val topRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                
                if (!icon.isNullOrBlank()) {
                    addView(TextView(context).apply {
                        text = icon
                        textSize = 20f
                        // Zero width with weight 1 lets this text take all remaining width, which
                        // pushes the check badge to the right edge.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    })
                } else {
                    addView(TextView(context).apply {
                        text = TightLineBreakFormatter.tighten(title)
                        textSize = 14f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(TEXT_PRIMARY)
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    })
                }

                // Small circle check badge
                val badgeSize = dp(context, 22f)
                val checkBadge = TextView(context).apply {
                    // An unselected badge has empty text on white with a grey ring. A selected
                    // badge shows a white check on a dark fill.
                    text = if (isSelected) "✓" else ""
                    textSize = 11f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    // The 12dp radius is more than half of the 22dp badge. GradientDrawable limits
                    // the radius to half the shorter side, so the badge draws as a circle.
                    background = createRoundedDrawable(
                        context,
                        fillColor = if (isSelected) COLOR_PRIMARY_DARK else COLOR_CARD_BG,
                        strokeColor = if (isSelected) COLOR_PRIMARY_DARK else COLOR_INPUT_BORDER,
                        strokeWidthDp = 1.5f,
                        cornerRadiusDp = 12f,
                        rippleColor = null
                    )
                    layoutParams = LinearLayout.LayoutParams(badgeSize, badgeSize)
                }
                addView(checkBadge)
            }
            addView(topRow)

            if (!icon.isNullOrBlank()) {
                addView(TextView(context).apply {
                    text = TightLineBreakFormatter.tighten(title)
                    textSize = 14f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(TEXT_PRIMARY)
                    setPadding(0, dp(context, 6f), 0, 0)
                })
            }

            if (!subtitle.isNullOrBlank()) {
                addView(TextView(context).apply {
                    text = TightLineBreakFormatter.tighten(subtitle)
                    textSize = 11f
                    setTextColor(TEXT_SECONDARY)
                    setPadding(0, dp(context, 2f), 0, 0)
                })
            }
        }
    }

    /**
     * Builds one equal-width segment per step, with segments 1 through currentStep drawn dark. For
     * example, currentStep 2 with 5 steps gives two dark segments and three light ones. A
     * currentStep of 0 or less leaves every segment light, and a value above totalSteps makes
     * every segment dark. A totalSteps below 1 gives an empty row.
     */
    fun createStepProgressBar(context: Context, currentStep: Int, totalSteps: Int = 5): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(context, 14f)
            }

            for (step in 1..totalSteps) {
                val active = step <= currentStep
                addView(View(context).apply {
                    background = createRoundedDrawable(
                        context,
                        fillColor = if (active) COLOR_PRIMARY_DARK else COLOR_CARD_BORDER,
                        cornerRadiusDp = 4f,
                        rippleColor = null
                    )
                    layoutParams = LinearLayout.LayoutParams(0, dp(context, 6f), 1f).apply {
                        // Margins go only between segments, so the last segment reaches the right
                        // edge. With 5 steps there are four 6dp gaps.
                        if (step < totalSteps) {
                            marginEnd = dp(context, 6f)
                        }
                    }
                })
            }
        }
    }
}
