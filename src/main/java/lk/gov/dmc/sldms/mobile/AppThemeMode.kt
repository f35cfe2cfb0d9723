/*
 * Three theme choices a setting can hold: DARK, LIGHT and SYSTEM.
 */
package lk.gov.dmc.sldms.mobile

enum class AppThemeMode {
    DARK,
    LIGHT,
    SYSTEM
}
