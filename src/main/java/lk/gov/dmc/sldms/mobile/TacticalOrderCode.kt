/*
 * Defines five tactical orders, each pairing a text code with a numeric wire code and English,
 * Sinhala and Tamil titles; fromCode maps entered text back to an entry.
 */
package lk.gov.dmc.sldms.mobile

import java.util.Locale

/**
 * Tactical orders with trilingual titles and wire codes 801–805.
 */
enum class TacticalOrderCode(
    val code: String,
    val wireCode: Int,
    val titleEn: String,
    val titleSi: String,
    val titleTa: String,
) {
    ORD_01("ORD-01", 801, "IMMEDIATE EVACUATION", "වහාම ඉවත් කිරීම", "உடனடி வெளியேற்றம்"),
    ORD_02("ORD-02", 802, "HOLD & SECURE PERIMETER", "පෙදෙස සුරක්ෂිත කර රැඳෙන්න", "சுற்றளவைப் பாதுகாக்கவும்"),
    ORD_03("ORD-03", 803, "ADVANCE TO OBJECTIVE", "ඉලක්කය වෙත ඉදිරියට යන්න", "நோக்கம் நோக்கி முன்னேறவும்"),
    ORD_04("ORD-04", 804, "PRIORITY MEDEVAC", "ප්‍රමුඛතා වෛද්‍ය ඉවත් කිරීම", "முன்னுரிமை மருத்துவ மீட்பு"),
    ORD_05("ORD-05", 805, "ALL CLEAR / RTB", "තත්වය සාමාන්‍යයි / කඳවුරට පැමිණෙන්න", "நிலைமை சீரானது / தளம் திரும்புக");

    companion object {
        fun fromCode(code: String): TacticalOrderCode? {
            // Trimming and Locale.US upper-casing make " ord-03 " match ORD_03 under any device
            // locale; only the text code is compared, so "803", blank or unknown input returns
            // null.
            val norm = code.trim().uppercase(Locale.US)
            return entries.firstOrNull { it.code == norm }
        }
    }
}
