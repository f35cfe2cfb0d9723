/*
 * Picks the SIM that SMS messages go through on multi-SIM devices and builds the matching
 * SmsManager. listActiveSimSlots turns the live subscriptions, or testSimOverride, into
 * SimSlotInfo values. savePreferredSim and getSavedSubscriptionId keep one preferred subscription
 * id in private SharedPreferences. resolveEffectiveSim and needsInteractiveSimPrompt compare that
 * saved id with the live list. ensureSimSelectedOrPrompt uses them either to show the picker or to
 * hand back a SIM through its callback, and resolveSmsManager maps an id to a sender.
 */
package lk.gov.dmc.sldms.mobile.core

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

object SimSelectionHelper {

    private const val PREFS_NAME = "sldms_sim_prefs"
    /**
     * The subscription id is stored as an Int; the label is written beside it but no method here
     * reads it back.
     */
    private const val KEY_PREFERRED_SUB_ID = "preferred_sms_sub_id"
    private const val KEY_PREFERRED_LABEL = "preferred_sms_label"

    /**
     * When non-null, returned by [listActiveSimSlots] (for tests).
     */
    @Volatile
    var testSimOverride: List<SimSlotInfo>? = null

    fun hasReadPhoneStatePermission(context: Context?): Boolean {
        if (context == null) return false
        return try {
            // Any exception during the check is caught and counts as not granted.
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
        } catch (_: Throwable) {
            false
        }
    }

