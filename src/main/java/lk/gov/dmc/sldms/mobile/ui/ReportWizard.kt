package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.jvm.internal.Ref
import lk.gov.dmc.sldms.mobile.CodebookHierarchy
import lk.gov.dmc.sldms.mobile.GeneratedCodebookCatalogue
import lk.gov.dmc.sldms.mobile.PublicContextManager
import lk.gov.dmc.sldms.mobile.StitchThemeManager
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.CascadeChannel
import lk.gov.dmc.sldms.mobile.core.LocationFix
import lk.gov.dmc.sldms.mobile.core.PhotoAttachmentHelper
import lk.gov.dmc.sldms.mobile.core.SimSelectionHelper
import lk.gov.dmc.sldms.mobile.core.TransmissionResult
import lk.gov.dmc.sldms.mobile.core.TransportCascade
import lk.gov.dmc.sldms.mobile.data.GeoUnit
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.data.IncidentReportDraft
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme
import lk.gov.dmc.sldms.mobile.widgets.PrecisionPinMapView
import lk.gov.dmc.sldms.mobile.widgets.StatusChipFactory

/**
 * The REPORT tab: a six-step incident report over the codebook (domain, category and situation,
 * modifiers and counts, urgency and notes, location, photos and review) that hands an
 * IncidentReportDraft to [onSubmitPayload]. Like AidScreen it keeps its state in fields and
 * rebuilds the step view on every change; without an activity nothing is rendered.
 */
