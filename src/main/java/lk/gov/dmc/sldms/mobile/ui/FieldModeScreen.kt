/*
 * Builds the role-gated Field Mode screen as a view tree made in code, and passes its button
 * presses to callbacks supplied by the caller. computeUiModel reads AuthSessionManager and the
 * shared FieldWorkspaceCoordinator state into a FieldModeUiModel snapshot, and buildView turns
 * that snapshot into cards, so each rebuild checks the session roles again. The trigger methods
 * repeat the role check when a button is pressed, before invoking a callback, and their Boolean
 * result reports whether the request was passed on. The chosen category and situation are held by
 * this object and go out with mission check-ins. The selected mission id is held by the
 * coordinator and is shared with code outside the screen.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.view.View
import lk.gov.dmc.sldms.mobile.ClientReceiveProcessor
import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.FieldWorkspaceCoordinator
import lk.gov.dmc.sldms.mobile.GeneratedCodebookCatalogue
import lk.gov.dmc.sldms.mobile.GnReviewItem
import lk.gov.dmc.sldms.mobile.MissionEntity
import lk.gov.dmc.sldms.mobile.StitchThemeManager
import lk.gov.dmc.sldms.mobile.SwarmNodeRouter
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory

/**
 * Disaster Mode operational interface for officers holding a Core DMS field role.
 *
 * Role-gated UI panels:
 * - Mission role : live field mission dashboard with mission selection, check-in and
 *                  shelter occupancy sync.
 * - GN officer   : pending resident verification review queue with approve /
 *                  reject / query decision controls.
 * - Any field role: operational codebook situation selection, decoded EMNet feed and
 *                  transport diagnostics.
 * - Unauthorized : AuthSessionManager.hasFieldRole() is checked each time the model is computed.
 */
