package lk.gov.dmc.sldms.mobile

import android.content.Context
import android.content.res.Configuration
import android.view.View
import java.util.Locale

/**
 * Global Theme & Language manager.
 *
 *   AppThemeMode enum (LIGHT / DARK / SYSTEM) selects the colour set.
 *   `currentLang` picks the text returned by [t].
 *   Both are persisted in SharedPreferences and loaded in init(context).
 *
 * Usage:
 *   1. Call StitchThemeManager.init(applicationContext) once at startup.
 *   2. Read `StitchThemeManager.bg`, `.surface`, etc. inside every UI build path.
 *   3. Call `StitchThemeManager.setTheme(ctx, AppThemeMode.DARK)` from settings toggle.
 */
object StitchThemeManager {

    var currentTheme: AppThemeMode = AppThemeMode.SYSTEM

    var currentLang: String = "en"

    private const val PREFS_NAME       = "sldms_theme_prefs"
    /**
     * Values stored under this key are AppThemeMode names. Renaming the key or an enum entry drops
     * saved choices back to SYSTEM.
     */
    private const val KEY_THEME        = "app_theme_mode_v2"
    private const val KEY_LANG         = "app_language"

    /** Cached system night-time snapshot. Updated by [init], [setTheme] and [updateSystemNightFromContext]. */
    @Volatile
    var systemNightActive: Boolean = false

    /** Guarded accessor for the current [Configuration] night-mode flag; falls back to the cached value. */
    fun detectSystemNight(context: Context?): Boolean {
        // A null context or a throwing lookup returns the cached flag, not false, so SYSTEM mode
        // keeps its last known state.
        val cfg = runCatching { context?.resources?.configuration }.getOrNull() ?: return systemNightActive
        val nightMask = Configuration.UI_MODE_NIGHT_MASK
        val nightYes  = Configuration.UI_MODE_NIGHT_YES
        // uiMode packs other bits too, so only the night bits are compared.
        return (cfg.uiMode and nightMask) == nightYes
    }

    /** Re-read system night mode from a fresh [Context]. Call from `onConfigurationChanged` or anywhere you want to refresh. */
    fun updateSystemNightFromContext(context: Context?) {
        systemNightActive = detectSystemNight(context)
    }

    /** The concrete LIGHT/DARK mode currently in effect. SYSTEM resolves to the cached system night flag. */
    fun effectiveMode(): AppThemeMode = when (currentTheme) {
        AppThemeMode.DARK   -> AppThemeMode.DARK
        AppThemeMode.LIGHT  -> AppThemeMode.LIGHT
        AppThemeMode.SYSTEM -> if (systemNightActive) AppThemeMode.DARK else AppThemeMode.LIGHT
    }

    /** Load persisted preferences and record initial system night flag. Idempotent. */
    fun init(context: Context?) {
        // With a null context, prefs is null and the theme and language reset to SYSTEM and "en".
        // Calling again just re-reads the same values.
        updateSystemNightFromContext(context)
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val theme = prefs?.getString(KEY_THEME, "SYSTEM") ?: "SYSTEM"
        // Locale.US keeps case mapping independent of the device locale. Any unrecognised stored
        // value falls back to SYSTEM.
        currentTheme = when (theme.uppercase(Locale.US)) {
            "DARK"  -> AppThemeMode.DARK
            "LIGHT" -> AppThemeMode.LIGHT
            else    -> AppThemeMode.SYSTEM
        }
        currentLang = prefs?.getString(KEY_LANG, "en") ?: "en"
    }

    /** Switch theme, persist preference. */
    fun setTheme(context: Context?, mode: AppThemeMode) {
        currentTheme = mode
        updateSystemNightFromContext(context)
        // The in-memory value changes first and apply() writes asynchronously, so reads see the
        // new mode at once. With a null context nothing is persisted.
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_THEME, mode.name)?.apply()
    }

    /** Switch UI locale, persist preference. */
    fun setLanguage(context: Context?, lang: String) {
        // The value is not checked. Anything except "si" or "ta" makes t return the English text.
        currentLang = lang
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_LANG, lang)?.apply()
    }

    /**
     * isDark and every colour token are getters that are recomputed on each read, so a stored
     * colour Int will not follow later theme changes.
     */
    val isDark: Boolean get() = effectiveMode() == AppThemeMode.DARK

    // ── Colour tokens ────────────────────────────────────────────────────────
    val bg: Int get() = if (isDark) 0xFF0C141A.toInt() else 0xFFF8FAFC.toInt()
    val surface: Int get() = if (isDark) 0xFF151C23.toInt() else 0xFFFFFFFF.toInt()
    val cardBg: Int get() = if (isDark) 0xFF192027.toInt() else 0xFFFFFFFF.toInt()
    val cardHeaderBg: Int get() = if (isDark) 0xFF232B31.toInt() else 0xFFEDF4FD.toInt()
    val textPrimary: Int get() = if (isDark) 0xFFDBE3EC.toInt() else 0xFF0F172A.toInt()
    val textSecondary: Int get() = if (isDark) 0xFF8E9DA8.toInt() else 0xFF3F484C.toInt()
    val border: Int get() = if (isDark) 0xFF3E494B.toInt() else 0xFFD0D7DE.toInt()
    val primaryTeal: Int get() = if (isDark) 0xFF6CD5EB.toInt() else 0xFF0E7490.toInt()
    val primaryContainer: Int get() = if (isDark) 0xFF2FA3B8.toInt() else 0xFFE0F2FE.toInt()
    /**
     * alertRed, alertAmber and successGreen are the same in both modes; only their backgrounds
     * switch.
     */
    val alertRed: Int get() = 0xFFD32F2F.toInt()
    val alertRedBg: Int get() = if (isDark) 0xFF2B1115.toInt() else 0xFFFEE2E2.toInt()
    val alertAmber: Int get() = 0xFFD97706.toInt()
    val alertAmberBg: Int get() = if (isDark) 0xFF3D2500.toInt() else 0xFFFEF3C7.toInt()
    val successGreen: Int get() = 0xFF16A34A.toInt()
    val successBg: Int get() = if (isDark) 0xFF065F46.toInt() else 0xFFDCFCE7.toInt()

    // ── Trilingual helper ────────────────────────────────────────────────────
    fun t(en: String, si: String, ta: String): String = when (currentLang) {
        "si" -> si
        "ta" -> ta
        else -> en
    }

    /**
     * Gives a tappable [View] a minimum size of 48x48 and, when [label] is not blank,
     * uses it as the content description. Call this from any Kotlin activity that inflates
     * a custom clickable [View] without a Material component default size.
     */
    fun applyAccessibleTouchTarget(view: View, label: String? = null) {
        val minPx = (48 * view.resources.displayMetrics.density + 0.5f).toInt()
        view.minimumWidth = minPx
        view.minimumHeight = minPx
        // A null or blank label leaves any existing content description unchanged.
        if (!label.isNullOrBlank()) {
            view.contentDescription = label
        }
    }
}
