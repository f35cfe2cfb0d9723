/*
 * Builds the Grama Niladhari verification form as plain Android views and hands back a scrolling
 * root. A user who is not an authenticated session is shown a sign-in gate card instead of the
 * form. The form is pre-filled from a saved onboarding draft when one loads. It chains district,
 * DS and GN spinners: picking a higher level reloads the levels below from GeoUnitsRepository. On
 * submit it checks the required fields and consent, then builds an OnboardingDraft and sends it on
 * a background thread. It then marks the local AuthSessionManager state as pending GN verification
 * and reports the NIC and GN p-code to the caller.
 */
package lk.gov.dmc.sldms.mobile.ui

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import lk.gov.dmc.sldms.mobile.AuthManager
import lk.gov.dmc.sldms.mobile.OnboardingDraft
import lk.gov.dmc.sldms.mobile.OnboardingManager
import lk.gov.dmc.sldms.mobile.SwarmNodeRouter
import lk.gov.dmc.sldms.mobile.core.AuthSessionManager
import lk.gov.dmc.sldms.mobile.core.AuthState
import lk.gov.dmc.sldms.mobile.data.GeoUnit
import lk.gov.dmc.sldms.mobile.data.GeoUnitsRepository
import lk.gov.dmc.sldms.mobile.widgets.DaylightCardFactory
import lk.gov.dmc.sldms.mobile.widgets.NordicCivicTheme

/**
 * The three callbacks are how the screen leaves. onSignInRequired falls back to onCancel when not
 * given, so the sign-in buttons then behave like Back.
 */
