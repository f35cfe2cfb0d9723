/*
 * Runs a five-step relief-request wizard tied to a verified incident, rebuilding its whole view
 * tree from mutable selection fields on every change. The host calls buildView once to create the
 * scroll container. After that, every selector, the step buttons and the submit path update fields
 * and call renderContent, which clears the container and redraws the status banner, an optional
 * request tracker, and either a gate notice or the current step. Choosing an incident, cluster or
 * need also fills the fields that depend on it and may jump ahead a step. On the last step
 * createAidRequest assembles the request from the stored choices and coordinates, and the outcome
 * comes back through the submit callback.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import lk.gov.dmc.sldms.mobile.AidManager
import lk.gov.dmc.sldms.mobile.AidPledge
import lk.gov.dmc.sldms.mobile.AidRequest
import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.StitchThemeManager
import lk.gov.dmc.sldms.mobile.core.LocationCoordinateUtils
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.TransmissionResult
import lk.gov.dmc.sldms.mobile.core.TransportCascade
import lk.gov.dmc.sldms.mobile.data.ContextRepository
import lk.gov.dmc.sldms.mobile.data.ReportRepository
import lk.gov.dmc.sldms.mobile.data.VerifiedIncidentItem
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory
import java.util.Locale
import java.util.UUID

/**
 * Every constructor argument is optional. Without an activity, renderContent does nothing and
 * buildView throws. A null callback or repository only turns off the part that uses it: the report
 * button, the transmission on submit, or the data handed to AidManager.
 */