class ReportWizard(
    private val activity: Activity?,
    private val onSubmitPayload: ((IncidentReportDraft, (TransmissionResult) -> Unit) -> Unit)? = null,
    onPickEvidencePhotos: (() -> Unit)? = null,
    onCaptureEvidencePhotos: (() -> Unit)? = null
) {

    companion object {
        const val TOTAL_STEPS = 6

        private val URGENCY_OPTIONS = listOf(
            UrgencyOption("CRITICAL", "🔴", "Critical", "Lives in danger right now", 0xFFB91C1C.toInt()),
            UrgencyOption("HIGH", "🟠", "High", "Serious harm or damage within hours", 0xFFEA580C.toInt()),
            UrgencyOption("MEDIUM", "🟡", "Medium", "Needs attention today", 0xFFCA8A04.toInt()),
            UrgencyOption("LOW", "🟢", "Low", "Can wait; for awareness", 0xFF166534.toInt())
        )

        /**
         * Fills the DS spinner for district [d] and the GN spinner for its first DS. With
         * [autoSelectGn] that first GN becomes the picked one and the pin moves to it.
         */
        fun populateDs(
            dsList: Ref.ObjectRef<List<GeoUnit>>, suppressCallbacks: Ref.BooleanRef, spDs: Spinner, act: Activity,
            pickedLat: Ref.DoubleRef, pickedLon: Ref.DoubleRef, pinMap: PrecisionPinMapView, tvPinCoords: TextView,
            gnList: Ref.ObjectRef<List<GeoUnit>>, spGn: Spinner, pickedGnName: Ref.ObjectRef<String?>,
            pickedGnPcode: Ref.ObjectRef<String?>, d: GeoUnit, autoSelectGn: Boolean = true
        ) {
            suppressCallbacks.element = true
            dsList.element = GeoUnitsRepository.getDsDivisionsInstant(d.pcode)
            setSpinnerUnits(spDs, act, dsList.element, 0)
            gnList.element = dsList.element.firstOrNull()?.let { GeoUnitsRepository.getGnDivisionsInstant(it.pcode) }.orEmpty()
            setSpinnerUnits(spGn, act, gnList.element, 0)
            suppressCallbacks.element = false
            val gn = gnList.element.firstOrNull()
            if (autoSelectGn && gn != null) pickGn(gn, pickedLat, pickedLon, pinMap, tvPinCoords, pickedGnName, pickedGnPcode)
        }

        /** Makes [gn] the picked GN and moves the pin (and the picked point) to its centre. */
        private fun pickGn(
            gn: GeoUnit, pickedLat: Ref.DoubleRef, pickedLon: Ref.DoubleRef, pinMap: PrecisionPinMapView,
            tvPinCoords: TextView, pickedGnName: Ref.ObjectRef<String?>, pickedGnPcode: Ref.ObjectRef<String?>
        ) {
            pickedGnName.element = gn.nameEn
            pickedGnPcode.element = gn.pcode
            // A GN without a centroid (0, 0) leaves the pin where it is.
            pinMap.setCenterAndZoom(gn.latitude, gn.longitude, 15, gn.nameEn, true)
            pickedLat.element = pinMap.getPinnedLat()
            pickedLon.element = pinMap.getPinnedLon()
            tvPinCoords.text = pinCoordsText(pickedLat.element, pickedLon.element)
        }
    }

    var onRequestPhotoPick: (() -> Unit)? = onPickEvidencePhotos
    var onRequestCameraCapture: (() -> Unit)? = onCaptureEvidencePhotos

    /** 1..TOTAL_STEPS; the location actions jump straight to the last step. */
    var currentStep: Int = 1
    var selectedDomainId: String = ""
    var selectedCategoryCode: String = ""
    var selectedSituationCode: String = ""
    var selectedUrgency: String = ""
    var notesInput: String = ""
    /** Modifier code ("M1".."M8") to the chosen value's English title. */
    val selectedModifiers: MutableMap<String, String> = linkedMapOf()
    /** Count code ("C01".."C14") to a positive count; "C01", people affected, is at least 1. */
    val impactCounts: MutableMap<String, Int> = linkedMapOf("C01" to 1)
    var manualLat: Double? = null
    var manualLon: Double? = null
    var overrideGnName: String? = null
    var overrideGnPcode: String? = null
    var manualPinAdjustActive: Boolean = false
    var locationValidationError: String? = null
    var photoNoticeText: String? = null
    private val attachedPhotos: MutableList<ByteArray> = mutableListOf()
    private var lastTransmissionResult: TransmissionResult? = null
    private var retryProgressText: String? = null
    private var activeFix: LocationFix? = null
    private var hostContainer: LinearLayout? = null
    /** Recreated on every render; updateRetryProgress writes into the one attached. */
    private var tvStatusBanner: TextView? = null

    fun buildView(currentFix: LocationFix?): View {
        val act = activity ?: throw IllegalStateException("Activity required to build view")
        if (currentFix != null) activeFix = currentFix
        val (scroll, root) = screenScroll(act)
        hostContainer = root
        refreshStepView()
        return scroll
    }

    fun updateActiveFix(fix: LocationFix) {
        activeFix = fix
        // Only the location step shows the fix.
        if (currentStep == 5) activity?.runOnUiThread { refreshStepView() }
    }

    /** Shows the outcome of the last submission, or of a later ack or flush. */
    fun updateTransmissionOutcome(result: TransmissionResult) {
        lastTransmissionResult = result
        retryProgressText = null
        activity?.runOnUiThread { refreshStepView() }
    }

    /** The carrier's answer for a report SMS; a failed send offers its body to the SMS app. */
    fun onCarrierSmsResult(reportId: String?, success: Boolean, relayNumber: String?, smsBody: String?, error: String? = null) {
        updateTransmissionOutcome(
            TransmissionResult(
                success,
                CascadeChannel.SMS_RELAY,
                reportId,
                statusText = if (success) "Report SMS sent via ${relayNumber ?: "relay"}" else "Report SMS was not sent",
                error = error,
                smsFrame = if (success) null else smsBody,
                targetDestination = relayNumber
            )
        )
    }

    /** Adds a photo (capped in size) when the count and total limits allow it. */
    fun attachPhoto(bytes: ByteArray): Pair<Boolean, String?> {
        val check = PhotoAttachmentHelper.canAddPhotoToReport(attachedPhotos.map { it.size }, bytes.size)
        if (check.first) attachedPhotos.add(PhotoAttachmentHelper.capPhotoBytes(bytes))
        photoNoticeText = check.second
        refreshStepView()
        return check
    }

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

    /** Manual coordinates win when both are set, else the GPS fix. */
    fun resolveEffectiveCoordinates(currentFix: LocationFix?): Pair<Double, Double>? {
        if (manualLat != null && manualLon != null) return Pair(manualLat!!, manualLon!!)
        if (currentFix != null) return Pair(currentFix.latitude, currentFix.longitude)
        return null
    }

    /** Clears the host and rebuilds the banner, navigation and current step from the fields. */
    fun refreshStepView() {
        val act = activity ?: return
        val root = hostContainer ?: return
        val d = act.resources.displayMetrics.density
        val lang = StitchThemeManager.currentLang
        root.removeAllViews()
        renderStatusBanner(act, root, d)
        root.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            if (currentStep > 1) {
                addView(NordicCivicTheme.createSecondaryButton(act, "← Back", 12.5f) { currentStep--; refreshStepView() }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = (10 * d).toInt() }
                })
            }
            addView(StatusChipFactory.createNeutralChip(act, "STEP $currentStep OF $TOTAL_STEPS"))
        })
        val title = when (currentStep) {
            1 -> "What kind of emergency is it?"
            2 -> "What is happening?"
            3 -> "Details & people affected"
            4 -> "How urgent is it?"
            5 -> "Where is it?"
            else -> "Photos, review & submit"
        }
        root.addView(screenText(act, title, 20f, NordicCivicTheme.COLOR_TEXT_MAIN, true).apply {
            setPadding(0, (8 * d).toInt(), 0, (8 * d).toInt())
        })
        root.addView(NordicCivicTheme.createStepProgressBar(act, currentStep, TOTAL_STEPS))
        when (currentStep) {
            1 -> renderDomainStep(act, root, d, lang)
            2 -> renderCategoryStep(act, root, d, lang)
            3 -> renderDetailsStep(act, root, d, lang)
            4 -> renderUrgencyStep(act, root, d)
            5 -> renderLocationStep(act, root, d)
            else -> renderReviewStep(act, root, d, lang)
        }
    }

    /** Retry progress wins over the last outcome; an outcome with an SMS frame offers the SMS app. */
    private fun renderStatusBanner(act: Activity, root: LinearLayout, d: Float) {
        val res = lastTransmissionResult
        val progress = retryProgressText
        val banner = TextView(act).apply {
            if (!progress.isNullOrBlank()) {
                text = "⏳ $progress"
                setTextColor(0xFF92400E.toInt())
                background = NordicCivicTheme.createRoundedDrawable(act, 0xFFFEF3C7.toInt(), 0xFFD97706.toInt(), 1.5f, 8f, null)
            } else if (res != null) {
                text = if (res.success) "✓ ${res.statusText}" else "⚠️ ${res.error ?: res.statusText}"
                val color = if (res.success) NordicCivicTheme.COLOR_SUCCESS else NordicCivicTheme.COLOR_DANGER
                setTextColor(color)
                background = NordicCivicTheme.createRoundedDrawable(
                    act,
                    if (res.success) NordicCivicTheme.COLOR_SUCCESS_SOFT else NordicCivicTheme.COLOR_DANGER_SOFT,
                    color, 1.5f, 8f, null
                )
            } else {
                visibility = View.GONE
            }
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())
            layoutParams = spacedParams(d)
        }
        tvStatusBanner = banner
        root.addView(banner)
        val frame = res?.smsFrame
        if (progress.isNullOrBlank() && frame != null) {
            root.addView(NordicCivicTheme.createSecondaryButton(
                act, "✉️ Open SMS App to Send the Report", 13f,
                onClick = ComposerLaunchAction(act, res?.targetDestination.orEmpty(), frame)
            ).apply { layoutParams = spacedParams(d) })
        }
    }

    private fun renderDomainStep(act: Activity, root: LinearLayout, d: Float, lang: String) {
        val domains = CodebookHierarchy.CITIZEN_DOMAINS +
            if (AuthSessionManager.hasFieldRole()) listOf(CodebookHierarchy.FIELD_OPS_DOMAIN) else emptyList()
        domains.forEach { domain ->
            root.addView(NordicCivicTheme.createSelectableTile(
                act, domain.icon, domain.title(lang), CodebookHierarchy.domainSubtitle(domain.id, lang),
                selectedDomainId == domain.id
            ) {
                selectedDomainId = domain.id
                currentStep = 2
                refreshStepView()
            }.apply { layoutParams = spacedParams(d) })
        }
    }

    /** The domain's categories; the chosen one unfolds its situations, and a situation moves on. */
    private fun renderCategoryStep(act: Activity, root: LinearLayout, d: Float, lang: String) {
        val domain = CodebookHierarchy.DOMAINS.firstOrNull { it.id == selectedDomainId } ?: return
        domain.categories.forEach { cat ->
            val sits = GeneratedCodebookCatalogue.getSituationsForCategory(cat.code)
            root.addView(NordicCivicTheme.createSelectableTile(
                act, cat.icon, CodebookHierarchy.categoryTitle(cat, lang),
                sits.take(3).joinToString(", ", transform = SampleSituationTitle(lang)),
                selectedCategoryCode == cat.code
            ) {
                selectedCategoryCode = cat.code
                refreshStepView()
            }.apply { layoutParams = spacedParams(d) })
            if (selectedCategoryCode == cat.code) sits.forEach { sit ->
                root.addView(NordicCivicTheme.createSelectableTile(
                    act, null, CodebookHierarchy.situationTitle(sit, lang), null, selectedSituationCode == sit.code
                ) {
                    selectedSituationCode = sit.code
                    currentStep = 3
                    refreshStepView()
                }.apply { layoutParams = spacedParams(d).apply { marginStart = (20 * d).toInt() } })
            }
        }
    }

    private fun renderDetailsStep(act: Activity, root: LinearLayout, d: Float, lang: String) {
        val tags = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        renderTagRows(tags, act, this, d, lang)
        root.addView(DaylightCardFactory.createCard(act).apply { addView(tags) })
        root.addView(DaylightCardFactory.createCard(act).apply {
            CodebookHierarchy.IMPACT_COUNTS.forEach { spec -> addView(countRow(act, spec, d, lang)) }
        })
        root.addView(NordicCivicTheme.createPrimaryButton(act, "Continue →", 15f) { currentStep = 4; refreshStepView() })
    }

    /** A stepper for one count, updated in place so the long list keeps its scroll position. */
    private fun countRow(act: Activity, spec: CodebookHierarchy.ImpactCountSpec, d: Float, lang: String): View {
        val min = if (spec.code == "C01") 1 else 0
        val tvValue = screenText(act, "${impactCounts[spec.code] ?: 0}", 16f, NordicCivicTheme.COLOR_TEXT_MAIN, true).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams((44 * d).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        fun change(delta: Int) {
            val v = ((impactCounts[spec.code] ?: 0) + delta).coerceAtLeast(min)
            if (v == 0) impactCounts.remove(spec.code) else impactCounts[spec.code] = v
            tvValue.text = "$v"
        }
        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(screenText(act, spec.title(lang), 13.5f, NordicCivicTheme.COLOR_TEXT_MAIN).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(NordicCivicTheme.createSecondaryButton(act, "−", 16f) { change(-1) })
            addView(tvValue)
            addView(NordicCivicTheme.createPrimaryButton(act, "+", 16f) { change(1) })
        }
    }

    private fun renderUrgencyStep(act: Activity, root: LinearLayout, d: Float) {
        URGENCY_OPTIONS.forEach { o ->
            val selected = selectedUrgency == o.code
            root.addView(NordicCivicTheme.createSelectableTile(act, o.icon, o.title, o.description, selected) {
                selectedUrgency = o.code
                refreshStepView()
            }.apply {
                background = NordicCivicTheme.createRoundedDrawable(
                    act, NordicCivicTheme.COLOR_CARD_BG, o.borderColor, if (selected) 2.5f else 1.2f, 10f
                )
                layoutParams = spacedParams(d)
            })
        }
        root.addView(NordicCivicTheme.styleEditText(act, EditText(act), "What do you see? (optional)").apply {
            // Restored before the watcher is attached, so it does not feed back.
            setText(notesInput)
            minLines = 2
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    notesInput = s?.toString() ?: ""
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            layoutParams = spacedParams(d)
        })
        root.addView(NordicCivicTheme.createPrimaryButton(act, "Continue →", 15f) { currentStep = 5; refreshStepView() })
    }

    private fun renderLocationStep(act: Activity, root: LinearLayout, d: Float) {
        val coords = resolveEffectiveCoordinates(activeFix)
        root.addView(DaylightCardFactory.createCard(act).apply {
            addView(screenText(
                act, resolveGn(coords)?.second?.takeIf { it.isNotBlank() } ?: "Administrative division not resolved",
                15f, NordicCivicTheme.COLOR_TEXT_MAIN, true
            ))
            addView(screenText(
                act,
                coords?.let { pinCoordsText(it.first, it.second) + if (manualPinAdjustActive) " · chosen on map" else " · GPS" }
                    ?: "Waiting for GPS fix..."
            ))
        })
        locationValidationError?.let { root.addView(screenText(act, it, 13f, NordicCivicTheme.COLOR_DANGER, true)) }
        root.addView(NordicCivicTheme.createPrimaryButton(act, "✓ Confirm This Location", 15f, UseGpsCoordsAction(activeFix, this)).apply {
            layoutParams = spacedParams(d)
        })
        root.addView(NordicCivicTheme.createSecondaryButton(act, "📍 Use My Current GPS", 13.5f, onClick = UseGpsFixAction(activeFix, this)).apply {
            layoutParams = spacedParams(d)
        })
        root.addView(NordicCivicTheme.createSecondaryButton(act, "🗺 Choose a Different Location", 13.5f) { showLocationOverrideDialog(act, d) })
    }

    /** (pcode, name) of the report's GN: the chosen one, else the context's, else the nearest bundled GN. */
    private fun resolveGn(coords: Pair<Double, Double>?): Pair<String, String>? {
        overrideGnPcode?.let { return it to overrideGnName.orEmpty() }
        PublicContextManager.currentContext?.place?.gn?.let { return it.pcode to it.nameEn }
        return coords?.let { GeoUnitsRepository.resolveAdminHierarchyByCoordsInstant(it.first, it.second) }
            ?.third?.let { it.pcode to it.nameEn }
    }

    /** District / DS / GN spinners over a pin map; OK makes the picked GN and pin the report's location. */
    private fun showLocationOverrideDialog(act: Activity, d: Float) {
        GeoUnitsRepository.initialize(act)
        val start = resolveEffectiveCoordinates(activeFix) ?: Pair(6.9271, 79.8612)
        val here = GeoUnitsRepository.resolveAdminHierarchyByCoordsInstant(start.first, start.second)
        val suppress = Ref.BooleanRef()
        val dsList = Ref.ObjectRef<List<GeoUnit>>().apply { element = emptyList() }
        val gnList = Ref.ObjectRef<List<GeoUnit>>().apply { element = emptyList() }
        val pickedLat = Ref.DoubleRef().apply { element = start.first }
        val pickedLon = Ref.DoubleRef().apply { element = start.second }
        val pickedGnName = Ref.ObjectRef<String?>().apply { element = here?.third?.nameEn }
        val pickedGnPcode = Ref.ObjectRef<String?>().apply { element = here?.third?.pcode }
        val tvPinCoords = screenText(act, pinCoordsText(start.first, start.second))
        val pinMap = PrecisionPinMapView(act, start.first, start.second) { la, lo ->
            pickedLat.element = la
            pickedLon.element = lo
            tvPinCoords.text = pinCoordsText(la, lo)
        }.apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (240 * d).toInt()) }
        val spDistrict = Spinner(act)
        val spDs = Spinner(act)
        val spGn = Spinner(act)
        val dList = GeoUnitsRepository.getDistrictsInstant()
        val dIdx = dList.indexOfFirst { it.pcode == here?.first?.pcode }.coerceAtLeast(0)
        setSpinnerUnits(spDistrict, act, dList, dIdx)
        dList.getOrNull(dIdx)?.let {
            populateDs(dsList, suppress, spDs, act, pickedLat, pickedLon, pinMap, tvPinCoords, gnList, spGn, pickedGnName, pickedGnPcode, it, autoSelectGn = false)
        }
        spDistrict.onItemSelectedListener = LocationOverrideSpinnerListener(
            suppress, dList, dsList, spDs, act, pickedLat, pickedLon, pinMap, tvPinCoords, gnList, spGn, pickedGnName, pickedGnPcode
        )
        spDs.onItemSelectedListener = UnitPickedListener(suppress) { pos ->
            gnList.element = dsList.element.getOrNull(pos)?.let { GeoUnitsRepository.getGnDivisionsInstant(it.pcode) }.orEmpty()
            setSpinnerUnits(spGn, act, gnList.element, 0)
            gnList.element.firstOrNull()?.let { pickGn(it, pickedLat, pickedLon, pinMap, tvPinCoords, pickedGnName, pickedGnPcode) }
        }
        spGn.onItemSelectedListener = UnitPickedListener(suppress) { pos ->
            gnList.element.getOrNull(pos)?.let { pickGn(it, pickedLat, pickedLon, pinMap, tvPinCoords, pickedGnName, pickedGnPcode) }
        }
        val form = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * d).toInt(), (8 * d).toInt(), (16 * d).toInt(), 0)
            listOf("District" to spDistrict, "Divisional Secretariat" to spDs, "GN Division" to spGn).forEach { (label, sp) ->
                addView(NordicCivicTheme.createFieldLabel(act, label))
                addView(NordicCivicTheme.styleSpinnerContainer(act, sp))
            }
            addView(pinMap)
            addView(tvPinCoords)
        }
        AlertDialog.Builder(act)
            .setTitle("Choose a Different Location")
            .setView(ScrollView(act).apply { addView(form) })
            .setPositiveButton("Use This Location") { _, _ ->
                manualLat = pickedLat.element
                manualLon = pickedLon.element
                overrideGnName = pickedGnName.element
                overrideGnPcode = pickedGnPcode.element
                manualPinAdjustActive = true
                locationValidationError = null
                refreshStepView()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun renderReviewStep(act: Activity, root: LinearLayout, d: Float, lang: String) {
        val canAddMore = attachedPhotos.size < PhotoAttachmentHelper.MAX_PHOTOS_COUNT &&
            attachedPhotos.sumOf { it.size } < PhotoAttachmentHelper.MAX_TOTAL_PHOTOS_BYTES
        root.addView(DaylightCardFactory.createCard(act).apply {
            addView(screenText(act, "Evidence Photos (${attachedPhotos.size}/${PhotoAttachmentHelper.MAX_PHOTOS_COUNT})", 14.5f, NordicCivicTheme.COLOR_TEXT_MAIN, true))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(NordicCivicTheme.createSecondaryButton(act, "📷 Camera", 13f, onClick = CameraCaptureAction(canAddMore, this@ReportWizard)).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = (6 * d).toInt() }
                })
                addView(NordicCivicTheme.createSecondaryButton(act, "🖼 Gallery", 13f, onClick = PhotoPickAction(canAddMore, this@ReportWizard)).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
            })
            attachedPhotos.forEachIndexed { i, p -> addView(screenText(act, "🖼 Photo ${i + 1} · ${PhotoAttachmentHelper.formatByteCount(p.size)}")) }
            photoNoticeText?.let { addView(screenText(act, it, 12.5f, NordicCivicTheme.COLOR_DANGER, true)) }
        })
        val coords = resolveEffectiveCoordinates(activeFix)
        root.addView(DaylightCardFactory.createCard(act).apply {
            fun row(label: String, value: String) {
                addView(screenText(act, label, 11.5f))
                addView(screenText(act, value, 14f, NordicCivicTheme.COLOR_TEXT_MAIN, true))
            }
            row("Incident", if (selectedSituationCode.isBlank()) "Not chosen"
                else CodebookHierarchy.formatCleanIncidentBreadcrumb(selectedCategoryCode, selectedSituationCode, lang))
            row("Urgency", selectedUrgency.ifBlank { "Not chosen" })
            if (selectedModifiers.isNotEmpty()) row("Details", selectedModifiers.entries.joinToString(" · ", transform = ModifierSummary(lang)))
            row("People & impact", impactCounts.entries.joinToString(" · ", transform = CountSummary(lang)))
            row("Location", listOfNotNull(resolveGn(coords)?.second, coords?.let { pinCoordsText(it.first, it.second) })
                .joinToString(" · ").ifBlank { "Not set" })
        })
        val sims = SimSelectionHelper.listActiveSimSlots(act)
        if (sims.size > 1) {
            root.addView(NordicCivicTheme.createSecondaryButton(
                act, "📱 SMS fallback: ${SimSelectionHelper.resolveEffectiveSim(act)?.displayLabel ?: "choose a SIM"}", 12.5f,
                onClick = PickSimAction(act, sims, this)
            ).apply { layoutParams = spacedParams(d) })
        }
        root.addView(NordicCivicTheme.createPrimaryButton(act, "Submit Report", 15.5f) { submit(act) })
    }

    /** Refuses a report without category, situation, urgency or location; else hands the draft on. */
    private fun submit(act: Activity) {
        val coords = resolveEffectiveCoordinates(activeFix)
        if (selectedCategoryCode.isBlank() || selectedSituationCode.isBlank() || selectedUrgency.isBlank() || coords == null) {
            Toast.makeText(act, "Choose a category, situation, urgency and location before submitting.", Toast.LENGTH_LONG).show()
            return
        }
        val gn = resolveGn(coords)
        val b64 = attachedPhotos.map { PhotoAttachmentHelper.encodeToBase64(it) }
        val draft = IncidentReportDraft(
            category = selectedCategoryCode,
            severity = selectedUrgency,
            description = notesInput.trim().ifBlank {
                CodebookHierarchy.findSituation(selectedSituationCode)?.let { CodebookHierarchy.situationTitle(it) } ?: selectedSituationCode
            },
            latitude = coords.first,
            longitude = coords.second,
            gnPcode = gn?.first.orEmpty(),
            gnName = gn?.second.orEmpty(),
            situationCode = selectedSituationCode,
            peopleAffected = impactCounts["C01"] ?: 1,
            modifiers = selectedModifiers.toMap(),
            impactCounts = impactCounts.toMap(),
            photoBase64 = b64.firstOrNull(),
            photoAttachmentsBase64 = b64
        )
        // The draft carries the photos now, so the next report starts without them.
        attachedPhotos.clear()
        retryProgressText = "Sending report..."
        refreshStepView()
        onSubmitPayload?.invoke(draft) { updateTransmissionOutcome(it) }
    }

    private fun spacedParams(d: Float) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = (10 * d).toInt() }
}

