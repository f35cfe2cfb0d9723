/*
 * Builds the Account tab for a citizen emergency-reporting app, in two layers. The pure companion
 * function computeUiModel turns an AuthState into an AccountScreenUiModel holding status-chip text
 * and which GN-verification and field-mode buttons to show. buildView calls it once, then
 * assembles a ScrollView of cards: profile, synced history (signed-in only), language, and about,
 * which also holds relay, update and SIM controls. Button taps are forwarded to the constructor
 * callbacks. The field-mode button is the exception: it goes through triggerFieldModeEntryPoint,
 * which re-reads AuthSessionManager's current state at tap time instead of the state the view was
 * built from.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import lk.gov.dmc.sldms.mobile.AppUpdateChecker
import lk.gov.dmc.sldms.mobile.CitizenProfileSyncManager
import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.RelayNumbersManager
import lk.gov.dmc.sldms.mobile.StitchThemeManager
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.core.SimSelectionHelper
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.data.ReportRepository
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory

/**
 * ── Citizen Account & Identity Settings UI ──
 * 
 * Builds the Account and Identity tab interface programmatically using the
 * Daylight card and Nordic Civic widget factories. Handles branching between
 * guest-mode limitations and signed-in Google Account profiles, including
 * residential Grama Niladhari (GN) division verification status.
 */