class AidScreen(
    private val activity: Activity?,
    private val onSubmitAidRequest: ((AidRequest, (TransmissionResult) -> Unit) -> Unit)? = null,
    private val onSubmitAidPledge: ((AidPledge) -> Unit)? = null,
    private val contextRepo: ContextRepository? = null,
    private val reportRepo: ReportRepository? = null,
    private val onOpenReportIncident: (() -> Unit)? = null
) {

    companion object {
        /**
         * Upper bound for currentStep; setStep clamps to 1..TOTAL_STEPS, and renderContent titles
         * steps 1 to 4 explicitly while treating every other value as the final confirm-and-submit
         * step.
         */
        const val TOTAL_STEPS = 5
        /**
         * Shown in the gate card whenever renderContent finds no usable verified incident, in
         * place of the whole wizard.
         */
        const val VERIFIED_GATE_NOTICE_EN =
            "Relief requests are available only for verified incidents. Report an unverified hazard via Report Incident first; relief unlocks once verified by GN/DMC."
    }

    enum class AidMode { REQUEST, OFFER }
    /**
     * Changed only through setMode, which stores the value without redrawing anything.
     */
    var currentMode = AidMode.REQUEST
        private set

    // Wizard step state (1..TOTAL_STEPS)
    var currentStep: Int = 1
        private set

    /**
     * Empty means no explicit choice yet. resolveEffectiveVerifiedIncidentId then falls back to
     * the first available incident and stores its id here, so that default selection sticks after
     * the first render.
     */
    var selectedVerifiedIncidentId: String = ""
        private set

    /**
     * Publicly settable. An unknown id assigned directly is not rejected here; at render time it
     * is displayed as the first cluster without this field changing.
     */
    var selectedClusterId: String = "WATER_FOOD"

    /**
     * Kept alongside selectedNeedCode. The need code goes into AidManager.createAidRequest, and
     * this value then overwrites aidType on the returned copy.
     */
    var selectedAidType: String = "WATER_DRINKING" // p4Code or uppercase aid type

    /**
     * Code as produced by CodebookHierarchy.needCode. Step 3 compares it with each need's code to
     * mark the selected card, and the breadcrumb and summary are derived from it.
     */
    var selectedNeedCode: String = "N03"
        private set

    var needSearchQuery: String = ""

    /**
     * Linked set, so insertion order is kept. selectCluster collapses it to the single chosen
     * cluster, while selectAidType and selectNeed only add to it.
     */
    val expandedClusterIds: MutableSet<String> = linkedSetOf("WATER_FOOD")

    /**
     * Never drops below 1 through setBeneficiaries or decrementBeneficiaries. The step 4 quick
     * picks set it straight to 1, 4, 10 or 25.
     */
    var beneficiaryCount: Int = 4
    /**
     * Points at the count label from the latest step 4 render and is reassigned only when step 4
     * is drawn, so the beneficiary methods can change the number without a full rebuild.
     */
    private var tvBeneficiaryCount: TextView? = null

    /**
     * Urgency code. formatHumanUrgency maps IMMEDIATE, WITHIN_24H and STANDARD to labels, and
     * selectUrgency turns blank input into IMMEDIATE.
     */
    var selectedUrgency: String = "IMMEDIATE"

    /**
     * Written on every keystroke by the notes field's watcher and fed back into that field on each
     * render, so typed notes survive rebuilds triggered elsewhere.
     */
    var notesInput: String = ""
    /**
     * Flipped by the tracker button; when true, renderContent adds a card for the first request in
     * the list.
     */
    var showActiveRequestsTracker: Boolean = false
    /**
     * The vertical layout created by buildView. renderContent returns early while it is null, so
     * nothing is drawn before buildView runs.
     */
    private var hostContainer: android.widget.LinearLayout? = null
    /**
     * Stored by buildView so that later renders and the submit button use the fix the view was
     * built with.
     */
    private var activeFixRef: LocationFix? = null
    /**
     * When this is empty, renderContent asks AidManager.getAidRequests for the stored list
     * instead.
     */
    private var activeRequestsRef: List<AidRequest> = emptyList()
    var isManualPinAdjustActive: Boolean = false
    /**
     * The status banner shows this only when retryProgressText is null or blank, because progress
     * text takes precedence.
     */
    var lastTransmissionResult: TransmissionResult? = null
        internal set
    /**
     * Non-blank text here makes renderContent show the amber progress banner ahead of any stored
     * result.
     */
    var retryProgressText: String? = null
        internal set
    /**
     * Recreated on each render. updateRetryProgress and the invalid-submission path edit it in
     * place instead of rebuilding the tree.
     */
    private var tvStatusBanner: TextView? = null

    /**
     * Manual pin; resolveEffectiveCoordinates uses it only when both manualLat and manualLon are
     * non-null.
     */
    var manualLat: Double? = null
    var manualLon: Double? = null

    fun setMode(mode: AidMode) {
        currentMode = mode
    }

    /**
     * Out-of-range input is clamped before redrawing: setStep(9) lands on step 5, and setStep(0)
     * on step 1.
     */
    fun setStep(step: Int) {
        currentStep = step.coerceIn(1, TOTAL_STEPS)
        renderContent()
    }

    /**
     * Does nothing on the last step, so the wizard cannot move past TOTAL_STEPS.
     */
    fun nextStep() {
        if (currentStep < TOTAL_STEPS) {
            currentStep++
            renderContent()
        }
    }

    fun previousStep() {
        if (currentStep > 1) {
            currentStep--
            renderContent()
        }
    }

    /**
     * Trimmed so the id compares equal to the trimmed ids the fallback path stores; selecting here
     * does not change the step.
     */
    fun selectVerifiedIncident(incidentId: String) {
        selectedVerifiedIncidentId = incidentId.trim()
        renderContent()
    }

    /**
     * Assigns the step directly rather than calling nextStep, so it lands on step 2 from any step
     * and renders only once.
     */
    fun selectVerifiedIncidentAndAdvance(incidentId: String) {
        selectedVerifiedIncidentId = incidentId.trim()
        currentStep = 2
        renderContent()
    }

    /**
     * Unknown ids fall back to the first cluster. The current need is kept only if its index
     * belongs to the chosen cluster; otherwise the cluster's first need replaces both the need
     * code and the aid type. A cluster with no needs leaves the previous need in place.
     */
    fun selectCluster(clusterId: String) {
        val cluster = CodebookHierarchy.AID_CLUSTERS.firstOrNull { it.id == clusterId }
            ?: CodebookHierarchy.AID_CLUSTERS.first()
        selectedClusterId = cluster.id
        expandedClusterIds.clear()
        expandedClusterIds.add(cluster.id)
        val currentNeed = CodebookHierarchy.resolveNeed(selectedNeedCode)
        if (currentNeed.index !in cluster.needIndices) {
            cluster.needs.firstOrNull()?.let { first ->
                selectedNeedCode = CodebookHierarchy.needCode(first)
                selectedAidType = first.p4Code
            }
        }
        renderContent()
    }

    /**
     * selectCluster has already redrawn. The step is then forced to 3 and drawn again, so the need
     * list for the new cluster appears whatever step was showing.
     */
    fun selectClusterAndAdvance(clusterId: String) {
        selectCluster(clusterId)
        currentStep = 3
        renderContent()
    }

    /**
     * Delegates entirely to AidManager with the repositories and activity, any of which may be
     * null.
     */
    fun resolveAvailableVerifiedIncidents(): List<VerifiedIncidentItem> =
        AidManager.getAvailableVerifiedIncidents(contextRepo, reportRepo, activity)

    /**
     * Has a side effect. When nothing is selected yet, the first available incident's trimmed id
     * is stored as the selection, so later calls return it without querying again. Returns an
     * empty string when no incident is available.
     */
    fun resolveEffectiveVerifiedIncidentId(): String {
        if (selectedVerifiedIncidentId.isNotBlank()) return selectedVerifiedIncidentId
        val firstId = resolveAvailableVerifiedIncidents().firstOrNull()?.incidentId?.trim().orEmpty()
        if (firstId.isNotBlank()) selectedVerifiedIncidentId = firstId
        return firstId
    }

    /**
     * Accepts either a need code or an aid type string, e.g. "n03" uppercases to "N03", matches
     * the code pattern, and stores the resolved need's p4Code. "water_drinking" does not match and
     * is stored as "WATER_DRINKING". In both cases the need code and cluster come from resolveNeed
     * on the raw text.
     */
    fun selectAidType(typeOrCode: String) {
        val raw = typeOrCode.trim()
        val need = CodebookHierarchy.resolveNeed(raw)
        selectedNeedCode = CodebookHierarchy.needCode(need)
        selectedAidType = if (raw.uppercase(Locale.US).matches(Regex("^N\\d{1,2}$")) || raw.isBlank()) {
            need.p4Code
        } else {
            raw.uppercase(Locale.US)
        }
        // The cluster follows the need, so step 3 and the breadcrumb show the list containing it.
        val cluster = CodebookHierarchy.clusterForNeed(need.index)
        selectedClusterId = cluster.id
        expandedClusterIds.add(cluster.id)
        renderContent()
    }

    /**
     * Unlike selectAidType, this always takes the aid type from the need's p4Code.
     */
    fun selectNeed(needIndexOrCode: String) {
        val need = CodebookHierarchy.resolveNeed(needIndexOrCode)
        selectedNeedCode = CodebookHierarchy.needCode(need)
        selectedAidType = need.p4Code
        val cluster = CodebookHierarchy.clusterForNeed(need.index)
        selectedClusterId = cluster.id
        expandedClusterIds.add(cluster.id)
        renderContent()
    }

    /**
     * Forces step 4 regardless of the step it was called from.
     */
    fun selectNeedAndAdvance(needIndexOrCode: String) {
        selectNeed(needIndexOrCode)
        currentStep = 4
        renderContent()
    }

    /**
     * Clamps to at least 1, e.g. 0 or -3 both store 1, and updates the count label without
     * re-rendering.
     */
    fun setBeneficiaries(count: Int) {
        beneficiaryCount = count.coerceAtLeast(1)
        tvBeneficiaryCount?.text = beneficiaryCount.toString()
    }

    /**
     * Only the label changes here. The step 4 plus button follows this with renderContent, which
     * also refreshes the quick-pick highlighting.
     */
    fun incrementBeneficiaries() {
        beneficiaryCount++
        tvBeneficiaryCount?.text = beneficiaryCount.toString()
    }

    /**
     * Stops at 1, so the count never reaches zero through this path.
     */
    fun decrementBeneficiaries() {
        if (beneficiaryCount > 1) {
            beneficiaryCount--
            tvBeneficiaryCount?.text = beneficiaryCount.toString()
        }
    }

    /**
     * Normalises input, e.g. " within_24h " becomes "WITHIN_24H". The step 4 urgency cards assign
     * the field directly instead of calling this.
     */
    fun selectUrgency(urgency: String) {
        selectedUrgency = urgency.trim().uppercase(Locale.US).ifBlank { "IMMEDIATE" }
        renderContent()
    }

    /**
     * Either value may be null. A half-set pin is ignored by resolveEffectiveCoordinates, which
     * then uses the GPS fix.
     */
    fun setManualCoordinates(lat: Double?, lon: Double?) {
        manualLat = lat
        manualLon = lon
    }

    /**
     * Stores the formatted text so the next full render keeps showing it. It posts the banner
     * change through runOnUiThread, so it may be called from a thread other than the UI thread.
     * With no activity, only the stored text changes.
     */
    fun updateRetryProgress(attempt: Int, elapsedMs: Long, windowMs: Long) {
        val message = TransportCascade.formatRetryProgressStatus(attempt, elapsedMs, windowMs)
        retryProgressText = message
        activity?.runOnUiThread {
            tvStatusBanner?.apply {
                visibility = View.VISIBLE
                text = "⏳ $message"
                setTextColor(0xFF92400E.toInt())
            }
        }
    }

    /**
     * Precedence is a complete manual pin, then the supplied fix, else null. For example,
     * manualLat = 7.0 with manualLon null and a fix at (6.9, 79.8) returns (6.9, 79.8).
     */
    fun resolveEffectiveCoordinates(currentFix: LocationFix?): Pair<Double, Double>? {
        if (manualLat != null && manualLon != null) return Pair(manualLat!!, manualLon!!)
        if (currentFix != null) return Pair(currentFix.latitude, currentFix.longitude)
        return null
    }

    /**
     * Returns null without building anything when no coordinates resolve, when they fail the
     * LocationCoordinateUtils bounds check, or when no verified incident id is available. The
     * submit button treats null as the cue to show its error text.
     */
    fun createAidRequest(currentFix: LocationFix?, notes: String = notesInput): AidRequest? {
        val coords = resolveEffectiveCoordinates(currentFix) ?: return null
        val lat = coords.first
        val lon = coords.second
        if (!LocationCoordinateUtils.isValidSriLankaBounds(lat, lon)) return null
        // May store the first available incident as the selection, as a side effect.
        val verIncidentId = resolveEffectiveVerifiedIncidentId()
        if (verIncidentId.isBlank()) return null
        // A missing public context gives an empty GN name and pcode rather than aborting.
        val currentCtx = PublicContextManager.currentContext
        val gnName = currentCtx?.place?.gn?.nameEn ?: ""
        val gnPcode = currentCtx?.place?.gn?.pcode ?: ""
        // The id is "REQ-" plus the first 8 characters of a random UUID, uppercased, e.g.
        // "REQ-1F3A9C2B". The need code is passed as the item argument, and the aid type is used
        // only when the code is blank.
        val base = AidManager.createAidRequest(
            verIncidentId,
            if (selectedNeedCode.isNotBlank()) selectedNeedCode else selectedAidType,
            beneficiaryCount,
            selectedUrgency,
            lat,
            lon,
            gnName,
            gnPcode,
            notes,
            "REQ-${UUID.randomUUID().toString().take(8).uppercase(Locale.US)}"
        )
        // Replaces whatever aidType AidManager set with the stored selection, so a raw type chosen
        // through selectAidType is kept.
        return base.copy(aidType = selectedAidType)
    }

    /**
     * Must run before anything renders. It builds the scroll container and root layout, records
     * the fix and request list for later renders, then draws the current state once.
     */
    fun buildView(currentFix: LocationFix?, activeRequests: List<AidRequest> = emptyList()): View {
        val act = activity ?: throw IllegalStateException("Activity required to build view")
        activeFixRef = currentFix
        activeRequestsRef = activeRequests

        val scroll = ScrollView(act).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            )
            // Lets the content stretch to the full height when it is shorter than the screen.
            isFillViewport = true
            setBackgroundColor(0xFFF1F5F9.toInt())
        }

        val root = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(
                (16 * density(act)).toInt(),
                (14 * density(act)).toInt(),
                (16 * density(act)).toInt(),
                (24 * density(act)).toInt()
            )
        }
        // Set before renderContent, which returns early while this is null.
        hostContainer = root
        scroll.addView(root)

        renderContent()
        return scroll
    }

    /**
     * dp-to-pixel factor; for example, 16 dp at density 2.0 gives 32 px after toInt truncation.
     */
    private fun density(act: Activity): Float = act.resources.displayMetrics.density

    /**
     * Unknown codes come back exactly as passed in, keeping their original case and spacing.
     */
    private fun formatHumanUrgency(code: String): String = when (code.trim().uppercase(Locale.US)) {
        "IMMEDIATE" -> "Immediate"
        "WITHIN_24H" -> "Within 24 Hours"
        "STANDARD" -> "Standard"
        else -> code
    }

    /**
     * Builds one tappable row: an optional icon, a weighted title/subtitle column and a trailing
     * marker. Selection changes the fill, border colour, stroke width (2.2 vs 1.5) and the marker
     * (check vs chevron).
     */
    private fun createSingleChoiceCard(
        act: Activity,
        icon: String?,
        title: String,
        subtitle: String? = null,
        isSelected: Boolean = false,
        onClick: () -> Unit
    ): android.widget.LinearLayout {
        val d = density(act)
        val horizontal = (16 * d).toInt()
        val vertical = (14 * d).toInt()
        return android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = (62 * d).toInt()
            background = NordicCivicTheme.createRoundedDrawable(
                act,
                if (isSelected) 0xFFEFF6FF.toInt() else 0xFFFFFFFF.toInt(),
                if (isSelected) 0xFF0F172A.toInt() else 0xFFCBD5E1.toInt(),
                if (isSelected) 2.2f else 1.5f,
                10f,
                0x1F0F172A
            )
            setPadding(horizontal, vertical, horizontal, vertical)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (10 * d).toInt() }

            // A null or blank icon is skipped, so the row starts with the text column, as the
            // urgency cards do.
            if (!icon.isNullOrBlank()) {
                addView(TextView(act).apply {
                    text = icon
                    textSize = 22f
                    setPadding(0, 0, (12 * d).toInt(), 0)
                })
            }
            addView(android.widget.LinearLayout(act).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all free space, pushing the
                // marker to the far end.
                layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = (8 * d).toInt() }
                addView(TextView(act).apply {
                    text = title
                    textSize = 15.5f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(0xFF0F172A.toInt())
                })
                if (!subtitle.isNullOrBlank()) {
                    addView(TextView(act).apply {
                        text = subtitle
                        textSize = 12.5f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, (3 * d).toInt(), 0, 0)
                    })
                }
            })
            addView(TextView(act).apply {
                text = if (isSelected) "✓" else "›"
                textSize = if (isSelected) 15f else 20f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(if (isSelected) 0xFF0F172A.toInt() else 0xFF475569.toInt())
            })
        }
    }

    /**
     * Full rebuild: each call removes all children and redraws from the fields, discarding views
     * and listeners from earlier renders. Order matters: banner first, then the tracker, then the
     * incident gate, which returns before navigation and step content when no incident is usable.
     */
    internal fun renderContent() {
        val act = activity ?: return
        val root = hostContainer ?: return
        val d = density(act)
        val lang = StitchThemeManager.currentLang
        root.removeAllViews()

        // Precedence is non-blank retry progress (amber), else the stored transmission result
        // (green on success, red with the error or status text on failure), else the banner is
        // hidden.
        tvStatusBanner = TextView(act).apply {
            val currentRes = lastTransmissionResult
            val progress = retryProgressText
            if (!progress.isNullOrBlank()) {
                visibility = View.VISIBLE
                text = "⏳ $progress"
                setTextColor(0xFF92400E.toInt())
                background = NordicCivicTheme.createRoundedDrawable(
                    act, 0xFFFEF3C7.toInt(), 0xFFD97706.toInt(), 1.5f, 8f, null
                )
            } else if (currentRes != null) {
                visibility = View.VISIBLE
                text = if (currentRes.success) {
                    "✓ ${currentRes.statusText}"
                } else {
                    "⚠️ ${currentRes.error ?: currentRes.statusText}"
                }
                setTextColor(if (currentRes.success) 0xFF166534.toInt() else 0xFFB91C1C.toInt())
                background = NordicCivicTheme.createRoundedDrawable(
                    act,
                    if (currentRes.success) 0xFFDCFCE7.toInt() else 0xFFFEF2F2.toInt(),
                    if (currentRes.success) 0xFF166534.toInt() else 0xFFB91C1C.toInt(),
                    1.5f, 8f, null
                )
            } else {
                visibility = View.GONE
            }
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (10 * d).toInt() }
        }
        root.addView(tvStatusBanner!!)

        // Uses the list given to buildView when it has entries, otherwise the requests AidManager
        // returns. The tracker button appears only if the resulting list is non-empty.
        val reqs = activeRequestsRef.ifEmpty { AidManager.getAidRequests(act) }
        if (reqs.isNotEmpty()) {
            val trackerBtn = NordicCivicTheme.createSecondaryButton(
                act,
                if (showActiveRequestsTracker) "▾ Hide My Active Relief Requests (${reqs.size})"
                else "📦 My Active Relief Requests (${reqs.size})",
                12.5f
            ) {
                // Flips the flag and redraws, so the button label and the tracker card change
                // together.
                showActiveRequestsTracker = !showActiveRequestsTracker
                renderContent()
            }.apply {
                minimumHeight = (40 * d).toInt()
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (10 * d).toInt() }
            }
            root.addView(trackerBtn)

            if (showActiveRequestsTracker) {
                // Only the first request in the list is tracked.
                val latest = reqs.first()
                val tracker = DaylightCardFactory.createCard(act).apply {
                    addView(TextView(act).apply {
                        text = "Active Request · ${latest.id}"
                        textSize = 14f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(0xFF0F172A.toInt())
                    })
                    // Falls back to the aid type when the request's need code is blank.
                    val crumb = CodebookHierarchy.formatCleanNeedBreadcrumb(
                        latest.needCode.ifBlank { latest.aidType },
                        lang
                    )
                    addView(TextView(act).apply {
                        text = "$crumb · ${latest.beneficiaryCount} person(s)"
                        textSize = 12.5f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, (2 * d).toInt(), 0, (8 * d).toInt())
                    })
                    val stages = listOf("Received", "Approved", "In Transit", "Delivered")
                    val row = android.widget.LinearLayout(act).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                    }
                    stages.forEach { s ->
                        // "Received" is always reached; later stages light up once the status names them
                        val isActive = s == "Received" || latest.status.contains(s.uppercase(Locale.US))
                        // For example, a status of "APPROVED" fills the Received and Approved dots
                        // and leaves In Transit and Delivered hollow.
                        row.addView(TextView(act).apply {
                            text = if (isActive) "● $s" else "○ $s"
                            textSize = 11f
                            typeface = Typeface.DEFAULT_BOLD
                            setTextColor(if (isActive) 0xFF166534.toInt() else 0xFF475569.toInt())
                            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        })
                    }
                    addView(row)
                }
                root.addView(tracker)
            }
        }

        // Both lookups run on every render, and resolveEffectiveVerifiedIncidentId may store the
        // first incident as the selection here.
        val verifiedIncidents = resolveAvailableVerifiedIncidents()
        val effectiveIncId = resolveEffectiveVerifiedIncidentId()
        // The gate is shown when no incidents come back or no non-blank id resolves; the return
        // skips navigation and all step content.
        if (verifiedIncidents.isEmpty() || effectiveIncId.isBlank()) {
            root.addView(TextView(act).apply {
                text = "Relief Aid & Supplies"
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF0F172A.toInt())
                setPadding(0, 0, 0, (10 * d).toInt())
            })
            val gate = DaylightCardFactory.createWarningCard(act).apply {
                addView(StatusChipFactory.createWarningChip(act, "VERIFIED INCIDENT REQUIRED").apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = (8 * d).toInt() }
                })
                addView(TextView(act).apply {
                    text = VERIFIED_GATE_NOTICE_EN
                    textSize = 13.5f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(0xFF92400E.toInt())
                })
                // The report button is added only when a handler was supplied.
                if (onOpenReportIncident != null) {
                    addView(NordicCivicTheme.createPrimaryButton(act, "📢 Report an Unverified Hazard", 14f) {
                        onOpenReportIncident.invoke()
                    }.apply {
                        minimumHeight = (54 * d).toInt()
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { topMargin = (12 * d).toInt() }
                    })
                }
            }
            root.addView(gate)
            return
        }

        val navRow = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Step 1 has no back button.
        if (currentStep > 1) {
            navRow.addView(NordicCivicTheme.createSecondaryButton(act, "← Back", 12.5f) { previousStep() }.apply {
                minimumHeight = (36 * d).toInt()
                setPadding((12 * d).toInt(), (6 * d).toInt(), (12 * d).toInt(), (6 * d).toInt())
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (10 * d).toInt() }
            })
        }
        navRow.addView(StatusChipFactory.createNeutralChip(act, "STEP $currentStep OF $TOTAL_STEPS"))
        root.addView(navRow)

        val stepTitle = when (currentStep) {
            1 -> "Which verified incident is this for?"
            2 -> "What kind of relief do you need?"
            3 -> "Which specific item is needed?"
            4 -> "How many people need this & how urgent?"
            else -> "Confirm delivery location & submit"
        }
        root.addView(TextView(act).apply {
            text = stepTitle
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF0F172A.toInt())
            setPadding(0, (8 * d).toInt(), 0, (8 * d).toInt())
        })
        root.addView(NordicCivicTheme.createStepProgressBar(act, currentStep, TOTAL_STEPS))

        // If the effective id is no longer in the list, the first incident is shown and selected instead.
        val selectedIncObj = verifiedIncidents.firstOrNull { it.incidentId == effectiveIncId }
            ?: verifiedIncidents.firstOrNull()?.also { selectedVerifiedIncidentId = it.incidentId.trim() }
        // An unknown stored cluster id is displayed as the first cluster without changing
        // selectedClusterId.
        val activeCluster = CodebookHierarchy.AID_CLUSTERS.firstOrNull { it.id == selectedClusterId }
            ?: CodebookHierarchy.AID_CLUSTERS.first()
        // The breadcrumb grows with the step. Step 2 shows the incident title, or its id when the
        // title is blank. Step 3 adds the cluster title, and steps 4 and 5 add the need breadcrumb
        // instead. Step 1 gets none, and a blank result adds no chip.
        val crumbText = when (currentStep) {
            2 -> selectedIncObj?.let { it.title.ifBlank { it.incidentId } } ?: ""
            3 -> "${selectedIncObj?.let { it.title.ifBlank { it.incidentId } } ?: ""} › ${activeCluster.title(lang)}"
            4, 5 -> "${selectedIncObj?.let { it.title.ifBlank { it.incidentId } } ?: ""} › ${CodebookHierarchy.formatCleanNeedBreadcrumb(selectedNeedCode, lang)}"
            else -> ""
        }
        if (crumbText.isNotBlank()) {
            root.addView(StatusChipFactory.createNeutralChip(act, crumbText).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (10 * d).toInt() }
            })
        }

        when (currentStep) {
            // One card per verified incident; tapping selects it and jumps to step 2. The subtitle
            // is the hazard text, then " · Verified", then " · " plus the GN pcode only when that
            // pcode is non-blank.
            1 -> verifiedIncidents.forEach { inc ->
                val cleanHazard = CodebookHierarchy.formatCleanIncidentBreadcrumb(
                    inc.categoryCode.ifBlank { inc.typeCode },
                    inc.typeCode,
                    lang
                )
                val subtitle = buildString {
                    append(cleanHazard)
                    append(" · Verified")
                    if (inc.gnPcode.isNotBlank()) append(" · ${inc.gnPcode}")
                }
                root.addView(
                    createSingleChoiceCard(
                        act,
                        icon = "🚨",
                        title = inc.title.ifBlank { cleanHazard },
                        subtitle = subtitle,
                        isSelected = effectiveIncId == inc.incidentId
                    ) { selectVerifiedIncidentAndAdvance(inc.incidentId) }
                )
            }
            // Lists every cluster; tapping selects it and jumps to step 3.
            2 -> CodebookHierarchy.AID_CLUSTERS.forEach { cluster ->
                root.addView(
                    createSingleChoiceCard(
                        act,
                        icon = cluster.icon,
                        title = cluster.title(lang),
                        subtitle = CodebookHierarchy.clusterSubtitle(cluster.id, lang),
                        isSelected = selectedClusterId == cluster.id
                    ) { selectClusterAndAdvance(cluster.id) }
                )
            }
            // Lists only the active cluster's needs. Underscores in the unit are shown as spaces,
            // and languages other than English also get the English title in the subtitle.
            3 -> activeCluster.needs.forEach { need ->
                val code = CodebookHierarchy.needCode(need)
                val unitLabel = need.unit.replace("_", " ")
                val subtitle = if (lang.equals("en", true)) {
                    "Unit: $unitLabel"
                } else {
                    "${need.titleEn} · Unit: $unitLabel"
                }
                root.addView(
                    createSingleChoiceCard(
                        act,
                        icon = activeCluster.icon,
                        title = CodebookHierarchy.needTitle(need, lang),
                        subtitle = subtitle,
                        isSelected = selectedNeedCode == code
                    ) { selectNeedAndAdvance(code) }
                )
            }
            // This step does not advance on selection; only the Continue button calls nextStep.
            4 -> {
                val countCard = DaylightCardFactory.createCard(act).apply {
                    addView(TextView(act).apply {
                        text = "Number of People Needing This"
                        textSize = 14.5f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(0xFF0F172A.toInt())
                        setPadding(0, 0, 0, (8 * d).toInt())
                    })
                    addView(android.widget.LinearLayout(act).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        background = NordicCivicTheme.createRoundedDrawable(
                            act, 0xFFF1F5F9.toInt(), 0xFFCBD5E1.toInt(), 1.5f, 10f, null
                        )
                        setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
                        // Redraws after decrementing so the quick-pick highlighting follows the
                        // new count.
                        addView(NordicCivicTheme.createSecondaryButton(act, "−", 20f) {
                            decrementBeneficiaries()
                            renderContent()
                        }.apply {
                            layoutParams = android.widget.LinearLayout.LayoutParams((52 * d).toInt(), (50 * d).toInt())
                        })
                        addView(TextView(act).apply {
                            text = beneficiaryCount.toString()
                            textSize = 24f
                            typeface = Typeface.DEFAULT_BOLD
                            gravity = Gravity.CENTER
                            setTextColor(0xFF0F172A.toInt())
                            layoutParams = android.widget.LinearLayout.LayoutParams(
                                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                            )
                            // Captured so setBeneficiaries and the other beneficiary methods can
                            // update this label directly.
                            tvBeneficiaryCount = this
                        })
                        addView(NordicCivicTheme.createPrimaryButton(act, "+", 20f) {
                            incrementBeneficiaries()
                            renderContent()
                        }.apply {
                            layoutParams = android.widget.LinearLayout.LayoutParams((52 * d).toInt(), (50 * d).toInt())
                        })
                    })
                    val quick = listOf(1, 4, 10, 25)
                    addView(android.widget.LinearLayout(act).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { topMargin = (10 * d).toInt() }
                        // The quick value equal to the current count is drawn as a primary button,
                        // e.g. a count of 10 highlights the third. Every button except the last
                        // gets an end margin.
                        quick.forEachIndexed { i, q ->
                            addView(if (beneficiaryCount == q) {
                                NordicCivicTheme.createPrimaryButton(act, "$q", 12.5f) { setBeneficiaries(q); renderContent() }
                            } else {
                                NordicCivicTheme.createSecondaryButton(act, "$q", 12.5f) { setBeneficiaries(q); renderContent() }
                            }.apply {
                                minimumHeight = (42 * d).toInt()
                                layoutParams = android.widget.LinearLayout.LayoutParams(
                                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                                ).apply { if (i < quick.lastIndex) marginEnd = (6 * d).toInt() }
                            })
                        }
                    })
                }
                root.addView(countCard)
                listOf(
                    Triple("IMMEDIATE", "🔴 Immediate", "Urgent life, medical, or drinking water need"),
                    Triple("WITHIN_24H", "🟠 Within 24 Hours", "Needed today for household or shelter"),
                    Triple("STANDARD", "🟢 Standard", "Scheduled relief supply restock")
                ).forEach { (code, title, desc) ->
                    root.addView(createSingleChoiceCard(act, null, title, desc, selectedUrgency.equals(code, true)) {
                        // Assigns the code directly, bypassing selectUrgency's normalisation; the
                        // selected card is found by a case-insensitive compare.
                        selectedUrgency = code
                        renderContent()
                    })
                }
                root.addView(NordicCivicTheme.createPrimaryButton(act, "Continue →", 15f) { nextStep() }.apply {
                    minimumHeight = (56 * d).toInt()
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = (4 * d).toInt() }
                })
            }
            else -> {
                // Final step: location, notes, summary and submit.
                val currentCtx = PublicContextManager.currentContext
                val resolvedGn = currentCtx?.place?.gn?.nameEn
                val resolvedDs = currentCtx?.place?.ds?.nameEn
                val effCoords = resolveEffectiveCoordinates(activeFixRef)
                val locCard = DaylightCardFactory.createCard(act).apply {
                    addView(TextView(act).apply {
                        text = "Delivery Location"
                        textSize = 14.5f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(0xFF0F172A.toInt())
                    })
                    addView(TextView(act).apply {
                        // Joins the GN and DS names with " · ", dropping a blank or missing DS
                        // name. When the GN name is missing, the placeholder is shown even if a DS
                        // name is known.
                        text = if (!resolvedGn.isNullOrBlank()) {
                            listOfNotNull(resolvedGn, resolvedDs).filter { it.isNotBlank() }.joinToString(" · ")
                        } else {
                            "Resolving administrative division..."
                        }
                        textSize = 15f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(0xFF1E293B.toInt())
                        setPadding(0, (4 * d).toInt(), 0, (2 * d).toInt())
                    })
                    addView(TextView(act).apply {
                        text = if (effCoords != null) {
                            // Four decimal places, e.g. a latitude of 6.927079 is shown as 6.9271.
                            String.format(Locale.US, "GPS Coordinates: %.4f, %.4f", effCoords.first, effCoords.second)
                        } else {
                            "Waiting for GPS fix..."
                        }
                        textSize = 12f
                        setTextColor(0xFF475569.toInt())
                        setPadding(0, 0, 0, (10 * d).toInt())
                    })
                    addView(EditText(act).apply {
                        hint = "Shelter name, landmark, or special household note (optional)..."
                        // The text is restored before the watcher is attached. The watcher only
                        // updates notesInput and does not re-render, so typing never rebuilds the
                        // tree and replaces this field.
                        setText(notesInput)
                        textSize = 13.5f
                        minLines = 2
                        NordicCivicTheme.styleEditText(act, this)
                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                notesInput = s?.toString() ?: ""
                            }
                            override fun afterTextChanged(s: Editable?) {}
                        })
                    })
                }
                root.addView(locCard)

                val summaryCard = DaylightCardFactory.createCard(act).apply {
                    // Local helper that appends one label/value pair to the summary card.
                    fun addSummaryRow(label: String, value: String) {
                        addView(android.widget.LinearLayout(act).apply {
                            orientation = android.widget.LinearLayout.VERTICAL
                            setPadding(0, (5 * d).toInt(), 0, (5 * d).toInt())
                            addView(TextView(act).apply {
                                text = label
                                textSize = 11.5f
                                setTextColor(0xFF475569.toInt())
                            })
                            addView(TextView(act).apply {
                                text = value
                                textSize = 14f
                                typeface = Typeface.DEFAULT_BOLD
                                setTextColor(0xFF0F172A.toInt())
                            })
                        })
                    }
                    // Falls back to the incident id when the title is blank, matching the
                    // breadcrumb.
                    addSummaryRow("Verified Incident", selectedIncObj?.let { it.title.ifBlank { it.incidentId } } ?: "")
                    addSummaryRow(
                        "Relief Needed",
                        CodebookHierarchy.formatCleanNeedBreadcrumb(selectedNeedCode, lang)
                    )
                    addSummaryRow("Beneficiaries & Urgency", "$beneficiaryCount person(s) · ${formatHumanUrgency(selectedUrgency)}")
                }
                root.addView(summaryCard)

                // Trims the notes and builds the request from the fix recorded by buildView, not a
                // fresh one.
                root.addView(NordicCivicTheme.createPrimaryButton(act, "Submit Relief Request", 15.5f) {
                    val finalNotes = notesInput.trim()
                    val req = createAidRequest(activeFixRef, finalNotes)
                    if (req != null) {
                        // The progress banner is rendered before the callback runs, so it is
                        // visible during transmission. SubmitResultHandler stores the result and
                        // re-renders on the UI thread, replacing the progress with the outcome.
                        retryProgressText = "Connecting to Hx Swarm (60s persistent data retry window)..."
                        renderContent()
                        onSubmitAidRequest?.invoke(req, SubmitResultHandler(this@AidScreen, act))
                    } else {
                        // On failure only the existing banner is edited in place, with no
                        // re-render, so this message lasts until the next render replaces the
                        // banner.
                        tvStatusBanner?.apply {
                            text = "Valid Sri Lanka GPS coordinates and verified incident required before submission."
                            setTextColor(0xFFB91C1C.toInt())
                            visibility = View.VISIBLE
                        }
                    }
                }.apply {
                    minimumHeight = (56 * d).toInt()
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                })
            }
        }
    }
}
