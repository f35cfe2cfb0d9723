/*
 * Builds a centred sign-in layout holding a single card with a title, an explanation and two
 * full-width buttons: the first calls onStartOidc, the second onContinueAsGuest. The class keeps
 * no state of its own; each buildView call creates a new view tree that the caller must attach,
 * and the two callbacks decide what happens next.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme

/**
 * Sign-in entry screen offering Google sign-in or guest access.
 */
class SignInScreen(
    private val activity: Activity,
    private val onStartOidc: () -> Unit,
    private val onContinueAsGuest: () -> Unit
) {
    fun buildView(): View {
        // Density converts dp to pixels, truncated to Int; for example 20 dp at density 2.0 gives
        // 40 px, and at 1.5 gives 30 px.
        val density = activity.resources.displayMetrics.density
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFFF1F5F9.toInt())
            // Side padding is 20 dp and top and bottom padding is 32 dp around the card.
            setPadding((20 * density).toInt(), (32 * density).toInt(), (20 * density).toInt(), (32 * density).toInt())
        }

        // Welcome Branding Card
        val welcomeCard = DaylightCardFactory.createCard(activity, paddingDp = 20, interactiveRippleColor = null).apply {
            addView(TextView(activity).apply {
                text = "🛡️ SL-DMS Citizen Identity"
                textSize = 19f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
                gravity = Gravity.CENTER
            })
            addView(TextView(activity).apply {
                text = "Sign in with your Google account to verify your residential Grama Niladhari division and receive personalized early warnings."
                textSize = 13f
                setTextColor(0xFF475569.toInt())
                gravity = Gravity.CENTER
                // Spaces the text 8 dp below the title and 20 dp above the buttons.
                setPadding(0, (8 * density).toInt(), 0, (20 * density).toInt())
            })

            val googleBtn = NordicCivicTheme.createPrimaryButton(activity, "🔐 Continue with Google", 15f) { onStartOidc() }
            googleBtn.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The 10 dp bottom margin keeps the Google button apart from the guest button
                // below it.
                bottomMargin = (10 * density).toInt()
            }
            addView(googleBtn)

            val guestBtn = NordicCivicTheme.createSecondaryButton(activity, "Continue as Guest (Emergency Access)", 13f) { onContinueAsGuest() }
            guestBtn.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(guestBtn)
        }
        // The container holds only this card, so its CENTER gravity centres the card on both axes.
        container.addView(welcomeCard)
        return container
    }
}