/**
 * Redraws the modifier chip rows into [container]. Chips toggle; the one-bit groups (two values)
 * always keep the last value tapped.
 */
internal fun renderTagRows(container: LinearLayout, act: Activity, wizard: ReportWizard, density: Float, lang: String) {
    container.removeAllViews()
    CodebookHierarchy.MODIFIERS.forEach { mod ->
        container.addView(NordicCivicTheme.createFieldLabel(act, mod.title(lang)))
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, (10 * density).toInt())
        }
        mod.values.forEach { v ->
            val selected = wizard.selectedModifiers[mod.code] == v.titleEn
            val action = if (mod.bits == 1) TagChipSetAction(wizard, mod, v, container, act, density, lang)
                else TagChipSelectAction(wizard, mod, v, container, act, density, lang)
            row.addView(TextView(act).apply {
                text = v.titleEn
                textSize = 12.5f
                setTextColor(if (selected) Color.WHITE else NordicCivicTheme.COLOR_TEXT_MAIN)
                background = NordicCivicTheme.createRoundedDrawable(
                    act, if (selected) NordicCivicTheme.COLOR_PRIMARY_DARK else NordicCivicTheme.COLOR_CARD_BG,
                    NordicCivicTheme.COLOR_INPUT_BORDER, 1.2f, 16f
                )
                setPadding((12 * density).toInt(), (7 * density).toInt(), (12 * density).toInt(), (7 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (6 * density).toInt() }
                setOnClickListener { action() }
            })
        }
        container.addView(HorizontalScrollView(act).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })
    }
}

/**
 * Sets the spinner's items to the units' English names and selects [index]. The listener is
 * detached meanwhile, so this programmatic change fires no selection callback, now or at the
 * next layout.
 */
internal fun setSpinnerUnits(spinner: Spinner, act: Activity, units: List<GeoUnit>, index: Int) {
    val listener = spinner.onItemSelectedListener
    spinner.onItemSelectedListener = null
    spinner.adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, units.map { it.nameEn })
    if (index in units.indices) spinner.setSelection(index, false)
    spinner.onItemSelectedListener = listener
}

internal fun pinCoordsText(lat: Double, lon: Double): String = String.format(Locale.US, "📍 %.5f, %.5f", lat, lon)

/** A spinner listener that hands on the picked position unless the shared flag suppresses it. */
private class UnitPickedListener(
    private val suppress: Ref.BooleanRef,
    private val onPick: (Int) -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        if (!suppress.element) onPick(pos)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
