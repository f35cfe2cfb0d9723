package lk.gov.dmc.sldms.mobile.ui

/** One selectable urgency option offered in Step 4. */
data class UrgencyOption(
    val code: String,
    val icon: String,
    val title: String,
    val description: String,
    val borderColor: Int
)
