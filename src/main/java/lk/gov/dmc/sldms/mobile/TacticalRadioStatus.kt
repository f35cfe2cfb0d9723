/*
 * Lists four field status codes, OS-01 to OS-04, each with English, Sinhala and Tamil titles.
 */
package lk.gov.dmc.sldms.mobile

enum class TacticalRadioStatus(
    val code: String,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String,
) {
    OS_01("OS-01", "EN ROUTE", "ගමන් කරමින්", "செல்லும் வழி"),
    OS_02("OS-02", "ON SCENE", "ස්ථානයට පැමිණියා", "தளத்தில்"),
    OS_03("OS-03", "EXTRACTION", "මුදාගැනීම අරඹයි", "மீட்பு"),
    OS_04("OS-04", "RTB (BASE)", "නැවත පැමිණෙමින්", "திரும்புதல்"),
}
