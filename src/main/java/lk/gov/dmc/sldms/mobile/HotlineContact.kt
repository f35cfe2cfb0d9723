/*
 * Holds one hotline entry: three name and description variants, a number, an icon and a toll-free
 * flag defaulting to true.
 */
package lk.gov.dmc.sldms.mobile

data class HotlineContact(
    val id: String,
    val nameEn: String,
    val nameSi: String,
    val nameTa: String,
    val number: String,
    val icon: String,
    val descriptionEn: String,
    val descriptionSi: String,
    val descriptionTa: String,
    val isTollFree: Boolean = true
)