class FieldModeScreen(
    private val activity: Activity?,
    private val onMissionSelected: (String) -> Unit,
    private val onGnQueueSelected: () -> Unit,
    private val onOperationalSituationSelected: ((String, String) -> Unit)? = null,
    private val onRefreshMissions: (() -> Unit)? = null,
    private val onMissionCheckinRequested: ((String, String) -> Unit)? = null,
    private val onShelterSyncRequested: (() -> Unit)? = null,
    private val onGnDecisionRequested: ((String, String) -> Unit)? = null,
    private val onBackToAccount: (() -> Unit)? = null,
    private val onUnauthorizedRoleRevoked: (() -> Unit)? = null
) {
    
    /**
     * Category codes whose situation lists are drawn open in the codebook card. The four defaults
     * start expanded, and a category missing from the set shows only its header row. buildView
     * reads the set once per call, so a change appears only after the next rebuild.
     */
    val expandedCategories = mutableSetOf<String>("OS", "SR", "TK", "SP")
    
    /**
     * Category of the current operational situation. Inside this class only
     * selectOperationalSituation writes it, and the codebook card shows it in the "Selected:"
     * line.
     */
    var selectedCategoryCode: String = "OS"
        private set
        
    /**
     * Situation code sent with every mission check-in. It starts with the default "OS" category
     * and changes only through selectOperationalSituation, which keeps it paired with
     * selectedCategoryCode.
     */
    var selectedSituationCode: String = "OS-01"
        private set

    /** Updates the selected category and situation and notifies the selection callback. */
    fun selectOperationalSituation(categoryCode: String, situationCode: String) {
        // The category is normalized and stored first because the situation normalization below
        // uses the normalized category. Reversing the order would pair the situation with the
        // wrong category.
        val normalizedCategory = CodebookHierarchy.toCategoryCode(categoryCode)
        selectedCategoryCode = normalizedCategory
        selectedSituationCode = CodebookHierarchy.normalizeSituationCode(situationCode, normalizedCategory)
        // The callback gets the stored, normalized pair, not the raw arguments, so listeners and
        // later check-ins see the same codes. With no callback set, only the two fields change.
        onOperationalSituationSelected?.invoke(selectedCategoryCode, selectedSituationCode)
    }
    
    // =========================================================================
    // UI STATE MODEL
    // =========================================================================
    
    /** Computes the data model representing the current screen state. */
    fun computeUiModel(role: String = ""): FieldModeUiModel {
        // Re-check session authorization each time the model is computed
        if (!AuthSessionManager.hasFieldRole()) {
            // Without a field role the model is a locked placeholder: not authorized, role text
            // "UNAUTHORIZED", every flag false, both lists empty and no selected mission. No
            // coordinator data is read. buildView returns before it would show this message.
            return FieldModeUiModel(
                false,
                "UNAUTHORIZED",
                false,
                emptyList(),
                null,
                false,
                false,
                emptyList(),
                false,
                false,
                "Field Mode requires an active Core DMS officer role."
            )
        }

        // The as? cast gives null for any session state other than Authenticated, which sends the
        // next line to its fallback.
        val successState = AuthSessionManager.getCurrentState() as? AuthState.Authenticated
        // A non-blank session role wins and the caller's role is only the fallback. For example, a
        // blank session role with role = "mission" gives "mission". If both are blank, the role
        // chip reads "ROLE: ".
        val effectiveRole = successState?.role?.takeIf { it.isNotBlank() } ?: role

        // Mission rights and GN rights are read separately, so after the field-role check an
        // officer may get both sections, one of them or neither.
        val isMissionAuthorized = AuthSessionManager.hasMissionRole()
        val isGnAuthorized = AuthSessionManager.hasGnOfficerRole()
        
        // toList copies the coordinator's current missions into a new list, so the snapshot stays
        // fixed while the view is built even if the live collection changes. Without the mission
        // role the list is empty.
        val models = if (isMissionAuthorized) FieldWorkspaceCoordinator.liveMissions.toList() else kotlin.collections.emptyList<MissionEntity>()
        // The GN review queue is snapshotted the same way and is empty without the GN officer
        // role.
        val gnQueue = if (isGnAuthorized) FieldWorkspaceCoordinator.liveGnQueue.toList() else kotlin.collections.emptyList<GnReviewItem>()
        // Uppercased for the role chip, so "gn_officer" becomes "GN_OFFICER".
        val matchingRole = effectiveRole.uppercase()
        // Without the mission role the id is withheld, so no mission can be marked as selected.
        val selectedMissionId = if (isMissionAuthorized) FieldWorkspaceCoordinator.selectedMissionId else null

        // Arguments are positional: two positions take isMissionAuthorized, one takes
        // isGnAuthorized and two are a constant true for any field role. The banner text comes from
        // the coordinator.
        return FieldModeUiModel(
            true,
            matchingRole,
            isMissionAuthorized,
            models,
            selectedMissionId,
            isMissionAuthorized,
            isGnAuthorized,
            gnQueue,
            true,
            true,
            FieldWorkspaceCoordinator.lastStatusBanner
        )
    }

    // =========================================================================
    // EVENT HANDLERS
    // =========================================================================
    
    fun triggerRefreshMissions(): Boolean {
        // The role is checked again here because it can change after the view was built. On
        // failure the revocation callback lets the host react before false is returned.
        if (!AuthSessionManager.hasMissionRole()) {
            onUnauthorizedRoleRevoked?.invoke()
            return false
        }
        // When onRefreshMissions is supplied, it takes precedence over the mission-selection
        // fallback.
        if (onRefreshMissions != null) {
            onRefreshMissions.invoke()
        } else {
            // Without a refresh callback, signal the refresh through the mission selection callback
            onMissionSelected("refresh")
        }
        // true means the request was handed on, not that the missions were reloaded.
        return true
    }
    
    /**
     * A missing mission role or a blank id returns false without calling the revocation callback,
     * unlike the two refresh actions.
     */
    fun triggerSelectMission(missionId: String): Boolean {
        if (!AuthSessionManager.hasMissionRole() || missionId.isBlank()) return false
        // The shared selection is written before the callback runs, so the callback and the next
        // computeUiModel both see the new id.
        FieldWorkspaceCoordinator.selectedMissionId = missionId
        onMissionSelected(missionId)
        return true
    }
    
    /**
     * The default is evaluated on each call and takes the coordinator's current selection. With no
     * selection it becomes "", which the check below rejects.
     */
    fun triggerMissionCheckin(missionId: String = FieldWorkspaceCoordinator.selectedMissionId ?: ""): Boolean {
        if (!AuthSessionManager.hasMissionRole() || missionId.isBlank()) return false
        // The situation code is read when the method is called, so it follows the latest
        // selectOperationalSituation. true is returned even when no check-in callback is set.
        onMissionCheckinRequested?.invoke(missionId, selectedSituationCode)
        return true
    }
    
    /**
     * Only the mission role is checked. With no sync callback the call does nothing but still
     * returns true.
     */
    fun triggerShelterSync(): Boolean {
        if (!AuthSessionManager.hasMissionRole()) return false
        onShelterSyncRequested?.invoke()
        return true
    }
    
    fun triggerRefreshGnQueue(): Boolean {
        // As with the mission refresh, a missing GN role calls the revocation callback before
        // returning false.
        if (!AuthSessionManager.hasGnOfficerRole()) {
            onUnauthorizedRoleRevoked?.invoke()
            return false
        }
        // The required onGnQueueSelected callback serves as the queue refresh request.
        onGnQueueSelected()
        return true
    }
    
    /**
     * Only the GN role and a non-blank citizen id are checked. The decision string is passed on as
     * given, and the buttons below send "APPROVED", "REJECTED" or "QUERIED".
     */
    fun triggerGnDecision(citizenId: String, decision: String): Boolean {
        if (!AuthSessionManager.hasGnOfficerRole() || citizenId.isBlank()) return false
        onGnDecisionRequested?.invoke(citizenId, decision)
        return true
    }

    // =========================================================================
    // DYNAMIC FIELD VIEW BUILDER
    // =========================================================================

    /**
     * Constructs an android.view.View layout for the specified role.
     *
     * @param role fallback role string used when the session carries no role
     * @return ScrollView presenting the authorized Field Mode panels, or a hidden empty
     *         layout when the session lacks a field role
     */
    fun buildView(role: String): View {
        // The activity is checked first, before any model work. A screen made without one can
        // still compute models and run triggers, but rendering throws IllegalArgumentException.
        val act = activity ?: throw IllegalArgumentException("Activity required to render Android View")
        // The model is computed once per call. The cards below read this snapshot, except for the
        // codebook selection fields, the EMNet feed and the swarm node data, which are read
        // directly.
        val model = computeUiModel(role)
        val density = act.resources.displayMetrics.density
        // Converts dp to pixels and truncates: at density 1.5, dp(16f) is 24 and dp(3f) is 4,
        // because 4.5 is cut down.
        fun dp(value: Float) = (value * density).toInt()

        // An unauthorized session fires the revocation callback and gets back an empty layout set
        // to GONE, so the host can attach the result without showing anything.
        if (!model.isAuthorized) {
            onUnauthorizedRoleRevoked?.invoke()
            return android.widget.LinearLayout(act).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                visibility = android.view.View.GONE
            }
        }

        // Current UI language
        val lang = StitchThemeManager.currentLang

        // Scroll container for mobile viewport
        val scroll = android.widget.ScrollView(act).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            )
            // isFillViewport stretches the single child to the viewport height when the cards are
            // shorter than the screen.
            isFillViewport = true
        }

        // All cards stack in this vertical container. The bottom padding of 28dp, against 16dp on
        // the other sides, leaves space after the last card.
        val container = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(16f), dp(16f), dp(16f), dp(28f))
        }
        // A ScrollView takes one direct child, so every card is added to container rather than to
        // scroll.
        scroll.addView(container)

        // The back button is added only when the host supplies onBackToAccount.
        if (onBackToAccount != null) {
            val backButton = NordicCivicTheme.createSecondaryButton(
                context = act,
                label = "\u2190 Back to Account",
                textSizeSp = 12.5f,
                onClick = { onBackToAccount.invoke() }
            ).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(10f)
                }
            }
            container.addView(backButton)
        }

        // Header section
        val headerLayout = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, dp(10f))
        }
        
        val title = android.widget.TextView(act).apply {
            text = "Field Operations Hub"
            textSize = 20f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(0xFF0F172A.toInt())
            // Zero width with weight 1 lets the title take all the space the role chip leaves,
            // which pushes the chip to the right edge.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        headerLayout.addView(title)

        val roleChip = StatusChipFactory.createWarningChip(act, "ROLE: ${model.effectiveRole}")
        headerLayout.addView(roleChip)
        container.addView(headerLayout)

        // Dynamic Status/Confirmation Banner
        if (model.statusBanner.isNotBlank()) {
            // The banner appears only when the coordinator's status text is non-blank, and its
            // text is fixed when the view is built.
            val banner = android.widget.TextView(act).apply {
                text = "📡 ${model.statusBanner}"
                textSize = 12f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFF1E293B.toInt())
                setPadding(0, 0, 0, dp(10f))
            }
            container.addView(banner)
        }

        // CARD 1: Active Disaster Missions Dashboard Section (visible with a mission role)
        if (model.showMissionsSection) {
            // The mission card appears only when the model grants the mission role. The count in
            // its header is the snapshot size.
            val missionsCard = DaylightCardFactory.createCard(act)
            
            val mHeader = android.widget.TextView(act).apply {
                text = "Active Disaster Missions (${model.missions.size})"
                textSize = 15f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
            }
            missionsCard.addView(mHeader)

            val mDesc = android.widget.TextView(act).apply {
                text = "Live SAR callouts, check-in telemetry, and shelter occupancy sync from Core DMS."
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                setPadding(0, dp(2f), 0, dp(10f))
            }
            missionsCard.addView(mDesc)

            // The click goes through triggerRefreshMissions, which checks the role again at that
            // moment. The Boolean result is ignored here.
            val refreshButton = NordicCivicTheme.createSecondaryButton(
                context = act,
                label = "🔄 Refresh Live Missions",
                textSizeSp = 13f,
                onClick = { triggerRefreshMissions() }
            ).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10f) }
            }
            missionsCard.addView(refreshButton)

            if (model.missions.isNotEmpty()) {
                // A mission whose id equals the model's selected id gets the ▶ marker and the
                // "Selected" label. A null selection marks none.
                model.missions.forEach { mission ->
                    val isSelected = mission.id == model.selectedMissionId
                    
                    val missionLabel = android.widget.TextView(act).apply {
                        text = "${if (isSelected) "▶ " else "• "}[${mission.code}] ${mission.title}"
                        this.textSize = 13.5f
                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                        setTextColor(0xFF0F172A.toInt())
                        setPadding(0, dp(6f), 0, dp(2f))
                    }
                    missionsCard.addView(missionLabel)

                    val missionStatus = android.widget.TextView(act).apply {
                        // A blank GN code adds no suffix, and a blank target place shows as
                        // "Assigned Area". So a mission with both blank reads "Status: <name> ·
                        // Target: Assigned Area".
                        val gnSuffix = if (mission.targetGNPcode.isNotBlank()) " · ${mission.targetGNPcode}" else ""
                        text = "Status: ${mission.status.name} · Target: ${mission.targetPlace.ifBlank { "Assigned Area" }}$gnSuffix"
                        textSize = 11.5f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, 0, 0, dp(6f))
                    }
                    missionsCard.addView(missionStatus)

                    // Button row for mission actions (Select, Check-in)
                    val actionRow = android.widget.LinearLayout(act).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = dp(8f) }
                    }

                    val selectBtn = NordicCivicTheme.createSecondaryButton(
                        context = act,
                        label = if (isSelected) "Selected" else "Select",
                        textSizeSp = 12f,
                        onClick = { triggerSelectMission(mission.id) }
                    ).apply {
                        // Select and Check In split the row by weights 1 : 1.4. Select gets about
                        // 42% and Check In about 58% of the width left after the 6dp margin.
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            0, 
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 
                            1.0f
                        ).apply { marginEnd = dp(6f) }
                    }
                    actionRow.addView(selectBtn)

                    // The label fixes the situation code when the view is built, but the click
                    // sends whatever code is current then. The click writes the coordinator's
                    // selection before triggerMissionCheckin checks the role, so the mission
                    // becomes selected even if check-in returns false.
                    val checkinBtn = NordicCivicTheme.createPrimaryButton(
                        context = act,
                        label = "Check In ($selectedSituationCode)",
                        textSizeSp = 12f,
                        onClick = { 
                            FieldWorkspaceCoordinator.selectedMissionId = mission.id
                            triggerMissionCheckin(mission.id) 
                        }
                    ).apply {
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            0, 
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 
                            1.4f
                        )
                    }
                    actionRow.addView(checkinBtn)

                    missionsCard.addView(actionRow)
                }
            } else {
                // Shown instead of mission rows when the snapshot holds no missions. The refresh
                // and sync buttons stay available.
                val emptyLabel = android.widget.TextView(act).apply {
                    text = "No active missions currently assigned to your unit."
                    textSize = 12.5f
                    setTextColor(0xFF475569.toInt())
                    setPadding(0, dp(2f), 0, dp(8f))
                }
                missionsCard.addView(emptyLabel)
            }

            // Shelter sync action
            if (model.showShelterSyncAction) {
                // The sync button follows showShelterSyncAction and sits below the mission list in
                // the same card.
                val syncButton = NordicCivicTheme.createSecondaryButton(
                    context = act,
                    label = "⛺ Sync Shelter Occupancy",
                    textSizeSp = 12.5f,
                    onClick = { triggerShelterSync() }
                ).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(4f) }
                }
                missionsCard.addView(syncButton)
            }
            container.addView(missionsCard)
        }

        // CARD 2: Operational Situation Selection Catalogue
        if (model.showCodebookSection) {
            // Categories and titles come from the fixed FIELD_OPS_DOMAIN, and lang picks the
            // language of each title.
            val domain = CodebookHierarchy.FIELD_OPS_DOMAIN
            val codebookCard = DaylightCardFactory.createCard(act)
            
            val dHeader = android.widget.TextView(act).apply {
                text = "${domain.icon} ${domain.title(lang)}"
                textSize = 15f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
            }
            codebookCard.addView(dHeader)

            val selectedInfo = android.widget.TextView(act).apply {
                // The line shows the fields as they were at build time. Tapping a tile updates the
                // fields and fires the callback, but this method does not redraw, so the text
                // changes only on the next buildView.
                text = "Selected: ${CodebookHierarchy.formatIncidentHierarchy(selectedCategoryCode, selectedSituationCode, lang)}"
                textSize = 12f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFF1E293B.toInt())
                setPadding(0, dp(4f), 0, dp(10f))
            }
            codebookCard.addView(selectedInfo)

            domain.categories.forEach { category ->
                val situations = GeneratedCodebookCatalogue.getSituationsForCategory(category.code)
                // Expansion is read from expandedCategories. Nothing in this card toggles it, so a
                // category opens or closes only when a caller changes the set and the view is
                // rebuilt.
                val isExp = expandedCategories.contains(category.code)

                // Category expandable header row
                val catRow = android.widget.TextView(act).apply {
                    // The header always shows the situation count, even when collapsed, e.g. "▸
                    // [SR] <title> (n)".
                    text = "${if (isExp) "▾" else "▸"} [${category.code}] ${CodebookHierarchy.categoryTitle(category, lang)} (${situations.size})"
                    textSize = 13.5f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    setTextColor(0xFF0F172A.toInt())
                    setPadding(0, dp(6f), 0, dp(4f))
                }
                codebookCard.addView(catRow)

                if (isExp) {
                    // A tile is highlighted when its code equals selectedSituationCode, and
                    // tapping it stores both codes through selectOperationalSituation.
                    situations.forEach { sit ->
                        val isSitSelected = selectedSituationCode == sit.code
                        // The English title appears as a subtitle only when the UI language is not
                        // "en" (case is ignored), so English users do not see the title twice.
                        val tile = NordicCivicTheme.createSelectableTile(
                            context = act,
                            icon = null,
                            title = "[${sit.code}] ${CodebookHierarchy.situationTitle(sit, lang)}",
                            subtitle = if (lang.equals("en", ignoreCase = true)) null else sit.titleEn,
                            isSelected = isSitSelected,
                            onClick = { selectOperationalSituation(category.code, sit.code) }
                        ).apply {
                            layoutParams = android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply { bottomMargin = dp(6f) }
                        }
                        codebookCard.addView(tile)
                    }
                }
            }
            container.addView(codebookCard)
        }

        // CARD: Decoded EMNet inbound feed, showing up to five summaries.
        val inboundFeed = ClientReceiveProcessor.getHierarchicalMessageSummaries(lang)
        // No role flag gates this card, so any authorized field role sees it when summaries exist.
        // The header counts all of them but only five are listed: 8 summaries show "(8)" and five
        // bullets.
        if (inboundFeed.isNotEmpty()) {
            val inboundCard = DaylightCardFactory.createCard(act)
            val inboundTitle = android.widget.TextView(act).apply {
                text = "📡 Decoded EMNet Field Feed (${inboundFeed.size})"
                textSize = 14f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
                setPadding(0, 0, 0, dp(6f))
            }
            inboundCard.addView(inboundTitle)

            inboundFeed.take(5).forEach { line ->
                val lineView = android.widget.TextView(act).apply {
                    text = "• $line"
                    textSize = 12f
                    setTextColor(0xFF334155.toInt())
                    setPadding(0, dp(3f), 0, dp(3f))
                }
                inboundCard.addView(lineView)
            }
            container.addView(inboundCard)
        }

        // CARD 3: GN Verification Queue Section (visible with a GN officer role)
        if (model.showGnQueueSection) {
            val gnCard = DaylightCardFactory.createCard(act)
            
            val gnHeader = android.widget.TextView(act).apply {
                text = "Grama Niladhari Verification Queue (${model.gnQueueItems.size})"
                textSize = 15f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
            }
            gnCard.addView(gnHeader)

            val gnDesc = android.widget.TextView(act).apply {
                text = "Review live pending resident verification applications scoped to your GN division."
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                setPadding(0, dp(2f), 0, dp(10f))
            }
            gnCard.addView(gnDesc)

            val refreshGnButton = NordicCivicTheme.createSecondaryButton(
                context = act,
                label = "🔄 Refresh GN Review Queue",
                textSizeSp = 13f,
                onClick = { triggerRefreshGnQueue() }
            ).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10f) }
            }
            gnCard.addView(refreshGnButton)

            if (model.gnQueueItems.isNotEmpty()) {
                // Each queue item gets a name line, a detail line and its own decision row, all
                // drawn from the snapshot.
                model.gnQueueItems.forEach { gnItem ->
                    val itemTitle = android.widget.TextView(act).apply {
                        // A blank full name falls back to the citizen id, and the priority code
                        // follows in parentheses.
                        text = "• ${gnItem.fullName.ifBlank { gnItem.citizenId }} (${gnItem.priorityCode})"
                        textSize = 13.5f
                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                        setTextColor(0xFF0F172A.toInt())
                        setPadding(0, dp(6f), 0, dp(2f))
                    }
                    gnCard.addView(itemTitle)

                    val itemDesc = android.widget.TextView(act).apply {
                        // A blank masked NIC shows as "Masked". The GN code and address are shown
                        // as they arrive.
                        text = "NIC: ${gnItem.nicNumberMasked.ifBlank { "Masked" }} · GN: ${gnItem.gnDivisionCode} · ${gnItem.residentialAddress}"
                        textSize = 11.5f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, 0, 0, dp(6f))
                    }
                    gnCard.addView(itemDesc)

                    // Decisions button container
                    val decisionRow = android.widget.LinearLayout(act).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = dp(8f) }
                    }

                    // The three decision buttons have equal weights. Each sends one fixed decision
                    // string through triggerGnDecision, which checks the GN role again on click.
                    val approveBtn = NordicCivicTheme.createPrimaryButton(
                        context = act,
                        label = "Approve",
                        textSizeSp = 12f,
                        onClick = { triggerGnDecision(gnItem.citizenId, "APPROVED") }
                    ).apply {
                        layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(4f) }
                    }
                    decisionRow.addView(approveBtn)

                    // Reject uses the secondary style with an explicit text colour argument.
                    // It sends "REJECTED".
                    val rejectBtn = NordicCivicTheme.createSecondaryButton(
                        context = act,
                        label = "Reject",
                        textSizeSp = 12f,
                        textColor = 0xFFB91C1C.toInt(),
                        onClick = { triggerGnDecision(gnItem.citizenId, "REJECTED") }
                    ).apply {
                        layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(4f) }
                    }
                    decisionRow.addView(rejectBtn)

                    // Query has no right margin because it is the last button in the row. It sends
                    // "QUERIED".
                    val queryBtn = NordicCivicTheme.createSecondaryButton(
                        context = act,
                        label = "Query",
                        textSizeSp = 12f,
                        onClick = { triggerGnDecision(gnItem.citizenId, "QUERIED") }
                    ).apply {
                        layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    }
                    decisionRow.addView(queryBtn)

                    gnCard.addView(decisionRow)
                }
            } else {
                // Shown instead of item rows when the GN snapshot is empty. The refresh button
                // above it stays usable.
                val emptyGnLabel = android.widget.TextView(act).apply {
                    text = "No pending resident verification applications in queue."
                    textSize = 12.5f
                    setTextColor(0xFF475569.toInt())
                }
                gnCard.addView(emptyGnLabel)
            }
            container.addView(gnCard)
        }

        // CARD: Transport diagnostics with active swarm node state
        if (model.showTransportDiagnostics) {
            // This card follows showTransportDiagnostics from the model.
            val diagCard = DaylightCardFactory.createCard(act)
            val diagTitle = android.widget.TextView(act).apply {
                text = "Transport Diagnostics"
                textSize = 15f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
            }
            diagCard.addView(diagTitle)

            val diagDesc = android.widget.TextView(act).apply {
                text = "Live telemetry on 60s data retry window and coded EMNet SMS fallback."
                textSize = 12f
                setTextColor(0xFF475569.toInt())
                setPadding(0, dp(2f), 0, dp(6f))
            }
            diagCard.addView(diagDesc)

            // The node URL and node count are read from SwarmNodeRouter once per build, so they
            // stay stale until the view is rebuilt.
            val activeNode = SwarmNodeRouter.activeNodeUrl
            val nodeCount = SwarmNodeRouter.knownNodes.size
            val diagBody = android.widget.TextView(act).apply {
                // Only the first two lines are live. The retry window and tier lines are fixed
                // text.
                text = "Active Edge Node: $activeNode\nKnown Swarm Nodes: $nodeCount\nData Retry Window: 60s (10s per node)\nTier 1: Data Link (HTTP/REST)\nTier 2: GSM SMS Relay (EMNet P9)\nTier 3: Pigeon / Spool Store-Forward"
                textSize = 12f
                typeface = android.graphics.Typeface.MONOSPACE
                setTextColor(0xFF334155.toInt())
                setPadding(0, dp(4f), 0, dp(4f))
            }
            diagCard.addView(diagBody)
            container.addView(diagCard)
        }

        // The caller gets the ScrollView, which wraps container and every card added to it.
        return scroll
    }
}
