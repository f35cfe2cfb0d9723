/*
 * Holds a fixed, ordered list of emergency hotline contacts, each with titles and descriptions in
 * English, Sinhala and Tamil, and builds Android intents that dial or text a given number. Both
 * builders only return an Intent; the caller must start it, typically passing a number taken from
 * a HOTLINES entry.
 */
package lk.gov.dmc.sldms.mobile

import android.content.Intent
import android.net.Uri

/**
 * As a Kotlin object this is a single shared instance, so HOTLINES is built once and every caller
 * sees the same five entries in the same order: DMC, ambulance, police, fire, army.
 */
object EmergencyHotlineManager {

    // Each entry: id, English/Sinhala/Tamil titles, number, icon, English/Sinhala/Tamil descriptions
    val HOTLINES = listOf(
        HotlineContact(
            "dmc",
            "Disaster Management Centre (DMC)",
            "ආපදා කළමනාකරණ මධ්‍යස්ථානය (DMC)",
            "அனர்த்த முகாமைத்துவ நிலையம் (DMC)",
            "117",
            "🚨",
            "24/7 National Disaster Emergency Operations & Alerts",
            "පැය 24 පුරා ක්‍රියාත්මක ජාතික හදිසි ආපදා මෙහෙයුම්",
            "24 மணிநேர அவசர அனர்த்த முகாமைத்துவ நடவடிக்கைகள்"
        ),
        HotlineContact(
            "ambulance",
            "1990 Suwa Seriya Free Ambulance",
            "1990 සුවසැරිය නොමිලේ ගිලන්රථ සේවය",
            "1990 சுவசெரிய இலவச அம்புலன்ஸ் சேவை",
            "1990",
            "🚑",
            "Islandwide Free Medical Emergency Pre-Hospital Care",
            "දිවයින පුරා නොමිලේ ක්‍රියාත්මක හදිසි ප්‍රතිකාර ගිලන්රථ සේවය",
            "நாடு தழுவிய இலவச அவசர மருத்துவ சிகிச்சை சேவை"
        ),
        HotlineContact(
            "police",
            "119 Police Emergency Service",
            "119 පොලිස් හදිසි ඇමතුම් සේවය",
            "119 காவல்துறை அவசர சேவை",
            "119",
            "👮",
            "Law Enforcement, Rescue Support & Evacuation Order Enforcement",
            "නීතිය ක්‍රියාත්මක කිරීම සහ මුදාගැනීමේ මෙහෙයුම් සහය",
            "சட்டம் ஒழுங்கு மற்றும் மீட்பு பணிகள்"
        ),
        HotlineContact(
            "fire",
            "110 Fire & Rescue Service",
            "110 ගිනි නිවීම් සහ මුදාගැනීමේ සේවය",
            "110 தீயணைப்பு மற்றும் மீட்பு சேவை",
            "110",
            "🚒",
            "Fire Fighting, Building Collapse & Technical Rescue",
            "ගිනි නිවීම්, සුන්බුන් ඉවත්කිරීම් සහ මුදාගැනීමේ මෙහෙයුම්",
            "தீயணைப்பு மற்றும் மீட்பு நடவடிக்கைகள்"
        ),
        HotlineContact(
            "army",
            "114 Sri Lanka Army Disaster Operations",
            "114 ශ්‍රී ලංකා යුධ හමුදා ආපදා සහන මෙහෙයුම්",
            "114 இலங்கை இராணுவ அனர்த்த நிவாரண நடவடிக்கை",
            "114",
            "🎖️",
            "Boat Evacuation, Heavy Equipment & Flood Rescue Support",
            "බෝට්ටු මගින් මුදාගැනීම් සහ බර යන්ත්‍රෝපකරණ සහය",
            "படகு மீட்புப் பணிகள் மற்றும் பாரிய உபகரண உதவிகள்"
        )
    )

    /**
     * Creates a ACTION_DIAL intent containing the contact number.
     */
    fun createDialIntent(number: String): Intent {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is needed.
        return Intent(Intent.ACTION_DIAL).apply {
            // The number is inserted as given with no encoding, so "1990" becomes "tel:1990".
            data = Uri.parse("tel:$number")
        }
    }

    /**
     * Creates an ACTION_SENDTO SMS intent for the number, prefilled with the given text.
     */
    fun createSmsIntent(number: String, text: String): Intent {
        // ACTION_SENDTO with an smsto URI is meant for messaging apps rather than general share
        // targets.
        return Intent(Intent.ACTION_SENDTO).apply {
            // For example, "119" becomes "smsto:119".
            data = Uri.parse("smsto:$number")
            // Messaging apps commonly read the "sms_body" extra as the draft text, which the user
            // can edit before sending.
            putExtra("sms_body", text)
        }
    }
}