class OnboardingScreen(
    private val activity: Activity,
    private val onSubmitVerification: (String, String) -> Unit,
    private val onCancel: () -> Unit,
    private val onSignInRequired: () -> Unit = onCancel
) {
    /**
     * Each call builds a new view tree and re-reads auth state, the draft and the districts. It
     * returns either the gate card or the full form inside the same ScrollView.
     */
    fun buildView(): View {
        val metrics = activity.resources.displayMetrics
        val density = metrics.density

        val scrollView = ScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // isFillViewport stretches short content, such as the gate card, to the full
            // ScrollView height.
            isFillViewport = true
        }

        val rootLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and turned into pixels with the screen density. For example,
            // at density 2.0 the sides get 32 px and the bottom gets 56 px.
            setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (28 * density).toInt())
        }
        scrollView.addView(rootLayout)

        val currentState = AuthSessionManager.getCurrentState()
        // Both conditions must hold. The `is` check here is what lets the cast to Authenticated
        // below succeed, because currentState is read only once.
        val canAccess = AuthSessionManager.canAccessOnboarding() && currentState is AuthState.Authenticated

        // The gate path returns early, before the draft is loaded, GeoUnitsRepository is
        // initialized or any listener is attached.
        if (!canAccess) {
            val gateCard = DaylightCardFactory.createCard(activity)
            gateCard.addView(TextView(activity).apply {
                text = "Google Sign-In Required"
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(-15788246)
            })
            gateCard.addView(TextView(activity).apply {
                text = "Citizen Grama Niladhari (GN) verification is only available after signing in with your Google account."
                textSize = 13f
                setTextColor(-12102295)
                setPadding(0, (6 * density).toInt(), 0, (14 * density).toInt())
            })
            gateCard.addView(NordicCivicTheme.createPrimaryButton(activity, "Sign in with Google").apply {
                setOnClickListener { onSignInRequired() }
            })
            gateCard.addView(NordicCivicTheme.createSecondaryButton(activity, "← Back").apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * density).toInt() }
                setOnClickListener { onCancel() }
            })
            rootLayout.addView(gateCard)
            return scrollView
        }

        // This cast cannot fail, because reaching this point required currentState to be
        // AuthState.Authenticated.
        val authState = currentState as AuthState.Authenticated

        rootLayout.addView(TextView(activity).apply {
            text = "Grama Niladhari Verification"
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(-15788246)
            setPadding(0, 0, 0, (4 * density).toInt())
        })
        rootLayout.addView(TextView(activity).apply {
            text = "Signed in as ${authState.email}. Submit your NIC and residential GN division for Grama Niladhari verification via Core DMS."
            textSize = 12f
            setTextColor(-12102295)
            setPadding(0, 0, 0, (14 * density).toInt())
        })

        // A previously saved draft is optional; failures leave the form empty
        var existingDraft: OnboardingDraft? = null
        try {
            // The draft is looked up by the signed-in userId. Each field below falls back
            // separately when the draft is null.
            existingDraft = OnboardingManager.resumeOnboarding(activity, authState.userId)
        } catch (e: Throwable) {}

        val fullNameInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "Full legal name as on NIC").apply {
            // takeIf makes a blank saved name fall back to the account display name. Fields read
            // with a plain `?: ""`, such as address, keep a blank saved value as blank.
            setText(existingDraft?.fullName?.takeIf { it.isNotBlank() } ?: authState.displayName)
        }
        val addressInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "Permanent residential address").apply {
            setText(existingDraft?.permanentAddress ?: "")
        }
        val nicInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "12 digits or 9 digits + V/X").apply {
            setText(existingDraft?.nicNumber ?: "")
        }
        val dobInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "YYYY-MM-DD").apply {
            setText(existingDraft?.dob?.takeIf { it.isNotBlank() } ?: "1990-01-01")
        }
        val phoneInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "+947XXXXXXXX").apply {
            setText(existingDraft?.phoneE164 ?: "")
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (8 * density).toInt()
            }
        }

        // Cascading spinner state
        GeoUnitsRepository.initialize(activity)
        // The district list is read once here. If it is empty, the spinner shows a placeholder row
        // and selectedDistrictUnit stays null.
        var districts = GeoUnitsRepository.getDistrictsInstant()
        var dsDivisions = emptyList<GeoUnit>()
        var gnDivisions = emptyList<GeoUnit>()

        // These selections are locals captured by the helper functions, the spinner listeners and
        // the submit handler, so all of them share one copy.
        var selectedDistrictUnit: GeoUnit? = null
        var selectedDsUnit: GeoUnit? = null
        var selectedGnUnit: GeoUnit? = null

        val districtSpinner = Spinner(activity)
        val dsSpinner = Spinner(activity)
        val gnSpinner = Spinner(activity)

        val gnPcodeInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "GN Administrative P-Code").apply {
            // The saved p-code is only a starting value. The first cascade run replaces it with
            // the first GN division's p-code whenever any GN divisions load.
            setText(existingDraft?.gnPcode ?: "")
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (8 * density).toInt()
            }
        }

        // With no divisions, only a placeholder row is shown and no GN unit is selected, so the
        // typed p-code is used; the p-code field stays as it was.
        fun updateGnAdapter() {
            val gnOptions = if (gnDivisions.isNotEmpty()) {
                gnDivisions.map { "${it.nameEn} (${it.pcode})" }
            } else {
                listOf("Select GN Division")
            }
            // Giving a Spinner a new adapter makes it show position 0. The listeners below may
            // later report that position, and their guards handle the repeat.
            gnSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, gnOptions)

            if (gnDivisions.isNotEmpty()) {
                selectedGnUnit = gnDivisions[0]
                gnPcodeInput.setText(gnDivisions[0].pcode)
            } else {
                selectedGnUnit = null
            }
        }

        // The cascade only flows downward. Refilling the DS list picks its first entry and reloads
        // that entry's GN divisions. With no DS divisions, no DS is selected and the GN list is
        // emptied.
        fun updateDsAdapter() {
            val dsOptions = if (dsDivisions.isNotEmpty()) {
                dsDivisions.map { it.nameEn }
            } else {
                listOf("Select Divisional Secretariat")
            }
            dsSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, dsOptions)

            if (dsDivisions.isNotEmpty()) {
                selectedDsUnit = dsDivisions[0]
                gnDivisions = GeoUnitsRepository.getGnDivisionsInstant(dsDivisions[0].pcode)
            } else {
                selectedDsUnit = null
                gnDivisions = emptyList()
            }
            updateGnAdapter()
        }

        // This is the top of the cascade. It fills districts, preselects the first one and loads
        // that district's DS list, then continues down through the DS and GN levels.
        fun updateDistrictAdapter() {
            val districtOptions = if (districts.isNotEmpty()) {
                districts.map { it.nameEn }
            } else {
                listOf("Loading districts...")
            }
            districtSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, districtOptions)

            // With no districts, dsDivisions is left as it is. On the first run it is still empty,
            // so the DS and GN spinners show placeholders too.
            if (districts.isNotEmpty()) {
                selectedDistrictUnit = districts[0]
                dsDivisions = GeoUnitsRepository.getDsDivisionsInstant(districts[0].pcode)
            }
            updateDsAdapter()
        }

        // getOrNull returns null for placeholder positions, because their lists are empty, so
        // those rows are ignored.
        districtSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val dist = districts.getOrNull(position) ?: return
                // This skips reselection of the district that is already preselected, unless its
                // DS list came back empty. For example, with districts [A, B], A is preselected; a
                // report of position 0 is skipped, while choosing B reloads its DS list and resets
                // DS and GN to their first entries.
                if (selectedDistrictUnit?.pcode != dist.pcode || dsDivisions.isEmpty()) {
                    selectedDistrictUnit = dist
                    dsDivisions = GeoUnitsRepository.getDsDivisionsInstant(dist.pcode)
                    updateDsAdapter()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        dsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val ds = dsDivisions.getOrNull(position) ?: return
                // This uses the same guard as the district listener. Re-reporting the preselected
                // DS does nothing, unless its GN list is empty, which forces a reload.
                if (selectedDsUnit?.pcode != ds.pcode || gnDivisions.isEmpty()) {
                    selectedDsUnit = ds
                    gnDivisions = GeoUnitsRepository.getGnDivisionsInstant(ds.pcode)
                    updateGnAdapter()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        gnSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing a GN division overwrites whatever was typed into the p-code field.
                val gn = gnDivisions.getOrNull(position) ?: return
                selectedGnUnit = gn
                gnPcodeInput.setText(gn.pcode)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // This must run after the listeners and gnPcodeInput exist, because updateGnAdapter writes
        // into gnPcodeInput.
        updateDistrictAdapter()

        val nicFrontInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "NIC front photo reference").apply {
            setText(existingDraft?.nicFrontPhotoRef?.takeIf { it.isNotBlank() } ?: "nic-front-local")
        }
        val nicBackInput = NordicCivicTheme.styleEditText(activity, EditText(activity), "NIC back photo reference").apply {
            setText(existingDraft?.nicBackPhotoRef?.takeIf { it.isNotBlank() } ?: "nic-back-local")
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (8 * density).toInt()
            }
        }
        val consentBox = CheckBox(activity).apply {
            text = "I consent to PDPA 2022 identity verification by my Grama Niladhari and confirm accuracy."
            isChecked = true
            textSize = 12f
            setTextColor(-13418155)
            setPadding(0, (8 * density).toInt(), 0, (4 * density).toInt())
        }
        // The status line stays hidden until a validation message is shown. Nothing in this screen
        // hides it again after a later submit.
        val statusText = TextView(activity).apply {
            textSize = 12f
            setTextColor(-4645860)
            visibility = View.GONE
            setPadding(0, (6 * density).toInt(), 0, (6 * density).toInt())
        }

        // The order of the addView calls below is the on-screen order of labels and fields.
        val formCard = DaylightCardFactory.createCard(activity)
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "FULL LEGAL NAME"))
        formCard.addView(fullNameInput)
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "PERMANENT RESIDENTIAL ADDRESS").apply {
            setPadding(0, (12 * density).toInt(), 0, (5 * density).toInt())
        })
        formCard.addView(addressInput)
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "NATIONAL IDENTITY CARD (NIC)").apply {
            setPadding(0, (12 * density).toInt(), 0, (5 * density).toInt())
        })
        formCard.addView(nicInput)
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "DATE OF BIRTH & PHONE (E.164)").apply {
            setPadding(0, (12 * density).toInt(), 0, (5 * density).toInt())
        })
        formCard.addView(dobInput)
        formCard.addView(phoneInput)
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "DISTRICT").apply {
            setPadding(0, (12 * density).toInt(), 0, (5 * density).toInt())
        })
        formCard.addView(NordicCivicTheme.styleSpinnerContainer(activity, districtSpinner))
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "DIVISIONAL SECRETARIAT (DS)").apply {
            setPadding(0, (12 * density).toInt(), 0, (5 * density).toInt())
        })
        formCard.addView(NordicCivicTheme.styleSpinnerContainer(activity, dsSpinner))
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "HOME GRAMA NILADHARI DIVISION").apply {
            setPadding(0, (12 * density).toInt(), 0, (5 * density).toInt())
        })
        formCard.addView(NordicCivicTheme.styleSpinnerContainer(activity, gnSpinner))
        formCard.addView(gnPcodeInput)
        formCard.addView(NordicCivicTheme.createFieldLabel(activity, "NIC FRONT & BACK REFERENCES").apply {
            setPadding(0, (12 * density).toInt(), 0, (5 * density).toInt())
        })
        formCard.addView(nicFrontInput)
        formCard.addView(nicBackInput)
        formCard.addView(consentBox)
        formCard.addView(statusText)
        rootLayout.addView(formCard)

        rootLayout.addView(NordicCivicTheme.createPrimaryButton(activity, "Submit to GN for Verification").apply {
            setOnClickListener {
                val nicRaw = nicInput.text.toString().trim()
                // A selected GN unit takes priority over the text field. The typed p-code is used
                // only when no GN unit is selected.
                val gnPcode = selectedGnUnit?.pcode ?: gnPcodeInput.text.toString().trim()
                val phoneRaw = phoneInput.text.toString().trim()
                // Only emptiness is checked at this point. A submit that fails here or at the
                // consent check leaves the session state and callbacks untouched.
                if (nicRaw.isEmpty() || gnPcode.isEmpty() || phoneRaw.isEmpty()) {
                    statusText.text = "Please provide a valid Sri Lankan NIC, E.164 phone number (+947XXXXXXXX), and select your GN division."
                    statusText.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                if (!consentBox.isChecked) {
                    statusText.text = "Consent to PDPA 2022 identity verification is required to submit."
                    statusText.visibility = View.VISIBLE
                    return@setOnClickListener
                }

                // Submit the draft in the background when a citizen session exists
                val draftToSave = OnboardingDraft(
                    authState.userId,
                    3,
                    fullNameInput.text.toString().trim().ifBlank { authState.displayName },
                    nicRaw,
                    dobInput.text.toString().trim().ifBlank { "1990-01-01" },
                    "UNSPECIFIED",
                    phoneRaw,
                    selectedDistrictUnit?.nameEn ?: "Selected District",
                    selectedDsUnit?.nameEn ?: "Selected DS",
                    selectedGnUnit?.nameEn ?: gnPcode,
                    gnPcode,
                    consentBox.isChecked,
                    consentBox.isChecked,
                    permanentAddress = addressInput.text.toString().trim(),
                    nicFrontPhotoRef = nicFrontInput.text.toString().trim(),
                    nicBackPhotoRef = nicBackInput.text.toString().trim()
                )
                // The server submission needs the session AuthManager holds. Without one, nothing is
                // marked pending and sign-in is asked for.
                val activeCitizenSession = AuthManager.loadSession(activity)
                    ?: return@setOnClickListener onSignInRequired()
                // The node URL is read on the UI thread before the thread starts. The thread's
                // result is not observed here, so the steps below do not wait for the submission.
                val activeSwarmNodeUrl = SwarmNodeRouter.getActiveBaseUrl(activity)
                Thread {
                    OnboardingManager.submitOnboarding(activity, activeSwarmNodeUrl, draftToSave, activeCitizenSession)
                }.start()

                // Mark the local session as pending GN verification
                AuthSessionManager.setAuthenticated(
                    authState.userId,
                    authState.displayName,
                    authState.email,
                    authState.role,
                    false,
                    gnPcode,
                    "pending_gn",
                    authState.authzSource,
                    authState.accessToken,
                    authState.roles
                )
                // The caller is told the raw NIC and chosen p-code only after the local state
                // shows pending.
                onSubmitVerification(nicRaw, gnPcode)
            }
        })

        rootLayout.addView(NordicCivicTheme.createSecondaryButton(activity, "← Back to Account").apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (10 * density).toInt() }
            // Going back never saves the form; edits made on this screen are discarded.
            setOnClickListener { onCancel() }
        })
        return scrollView
    }
}
