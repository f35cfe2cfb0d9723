package lk.gov.dmc.sldms.mobile

import java.util.Locale
import lk.gov.dmc.sldms.mobile.data.VerifiedIncidentItem

class PublicContextManager {

    /* ── JSON parsing helpers ──────────────────────────────────────────── */

    fun parseVerifiedIncidentsJson(
        json: String,
        fallbackGnPcode: String = "",
    ): List<VerifiedIncidentItem> {
        // Malformed JSON or a non-object root yields an empty list instead of throwing.
        val root = runCatching { JsonAst.JsonParser.parse(json).asObject() }.getOrNull() ?: return emptyList()
        return parseVerifiedIncidentsFromNode(root, fallbackGnPcode)
    }

    // Only incidents whose verification state counts as verified are kept.
    private fun parseVerifiedIncidentsFromNode(
        root: JsonAst.JsonNode.ObjectNode,
        fallbackGnPcode: String = "",
    ): List<VerifiedIncidentItem> {
        // Accepts either a top-level "verified_incidents" array or "incidents.items".
        val arr = root.getArray("verified_incidents")
            ?: root.getObject("incidents")?.getArray("items")
            ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asObject() ?: return@mapNotNull null
            val id = (o.getString("incident_id") ?: o.getString("incidentId")
                ?: o.getString("id"))?.trim().orEmpty()
            // Entries without any usable id are dropped.
            if (id.isBlank()) return@mapNotNull null
            // A record with no verification field at all defaults to VERIFIED and is kept.
            val v =
                (o.getString("verification") ?: o.getString("verification_status")
                    ?: o.getString("status") ?: "VERIFIED").trim().uppercase(Locale.US)
            // Four accepted states are kept, and every kept item is stored with verification
            // "VERIFIED", so the original state is not carried forward.
            if (v != "VERIFIED" && v != "CONFIRMED" && v != "CONFIRMED_GN" && v != "ACTIVE_VERIFIED") return@mapNotNull null
            val typeCodeRaw = (
                o.getString("type_code") ?: o.getString("typeCode")
                    ?: o.getString("situation_code") ?: o.getString("code") ?: ""
            ).trim()
            val categoryRaw = (
                o.getString("category_code") ?: o.getString("categoryCode")
                    ?: o.getString("category") ?: ""
            ).trim()
            // The category comes from the category field, falling back to the type code when that
            // is blank.
            val categoryCode = CodebookHierarchy.toCategoryCode(categoryRaw.ifBlank { typeCodeRaw })
            // With no type code, the first situation of the category is used, e.g. category "C"
            // gives "C-01".
            val normalizedType = if (typeCodeRaw.isNotBlank()) {
                CodebookHierarchy.normalizeSituationCode(typeCodeRaw, categoryCode)
            } else {
                "$categoryCode-01"
            }
            val statement = (
                o.getString("title") ?: o.getString("summary")
                    ?: CodebookHierarchy.formatIncidentHierarchy(
                        categoryCode,
                        normalizedType,
                    )
                ).trim()
            // Missing severity defaults to HIGH; present values are uppercased but not validated.
            val sev = o.getString("severity")?.trim()?.uppercase(Locale.US) ?: "HIGH"
            // The fallback applies only when both keys are absent; a present but blank value stays
            // blank.
            val gn = (o.getString("gn_pcode") ?: o.getString("gnPcode") ?: fallbackGnPcode).trim()
            val lat = o.getDouble("latitude") ?: o.getDouble("lat")
            val lon = o.getDouble("longitude") ?: o.getDouble("lon")
            val verifiedAt =
                (o.getString("verified_at") ?: o.getString("verifiedAt") ?: o.getString("updated_at")).orEmpty().trim()
            VerifiedIncidentItem(
                incidentId = id,
                typeCode = normalizedType,
                categoryCode = categoryCode,
                statementEn = statement,
                severity = sev,
                verification = "VERIFIED",
                gnPcode = gn,
                latitude = lat,
                longitude = lon,
                verifiedAt = verifiedAt,
            )
        }
    }

    private fun parseAdminUnit(obj: JsonAst.JsonNode.ObjectNode): AdminUnit =
        AdminUnit(
            pcode = obj.getString("pcode").orEmpty(),
            nameEn = obj.getString("name_en").orEmpty(),
            nameSi = obj.getString("name_si"),
            nameTa = obj.getString("name_ta"),
            level = obj.getString("level").orEmpty(),
        )

}
