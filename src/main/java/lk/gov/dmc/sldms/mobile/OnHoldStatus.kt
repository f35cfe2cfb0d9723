package lk.gov.dmc.sldms.mobile

/**
 * Registration held in the "pending_gn" state while awaiting Grama Niladhari verification,
 * with localized explanations and the actions still allowed while on hold.
 */
data class OnHoldStatus(
    val userId: String,
    val status: String = "pending_gn",
    val homeGnPcode: String,
    val submittedAtUnix: Long,
    val explanationEn: String = "Your registration has been submitted and is currently awaiting physical verification by your Grama Niladhari officer. While on hold, you maintain full access to emergency alerts, safe shelter directories, and one-tap SOS reporting.",
    val explanationSi: String = "ඔබගේ ලියාපදිංචිය ඔබගේ ග්‍රාම නිලධාරීවරයාගේ තහවුරු කිරීමට යොමු කර ඇත. මෙම කාලය තුළ හදිසි අනතුරු ඇඟවීම්, ආරක්ෂිත ස්ථාන සහ 1-Tap SOS සේවාවන් සම්පූර්ණයෙන්ම සක්‍රීයව පවතී.",
    val explanationTa: String = "உங்கள் பதிவு கிராம அலுவலரின் சரிபார்ப்பிற்காக சமர்ப்பிக்கப்பட்டுள்ளது. காத்திருப்பு நேரத்தில் அவசர எச்சரிக்கைகள் மற்றும் SOS வசதிகள் முழுமையாக செயல்படும்.",
    val allowedActions: List<String> = listOf(
        "EMERGENCY_SOS",
        "VIEW_ALERTS",
        "VIEW_SAFE_SHELTERS",
        "HOTLINE_CALL",
        "REFRESH_STATUS"
    )
)
