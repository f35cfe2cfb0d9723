/*
 * Holds one piece of text as three separate strings: en, si and ta.
 */
package lk.gov.dmc.sldms.mobile

data class TrilingualText(
    val en: String,
    val si: String,
    val ta: String,
)