    /** Active (inserted) SIMs; empty if permission missing, unsupported or on error. */
    fun listActiveSimSlots(context: Context?): List<SimSlotInfo> {
        // The override is returned before the null-context and permission checks, so tests get it
        // even with a null context.
        testSimOverride?.let { return it }
        if (context == null) return emptyList()
        if (!hasReadPhoneStatePermission(context)) return emptyList()
        return try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                ?: return emptyList()
            val subs = sm.activeSubscriptionInfoList ?: return emptyList()
            // Sorting by slot index keeps the picker order stable, and the shown slot is 1-based,
            // so index 0 becomes "SIM 1".
            subs.sortedBy { it.simSlotIndex }.map { info ->
                val slot = info.simSlotIndex + 1
                // A blank carrier name falls back to the display name, then to "Cellular".
                val carrier = info.carrierName?.toString()?.trim().orEmpty()
                    .ifBlank { info.displayName?.toString()?.trim().orEmpty() }
                    .ifBlank { "Cellular" }
                // Only a number of four or more characters adds a suffix: "0123456789" gives "
                // (…6789)", so the label reads "SIM 1 · Carrier (…6789)".
                val tail = info.number?.trim().orEmpty().takeIf { it.length >= 4 }
                    ?.let { " (…" + it.takeLast(4) + ")" } ?: ""
                SimSlotInfo(
                    subscriptionId = info.subscriptionId,
                    slotIndex = info.simSlotIndex,
                    carrierName = carrier,
                    displayLabel = "SIM $slot · $carrier$tail"
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun getSavedSubscriptionId(context: Context?): Int? {
        if (context == null) return null
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key or any stored negative id both read as no preference.
            if (!prefs.contains(KEY_PREFERRED_SUB_ID)) return null
            val id = prefs.getInt(KEY_PREFERRED_SUB_ID, -1)
            if (id == -1 || id < 0) null else id
        } catch (_: Throwable) {
            null
        }
    }

    fun savePreferredSim(context: Context?, sim: SimSlotInfo) {
        if (context == null) return
        // Changes are written with apply, and any error is swallowed, so callers never see a
        // failure.
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_PREFERRED_SUB_ID, sim.subscriptionId)
                .putString(KEY_PREFERRED_LABEL, sim.displayLabel)
                .apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Resolves which SIM to use without blocking on user input.
     */
    fun resolveEffectiveSim(context: Context?): SimSlotInfo? {
        val active = listActiveSimSlots(context)
        if (active.isEmpty()) return null
        // The order of preference is: a saved id that is still active, then the only SIM, then the
        // system default SMS subscription if it is active. With two or more SIMs and no match, the
        // result is null.
        getSavedSubscriptionId(context)?.let { saved ->
            active.find { it.subscriptionId == saved }?.let { return it }
        }
        if (active.size == 1) return active.first()
        val defaultSms = SubscriptionManager.getDefaultSmsSubscriptionId()
        if (defaultSms != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            active.find { it.subscriptionId == defaultSms }?.let { return it }
        }
        return null
    }

    /** True when multiple active SIMs and no valid saved preference — UI should show picker. */
    fun needsInteractiveSimPrompt(context: Context?): Boolean {
        val active = listActiveSimSlots(context)
        // With zero or one SIM there is nothing to choose.
        if (active.size <= 1) return false
        val saved = getSavedSubscriptionId(context) ?: return true
        // Prompts when the saved id matches no active SIM, for example after that card was
        // removed.
        return active.none { it.subscriptionId == saved }
    }

    fun showSimPickerDialog(
        activity: Activity,
        sims: List<SimSlotInfo> = listActiveSimSlots(activity),
        onSelected: (SimSlotInfo?) -> Unit
    ) {
        if (sims.isEmpty()) {
            onSelected(null)
            return
        }
        // A single SIM is saved and returned without showing a dialog.
        if (sims.size == 1) {
            savePreferredSim(activity, sims.first())
            onSelected(sims.first())
            return
        }
        val savedId = getSavedSubscriptionId(activity)
        // indexOfFirst gives -1 when nothing matches or savedId is null, and coercing it to 0
        // preselects the first entry.
        val preselected = sims.indexOfFirst { savedId != null && it.subscriptionId == savedId }
            .coerceAtLeast(0)
        // Updated by the single-choice listener and read when the positive button is pressed.
        var chosenIdx = preselected
        val labels = sims.map { "📱 ${it.displayLabel}" }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle("Select SIM for Emergency SMS")
            .setSingleChoiceItems(labels, preselected) { _, which -> chosenIdx = which }
            .setPositiveButton("Use Selected SIM") { dialog, _ ->
                val picked = sims.getOrNull(chosenIdx) ?: sims.first()
                savePreferredSim(activity, picked)
                dialog.dismiss()
                onSelected(picked)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                onSelected(null)
            }
            .setOnCancelListener { onSelected(null) }
            .show()
    }

    /**
     * With 2+ SIMs, shows the picker when forced or without a valid saved preference;
     * otherwise resolves a SIM, saves it if none is saved yet, and returns it.
     */
    fun ensureSimSelectedOrPrompt(
        activity: Activity?,
        forcePrompt: Boolean = false,
        onReady: (SimSlotInfo?) -> Unit
    ) {
        if (activity == null) {
            onReady(null)
            return
        }
        val active = listActiveSimSlots(activity)
        // runOnUiThread lets callers on other threads show the picker; onReady then fires later
        // from a dialog button.
        if (active.size > 1 && (forcePrompt || needsInteractiveSimPrompt(activity))) {
            activity.runOnUiThread {
                showSimPickerDialog(activity, active, onReady)
            }
            return
        }
        // Reaching here with two or more SIMs means the saved id matched, so resolveEffectiveSim
        // returns it.
        val sim = resolveEffectiveSim(activity) ?: active.firstOrNull()
        // Saves only when nothing is saved yet, so an existing preference, even a stale one, is
        // left as it is.
        if (sim != null && getSavedSubscriptionId(activity) == null) {
            savePreferredSim(activity, sim)
        }
        onReady(sim)
    }

    fun resolveSmsManager(context: Context, explicitSubId: Int? = null): SmsManager {
        val active = listActiveSimSlots(context)
        // A non-negative explicit id wins. Otherwise the saved id is used if it is active, or if
        // the active list is empty and cannot be checked. After that come a valid system default
        // and then the first active SIM.
        val targetSubId: Int? = when {
            explicitSubId != null && explicitSubId >= 0 -> explicitSubId
            else -> {
                val saved = getSavedSubscriptionId(context)?.takeIf { saved ->
                    active.isEmpty() || active.any { it.subscriptionId == saved }
                }
                saved ?: run {
                    val def = SubscriptionManager.getDefaultSmsSubscriptionId()
                    if (def != SubscriptionManager.INVALID_SUBSCRIPTION_ID && def >= 0) {
                        def
                    } else {
                        active.firstOrNull()?.subscriptionId
                    }
                }
            }
        }

        if (targetSubId != null && targetSubId >= 0) {
            // On Android 12 and later the system SmsManager is asked for a per-subscription
            // instance, falling back to the static factory if the service is null.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
                    ?.createForSubscriptionId(targetSubId)
                    ?: SmsManager.getSmsManagerForSubscriptionId(targetSubId)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(targetSubId)
            }
        }

        // With no usable id, the default manager is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
    }
}
