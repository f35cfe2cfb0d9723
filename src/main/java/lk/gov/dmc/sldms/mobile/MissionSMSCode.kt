/*
 * Defines the seven mission SMS status codes, from dispatch through abort. Each pairs a text code
 * such as "MS-01" with a numeric wire code running 0x0301 to 0x0307 and a title in English,
 * Sinhala and Tamil; fromCode maps text back to an entry.
 */
package lk.gov.dmc.sldms.mobile

import java.util.Locale

enum class MissionSMSCode(
    val code: String,
    val wireCode: Int,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String
) {
    MS_01("MS-01", 0x0301, "Mission order dispatched", "මෙහෙයුම් නියෝගය නිකුත් කරන ලදී", "பணி ஆணை அனுப்பப்பட்டது"),
    MS_02("MS-02", 0x0302, "Mission team en route check-in", "මෙහෙයුම් කණ්ඩායම ගමනේ පරීක්ෂාව", "பணிக்குழு வழியில் பதிவு"),
    MS_03("MS-03", 0x0303, "Mission team on scene", "මෙහෙයුම් කණ්ඩායම ස්ථානයේ", "பணிக்குழு சம்பவ இடத்தில்"),
    MS_04("MS-04", 0x0304, "Rescued person handover", "බේරාගත් පුද්ගලයින් භාරදීම", "மீட்கப்பட்டவர் ஒப்படைப்பு"),
    MS_05("MS-05", 0x0305, "Mission returning to base", "මෙහෙයුම ආපසු පැමිණෙමින්", "பணிக்குழு தளத்திற்குத் திரும்புகிறது"),
    MS_06("MS-06", 0x0306, "Mission man-down SOS", "මෙහෙයුම් හදිසි අනතුරු ඇඟවීම (SOS)", "பணி அவசர எச்சரிக்கை (SOS)"),
    MS_07("MS-07", 0x0307, "Mission aborted", "මෙහෙයුම අත්හිටුවන ලදී", "பணி நிறுத்தப்பட்டது");

    companion object {
        /**
         * Trims the input and upper-cases it with Locale.US before comparing, so " ms-03 "
         * resolves to MS_03; any unmatched text, including blank input, gives null.
         */
        fun fromCode(code: String): MissionSMSCode? =
            entries.firstOrNull { it.code == code.trim().uppercase(Locale.US) }
    }
}
