package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode

/**
 * Plain-value view of [JsonAst]: objects become Map<String, Any?>, arrays List<Any?>, whole
 * numbers Long, other numbers Double, plus String, Boolean and null.
 */
object MiniJson {
    /** The value of [s], or null when [s] is not strict JSON. */
    fun parse(s: String): Any? = try {
        toValue(JsonAst.JsonParser.parse(s))
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun toValue(n: JsonNode): Any? = when (n) {
        is JsonNode.ObjectNode -> n.map.mapValues { toValue(it.value) }
        is JsonNode.ArrayNode -> n.list.map { toValue(it) }
        is JsonNode.StringNode -> n.value
        is JsonNode.BooleanNode -> n.value
        // Doubles are exact to 2^53, so whole numbers up to that read back as Long.
        is JsonNode.NumberNode -> if (n.value % 1.0 == 0.0 && Math.abs(n.value) <= 9007199254740992.0) n.value.toLong() else n.value
        JsonNode.NullNode -> null
    }

    /** Compact JSON of [v]; object keys are sorted so equal values always give the same text. */
    fun write(v: Any?): String = when (v) {
        null -> "null"
        is String -> "\"${JsonUtils.escapeJson(v)}\""
        is Boolean, is Number -> v.toString()
        is Map<*, *> -> v.entries.sortedBy { it.key.toString() }
            .joinToString(",", "{", "}") { "${write(it.key.toString())}:${write(it.value)}" }
        is Iterable<*> -> v.joinToString(",", "[", "]") { write(it) }
        else -> write(v.toString())
    }
}