class AccountScreen(
    private val activity: Activity?,
    private val onSignInRequested: () -> Unit,
    private val onSignOutRequested: () -> Unit,
    private val onGnVerificationRequested: () -> Unit,
    private val onLanguageSelected: (String) -> Unit,
    private val onFieldModeRequested: () -> Unit = {},
    private val onCheckForUpdates: (() -> Unit)? = null,
    private val reportRepo: ReportRepository? = null
) {

    // Holds the label constant and the state-to-model mapping, so callers and tests can compute
    // the model without an Activity.
    companion object {
        const val FIELD_MODE_ENTRY_LABEL = "🛡️ Open Field Responder Workspace"

        /**
         * Pure function calculating the AccountScreen UI state based on the given AuthState.
         */
        fun computeUiModel(authState: AuthState): AccountScreenUiModel {
            // The when covers Guest and Authenticated only. Guest gets no GN or field-mode button
            // and the fixed chip text "Not Signed In".
            return when (authState) {
                is AuthState.Guest -> AccountScreenUiModel(
                    true,
                    true,
                    false,
                    null,
                    false,
                    null,
                    "Not Signed In"
                )
                is AuthState.Authenticated -> {
                    val auth = authState
                    // Lowercases with Locale.ROOT so the comparisons below do not depend on the
                    // device locale. For example, "VERIFIED" becomes "verified" even under a
                    // Turkish locale.
                    val statusLower = auth.citizenStatus.lowercase(java.util.Locale.ROOT)
                    
                    // Either the boolean flag or a "verified" status string counts as verified.
                    // The two sources need not agree.
                    val isOfficiallyVerified = auth.isGnVerified || statusLower == "verified"
                    
                    // The cases are checked in order, so verification wins over any status. A
                    // status of "pending_gn" with gnPcode "X" yields "⏳ GN Verification Pending ·
                    // X". With a null gnPcode the " · " suffix is dropped entirely, while the
                    // verified case falls back to the word "Verified".
                    val chipText = when {
                        isOfficiallyVerified -> "✓ GN Verified · ${auth.gnPcode ?: "Verified"}"
                        statusLower == "pending_gn" -> "⏳ GN Verification Pending${auth.gnPcode?.let { " · $it" } ?: ""}"
                        statusLower == "rejected" -> "✗ GN Verification Rejected — Re-submit"
                        else -> "Identity Unverified · Cloud Sync Active"
                    }

                    // The GN button is hidden only for verified or pending users. Rejected,
                    // unverified and any other status, including "suspended" or "revoked", still
                    // get it.
                    val showGnBtn = !auth.isGnVerified && statusLower != "verified" && statusLower != "pending_gn"
                    // The label is null exactly when showGnBtn is false, and "rejected" switches
                    // the wording to a re-submit prompt.
                    val gnBtnLabel = when {
                        showGnBtn && statusLower == "rejected" -> "Re-submit GN Verification"
                        showGnBtn -> "Verify Residential GN Division"
                        else -> null
                    }

                    // Field responder workspace gating: requires a field role,
                    // non-blank userId, and non-blocked status.
                    val isBlocked = statusLower in setOf("rejected", "suspended", "revoked")
                    // All three conditions must hold. A field-role user with a blank userId, or
                    // with status "suspended", gets no entry point and a null label.
                    val showField = AuthSessionManager.hasFieldRole(auth) && auth.userId.isNotBlank() && !isBlocked
                    val fieldBtnLabel = if (showField) FIELD_MODE_ENTRY_LABEL else null

                    // The arguments are positional. The third through seventh are the GN flag, GN
                    // label, field flag, field label and chip text, so reordering them here
                    // silently swaps meanings.
                    AccountScreenUiModel(
                        false,
                        false,
                        showGnBtn,
                        gnBtnLabel,
                        showField,
                        fieldBtnLabel,
                        chipText
                    )
                }
            }
        }
    }

    /**
     * Pure inspection of the current Account screen state.
     */
    fun inspectUiModel(authState: AuthState = AuthSessionManager.getCurrentState()): AccountScreenUiModel {
        // When no state is passed, this reads AuthSessionManager's current state at call time.
        return computeUiModel(authState)
    }

    /**
     * Triggers the Field Mode callback if the current state exposes the field-mode
     * entry point and the user holds a field role in AuthSessionManager.
     */
    fun triggerFieldModeEntryPoint(): Boolean {
        // Reads the session fresh on each call rather than using the state buildView rendered. If
        // the user signed out or lost the role after rendering, a tap does nothing.
        val currentState = AuthSessionManager.getCurrentState()
        val model = computeUiModel(currentState)
        // Applies a second check through the no-argument hasFieldRole() on top of the model's own
        // role check. Both must pass before the callback fires.
        if (model.showFieldModeEntryPoint && AuthSessionManager.hasFieldRole()) {
            onFieldModeRequested()
            // Returns true only when onFieldModeRequested was actually invoked.
            return true
        }
        return false
    }

    /**
     * Builds the live Account dashboard as an Android ScrollView hierarchy.
     */
    fun buildView(authState: AuthState): View {
        // Rendering needs a real Activity, so a null activity throws here. The pure methods above
        // still work without one.
        val act = activity ?: throw IllegalArgumentException("Activity required to render Android View")
        val uiModel = computeUiModel(authState)

        // Spacing constants are in dp and are multiplied by density, then truncated by toInt. For
        // example, 16 dp at density 2.75 gives 44 px, and 1 dp at density 0.75 gives 0 px.
        val metrics = act.resources.displayMetrics
        val dp = metrics.density
        val basePadding = 16f
        val sectionSpacing = 14f
        val rowSpacing = 4f
        val binSpacing = 8f

        val scrollView = ScrollView(act).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Stretches the content to the viewport height, so the light background fills the
            // screen even when the cards are short.
            isFillViewport = true
            setBackgroundColor(android.graphics.Color.parseColor("#F1F5F9"))
        }

        val mainContainer = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (basePadding * dp).toInt(),
                (basePadding * dp).toInt(),
                (basePadding * dp).toInt(),
                (24 * dp).toInt()
            )
        }
        // A ScrollView accepts a single direct child, so every card is added to mainContainer
        // rather than to scrollView.
        scrollView.addView(mainContainer)

        // Section Header
        val headerText = TextView(act).apply {
            text = "Citizen Profile & Identity"
            textSize = 20f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(android.graphics.Color.parseColor("#0F172A"))
            setPadding(0, 0, 0, (sectionSpacing * dp).toInt())
        }
        mainContainer.addView(headerText)

        // Profile Card
        val profileCard = DaylightCardFactory.createCard(act)
        
        // Branches on the actual AuthState, not on the model. A state that is neither Guest nor
        // Authenticated leaves the profile card empty, though it is still added below.
        if (authState is AuthState.Guest) {
            // Guest Prompt
            val guestTitle = TextView(act).apply {
                text = "Not Signed In"
                textSize = 16f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(android.graphics.Color.parseColor("#0F172A"))
            }
            profileCard.addView(guestTitle)

            val guestSubtitle = TextView(act).apply {
                text = "Sign in with Google to sync your pinned places, language preference, and submission history across devices, or verify your residential Grama Niladhari division."
                textSize = 12.5f
                setTextColor(android.graphics.Color.parseColor("#475569"))
                setPadding(0, (4 * dp).toInt(), 0, (sectionSpacing * dp).toInt())
            }
            profileCard.addView(guestSubtitle)

            val googleBtn = NordicCivicTheme.createPrimaryButton(act, "🔐 Sign in with Google", 14f) {
                onSignInRequested()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            profileCard.addView(googleBtn)

        } else if (authState is AuthState.Authenticated) {
            // Authenticated Profile
            val auth = authState
            val nameText = TextView(act).apply {
                text = auth.displayName
                textSize = 17f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(android.graphics.Color.parseColor("#0F172A"))
            }
            profileCard.addView(nameText)

            val emailText = TextView(act).apply {
                text = auth.email
                textSize = 12.5f
                setTextColor(android.graphics.Color.parseColor("#475569"))
                setPadding(0, (2 * dp).toInt(), 0, (10 * dp).toInt())
            }
            profileCard.addView(emailText)

            // Verified Status Chip
            val statusLower = auth.citizenStatus.lowercase(java.util.Locale.ROOT)
            val chip = when {
                // This mirrors the branch order in computeUiModel so the chip colour matches its
                // text. Changing the status rules there requires the same change here.
                auth.isGnVerified || statusLower == "verified" -> StatusChipFactory.createSuccessChip(act, uiModel.statusChipText)
                statusLower == "pending_gn" -> StatusChipFactory.createWarningChip(act, uiModel.statusChipText)
                statusLower == "rejected" -> StatusChipFactory.createDangerChip(act, uiModel.statusChipText)
                else -> StatusChipFactory.createNeutralChip(act, uiModel.statusChipText)
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (12 * dp).toInt()
                }
            }
            profileCard.addView(chip)

            // GN Verification action button
            if (uiModel.showGnVerificationButton && uiModel.gnVerificationButtonLabel != null) {
                // The null check on the label also smart-casts it to String for
                // createPrimaryButton.
                val gnBtn = NordicCivicTheme.createPrimaryButton(act, uiModel.gnVerificationButtonLabel, 13.5f) {
                    onGnVerificationRequested()
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = (8 * dp).toInt()
                    }
                }
                profileCard.addView(gnBtn)
            }

            // Field Responder Mode entry button
            if (uiModel.showFieldModeEntryPoint && uiModel.fieldModeButtonLabel != null) {
                val fieldModeBtn = NordicCivicTheme.createPrimaryButton(act, uiModel.fieldModeButtonLabel, 13.5f) {
                    // Routes through triggerFieldModeEntryPoint instead of calling
                    // onFieldModeRequested directly, so the role and session are re-validated on
                    // every tap.
                    triggerFieldModeEntryPoint()
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = (8 * dp).toInt()
                    }
                }
                profileCard.addView(fieldModeBtn)
            }

            val signOutBtn = NordicCivicTheme.createSecondaryButton(act, "Sign Out", 13f, android.graphics.Color.parseColor("#B91C1C")) {
                onSignOutRequested()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            profileCard.addView(signOutBtn)
        }
        mainContainer.addView(profileCard)

        // ── ☁️ Synced Submission History Card (signed-in only) ──
        if (authState is AuthState.Authenticated) {
            // Reads the language once per build, so history titles do not change language until
            // the view is rebuilt.
            val lang = StitchThemeManager.currentLang
            val syncedItems = CitizenProfileSyncManager.getCachedSubmissionHistory()
            // Without a repository, only server-synced history is shown.
            val localReports = reportRepo?.allReports ?: emptyList()
            
            val syncHistoryCard = DaylightCardFactory.createCard(act)
            val syncHistoryTitle = TextView(act).apply {
                text = "☁️ Synced Submission History"
                textSize = 15f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(android.graphics.Color.parseColor("#0F172A"))
            }
            syncHistoryCard.addView(syncHistoryTitle)

            val syncHintText = TextView(act).apply {
                text = "Synced across signed-in devices via Core DMS Citizen Profile."
                textSize = 12f
                setTextColor(android.graphics.Color.parseColor("#475569"))
                setPadding(0, (2 * dp).toInt(), 0, (10 * dp).toInt())
            }
            syncHistoryCard.addView(syncHintText)

            // seenIds merges server and local entries so that one submission appears once, with
            // the synced copy taking precedence.
            val seenIds = mutableSetOf<String>()
            val renderedItems = mutableListOf<Pair<CitizenProfileSyncManager.SyncedSubmissionItem?, IncidentReportDraft?>>()

            // Up to 8 synced items are added first. They are added without any duplicate check
            // against each other.
            syncedItems.take(8).forEach { 
                seenIds.add(it.submissionId)
                renderedItems.add(it to null)
            }
            
            // Add local reports not synced yet
            localReports.take(6).forEach { rep ->
                val id = rep.serverRef ?: rep.reportId
                // A local report's key is its serverRef, or its reportId when not yet sent. The
                // take(6) above runs before this filter, so skipped duplicates still use up slots.
                // For example, with synced ids A and B and local keys B and L1, only L1 is added,
                // and at most 14 rows appear in total.
                if (id !in seenIds) {
                    seenIds.add(id)
                    renderedItems.add(null to rep)
                }
            }

            // An empty placeholder line replaces the list when neither source has any entries.
            if (renderedItems.isEmpty()) {
                val emptyHistoryText = TextView(act).apply {
                    text = "No submissions recorded yet on this profile."
                    textSize = 12f
                    setTextColor(android.graphics.Color.parseColor("#475569"))
                }
                syncHistoryCard.addView(emptyHistoryText)
            } else {
                renderedItems.forEach { (syncItem, rep) ->
                    val itemTitleStr: String
                    val itemStatusStr: String
                    val itemRefStr: String
                    val itemGrmContext: String

                    if (syncItem != null) {
                        itemTitleStr = CitizenProfileSyncManager.formatHistoryItemTitle(syncItem, lang)
                        // The status falls back from verificationStatus to status to the literal
                        // "SYNCED" when both are blank.
                        itemStatusStr = syncItem.verificationStatus.ifBlank { syncItem.status.ifBlank { "SYNCED" } }
                        itemRefStr = syncItem.submissionId
                        itemGrmContext = if (syncItem.gnPcode.isNotBlank()) " · ${syncItem.gnPcode}" else ""
                    } else if (rep != null) {
                        itemTitleStr = CodebookHierarchy.formatIncidentHierarchy(rep.category, rep.situationCode, lang)
                        // Unsynced local reports fall back to their delivery-status text when no
                        // verification status exists.
                        itemStatusStr = rep.verificationStatus.ifBlank { rep.deliveryStatusText }
                        itemRefStr = rep.serverRef ?: rep.reportId
                        itemGrmContext = if (rep.gnPcode.isNotBlank()) " · ${rep.gnPcode}" else ""
                    } else {
                        // A pair with neither side set produces no rows.
                        return@forEach
                    }

                    val itemTitle = TextView(act).apply {
                        text = "• $itemTitleStr"
                        textSize = 12.5f
                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                        setTextColor(android.graphics.Color.parseColor("#0F172A"))
                        setPadding(0, (rowSpacing * dp).toInt(), 0, (1 * dp).toInt())
                    }
                    syncHistoryCard.addView(itemTitle)

                    val itemRef = TextView(act).apply {
                        // Renders as, for example, "Ref: L1 · Status: SENT · X" when a gnPcode is
                        // present, and with no trailing segment when it is blank.
                        text = "   Ref: $itemRefStr · Status: $itemStatusStr$itemGrmContext"
                        textSize = 11.5f
                        setTextColor(android.graphics.Color.parseColor("#475569"))
                        setPadding(0, 0, 0, (rowSpacing * dp).toInt())
                    }
                    syncHistoryCard.addView(itemRef)
                }
            }
            mainContainer.addView(syncHistoryCard)
        }

        // Language Selection Card
        val langCard = DaylightCardFactory.createCard(act)
        val langTitle = TextView(act).apply {
            text = "Language / භාෂාව / மொழி"
            textSize = 14f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(android.graphics.Color.parseColor("#0F172A"))
            setPadding(0, 0, 0, (10 * dp).toInt())
        }
        langCard.addView(langTitle)

        val langRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // The codes "EN", "SI" and "TA" are what onLanguageSelected receives. The display labels
        // are shown only on the buttons.
        val langOptions = listOf("English" to "EN", "සිංහල" to "SI", "தமிழ்" to "TA")
        // Each button gets zero width and weight 1, so the three share the row equally.
        langOptions.forEachIndexed { index, pair ->
            val langLabel = pair.first
            val langCode = pair.second
            val langBtn = NordicCivicTheme.createSecondaryButton(act, langLabel, 12.5f) {
                onLanguageSelected(langCode)
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                ).apply {
                    // A gap is added after every button except the last, keeping the row's outer
                    // edges flush with the card.
                    if (index < langOptions.size - 1) {
                        marginEnd = (6 * dp).toInt()
                    }
                }
            }
            langRow.addView(langBtn)
        }
        langCard.addView(langRow)
        mainContainer.addView(langCard)

        // Info / About Card
        val aboutCard = DaylightCardFactory.createCard(act)
        val aboutTitle = TextView(act).apply {
            text = "Disaster Management Centre · Sri Lanka"
            textSize = 13.5f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(android.graphics.Color.parseColor("#0F172A"))
        }
        aboutCard.addView(aboutTitle)

        val aboutDetails = TextView(act).apply {
            // The build number here must stay in step with the 313 compared against in the update
            // check below.
            text = "SL-DMS Citizen App v3.1.2 (build 313) · National Emergency Hotline: 117"
            textSize = 12f
            setTextColor(android.graphics.Color.parseColor("#475569"))
            setPadding(0, (rowSpacing * dp).toInt(), 0, 0)
        }
        aboutCard.addView(aboutDetails)

        // ── 📡 Emergency SMS Delivery / Relay Status ──
        val trustedRelays = RelayNumbersManager.getTrustedRelayNumbers(act).ifEmpty {
            PublicContextManager.currentContext?.relayNumbers ?: emptyList()
        }
        // Blank entries are not counted, so ["a", " "] gives 1. A list of only blanks shows the
        // fallback message.
        val relayCount = trustedRelays.count { it.isNotBlank() }
        val relayStatusText = if (relayCount > 0) {
            "$relayCount swarm relay endpoint(s) synced"
        } else {
            "Synced dynamically from Hx Swarm"
        }

        val relayInfo = TextView(act).apply {
            text = "📡 EMNet SMS Routing: $relayStatusText"
            textSize = 11.5f
            setTextColor(android.graphics.Color.parseColor("#1E293B"))
            setPadding(0, (rowSpacing * dp).toInt(), 0, (binSpacing * dp).toInt())
        }
        aboutCard.addView(relayInfo)

        // ── ⬇️ APK Update Download (offered when newer than build 313) ──
        val pendingUpdate = AppUpdateChecker.latestUpdate
        // The download button appears only for a cached update whose versionCode exceeds this
        // build's 313. A null latestUpdate means no check result is available, so no button is
        // shown.
        if (pendingUpdate != null && pendingUpdate.versionCode > 313) {
            val downloadBtn = NordicCivicTheme.createPrimaryButton(act, "⬇️ Download Update v${pendingUpdate.versionName}", 12.5f) {
                // Captures this specific update object, so a tap shows the dialog for the version
                // known at build time.
                AppUpdateChecker.showUpdateDialog(act, pendingUpdate)
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (binSpacing * dp).toInt()
                }
            }
            aboutCard.addView(downloadBtn)
        }

        // The check button exists only when the host supplied a callback. Because the callback is
        // a private val, it is smart-cast to non-null inside the click lambda.
        if (onCheckForUpdates != null) {
            val updateBtn = NordicCivicTheme.createSecondaryButton(act, "🔄 Check for App Updates", 12.5f) {
                onCheckForUpdates.invoke()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (binSpacing * dp).toInt()
                }
            }
            aboutCard.addView(updateBtn)
        }

        // ── 📱 Dual-SIM Preferred Emergency SIM Selector ──
        val activeSims = SimSelectionHelper.listActiveSimSlots(act)
        // The SIM selector appears only with two or more active slots. On a single-SIM device
        // there is nothing to choose.
        if (activeSims.size > 1) {
            // A null result means no preference is resolved, shown as "Ask on Dispatch".
            val preferredSim = SimSelectionHelper.resolveEffectiveSim(act)
            val simStatusText = TextView(act).apply {
                text = "📱 Emergency SMS SIM: ${preferredSim?.displayLabel ?: "Ask on Dispatch"}"
                textSize = 11.5f
                setTextColor(android.graphics.Color.parseColor("#0F172A"))
                setPadding(0, (rowSpacing * dp).toInt(), 0, (6 * dp).toInt())
            }
            aboutCard.addView(simStatusText)

            val chooseSimBtn = NordicCivicTheme.createSecondaryButton(act, "Choose Preferred SIM Card", 12f) {
                SimSelectionHelper.showSimPickerDialog(act, activeSims) { selected ->
                    if (selected != null) {
                        // Updates the label in place without rebuilding the view. A cancelled
                        // picker, which yields null, leaves the previous text unchanged.
                        simStatusText.text = "📱 Emergency SMS SIM: ${selected.displayLabel}"
                    }
                }
            }
            aboutCard.addView(chooseSimBtn)
        }

        mainContainer.addView(aboutCard)

        // Returns the ScrollView root, not the inner container, so callers get the scrolling
        // wrapper with its full-size layout params.
        return scrollView
    }
}
