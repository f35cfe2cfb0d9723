/*
 * Turns a JSON text into a tree of immutable node values in one recursive-descent pass over the
 * string. parseStrict owns one shared cursor that every nested helper reads and advances. Each
 * helper expects the cursor on the first character of its construct and leaves it just past that
 * construct. parseValue picks the object, array, string, literal or number reader from the first
 * non-whitespace character, and containers recurse back through parseValue with a depth one
 * higher. Callers then read the result through the typed accessors on JsonNode and ObjectNode,
 * which return null instead of throwing when a node has a different kind.
 */
package lk.gov.dmc.sldms.mobile

import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode.ArrayNode
import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode.BooleanNode
import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode.NullNode
import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode.NumberNode
import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode.ObjectNode
import lk.gov.dmc.sldms.mobile.JsonAst.JsonNode.StringNode

/**
 * RFC 8259 strict JSON parser.
 *
 * Produces an immutable AST of [JsonNode] values, never a serialized string.
 *
 * Strictness (RFC 8259):
 * - Rejects anything that is not exactly one JSON value with nothing
 *   trailing besides whitespace.
 * - No comments, no single quotes, no trailing commas.
 * - No control characters (U+0000..U+001F) raw inside strings; only the
 *   RFC 8259 escape sequences (`\"` `\\` `\/` `\b` `\f` `\n` `\r` `\t`
 *   `\uXXXX`) are accepted, and a `\u` escape must be exactly 4 hex
 *   digits and is decoded to a single UTF-16 code unit (surrogates are
 *   passed through as-is).
 * - Numbers follow the RFC 8259 grammar exactly: optional `-`, an
 *   integer part (`0` or a nonzero digit followed by any digits),
 *   optional fractional part (`.` + one or more digits), and an
 *   optional exponent (`[eE]` + optional sign + one or more digits).
 *   Leading zeros (e.g. `01`), a leading `+`, bare `.5`, trailing `5.`,
 *   a bare `-`, and hex (`0x..`) are all rejected, as are non-finite values.
 *
 * Duplicate object keys: the LAST occurrence wins.
 *
 * Nesting deeper than MAX_DEPTH levels is rejected before it can become a
 * `StackOverflowError`.
 */
object JsonAst {

    /** Canonical JSON value model (RFC 8259, no comments, no NaN/Infinity). */
    sealed class JsonNode {
        /**
         * Each accessor is a safe cast, so asking a node for the wrong kind yields null; asDouble
         * on a BooleanNode, for example, returns null.
         */
        fun asObject(): ObjectNode? = this as? ObjectNode
        fun asArray(): ArrayNode? = this as? ArrayNode
        fun asString(): String? = (this as? StringNode)?.value
        fun asDouble(): Double? = (this as? NumberNode)?.value

        object NullNode : JsonNode()
        data class BooleanNode(val value: Boolean) : JsonNode()
        data class StringNode(val value: String) : JsonNode()
        /** IEEE-754 double. */
        data class NumberNode(val value: Double) : JsonNode()
        /**
         * Implementing Iterable lets callers loop over an array node directly, in the stored order
         * of list.
         */
        data class ArrayNode(val list: List<JsonNode>) : JsonNode(), Iterable<JsonNode> {
            override fun iterator(): Iterator<JsonNode> = list.iterator()
        }
        /** Last duplicate key wins. */
        data class ObjectNode(val map: Map<String, JsonNode>) : JsonNode() {
            fun getString(key: String): String? = (map[key] as? StringNode)?.value
            fun getDouble(key: String): Double? = (map[key] as? NumberNode)?.value
            /**
             * getInt and getLong convert the stored double with Kotlin's truncation toward zero,
             * so 2.9 becomes 2 and -2.9 becomes -2. Values beyond the target range saturate to its
             * minimum or maximum.
             */
            fun getInt(key: String): Int? = (map[key] as? NumberNode)?.value?.toInt()
            fun getLong(key: String): Long? = (map[key] as? NumberNode)?.value?.toLong()
            fun getBoolean(key: String): Boolean? = (map[key] as? BooleanNode)?.value
            fun getObject(key: String): ObjectNode? = map[key] as? ObjectNode
            fun getArray(key: String): ArrayNode? = map[key] as? ArrayNode
            /**
             * Returns true both for an explicit JSON null and for an absent key, so this method
             * alone cannot tell the two apart.
             */
            fun isNull(key: String): Boolean = map[key] is NullNode || !map.containsKey(key)
        }
    }

    object JsonParser {
        /**
         * parseArray and parseObject check this limit. The top-level container is depth 0 and each
         * nested one adds 1, so depths 0 through 128 are accepted.
         */
        private const val MAX_DEPTH = 128

        /**
         * Same as parseStrict; both names run the same strict parser.
         */
        fun parse(src: String): JsonNode = parseStrict(src)

        /**
         * Parses [src] strictly and rejects any top-level value other than an object
         * with [IllegalArgumentException].
         */
        fun parseStrictObject(src: String): ObjectNode =
            parseStrict(src) as? ObjectNode
                ?: throw IllegalArgumentException("Expected top-level JSON object")

        /**
         * Every syntax error surfaces as IllegalArgumentException, and most messages include the
         * cursor index where the problem was found.
         */
        fun parseStrict(src: String): JsonNode {
            val pos = intArrayOf(0)  // mutable index via 1-element array
            val len = src.length

            // Forward-declare parseValue for recursive descent
            lateinit var parseValueRef: (Int) -> JsonNode

            // Returns Nothing, so a call can serve as the fallback of an elvis or a when branch,
            // and the compiler treats the code after it as unreachable.
            fun fail(msg: String): Nothing =
                throw IllegalArgumentException(msg)

            fun isWs(ch: Char): Boolean = ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'
            fun isDigit(ch: Char): Boolean = ch in '0'..'9'

            // Only the four RFC whitespace characters are skipped; any other character, such as a
            // non-breaking space, is left for the caller to reject.
            fun skipWs() {
                while (pos[0] < len && isWs(src[pos[0]])) pos[0]++
            }

            // Requires the cursor on the opening quote and returns the decoded content with the
            // cursor just past the closing quote.
            fun parseString(): String {
                if (pos[0] >= len || src[pos[0]] != '"') fail("Expected '\"' at position ${pos[0]}")
                pos[0]++
                val sb = StringBuilder()
                while (pos[0] < len) {
                    val ch = src[pos[0]]
                    when {
                        ch == '"' -> { pos[0]++; return sb.toString() }
                        ch == '\\' -> {
                            pos[0]++
                            if (pos[0] >= len) fail("Unterminated escape sequence in JSON string")
                            when (val esc = src[pos[0]]) {
                                '"' -> sb.append('"')
                                '\\' -> sb.append('\\')
                                '/' -> sb.append('/')
                                'b' -> sb.append('\b')
                                'f' -> sb.append('\u000C')
                                'n' -> sb.append('\n')
                                'r' -> sb.append('\r')
                                't' -> sb.append('\t')
                                'u' -> {
                                    // The four positions after 'u' must exist. With the cursor on
                                    // 'u', the last hex digit sits at cursor + 4, which must be
                                    // below len.
                                    if (pos[0] + 4 >= len) fail("Incomplete unicode escape at position ${pos[0]}")
                                    var code = 0
                                    for (i in 1..4) {
                                        val c = src[pos[0] + i]
                                        val digit = when (c) {
                                            in '0'..'9' -> c - '0'
                                            in 'a'..'f' -> c - 'a' + 10
                                            in 'A'..'F' -> c - 'A' + 10
                                            else -> -1
                                        }
                                        if (digit < 0) fail("Invalid unicode escape at position ${pos[0]}")
                                        code = (code shl 4) or digit
                                    }
                                    sb.append(code.toChar())
                                    pos[0] += 4
                                }
                                else -> fail("Invalid escape '\\$esc' at position ${pos[0]}")
                            }
                            pos[0]++
                        }
                        // This is checked after the quote and backslash cases, so every other
                        // character at U+0020 or above, including non-ASCII text, is copied
                        // unchanged.
                        ch.code < 0x20 -> fail("Unescaped control character in JSON string at position ${pos[0]}")
                        else -> { sb.append(ch); pos[0]++ }
                    }
                }
                // Reached when the input ends before a closing quote.
                fail("Unterminated JSON string")
            }

            // First scans to check the RFC grammar, then converts the matched slice. For "-0.5e+3"
            // the cursor passes the sign, the single 0, the fraction 5 and the exponent +3, and
            // the result is -500.0.
            fun parseNumber(): Double {
                val start = pos[0]
                if (pos[0] < len && src[pos[0]] == '-') pos[0]++
                if (pos[0] >= len) fail("Unexpected end of JSON number at position ${pos[0]}")
                // A zero integer part must stand alone, so "0.5" goes on to the fraction while
                // "01" fails here.
                if (src[pos[0]] == '0') {
                    pos[0]++
                    if (pos[0] < len && isDigit(src[pos[0]])) fail("Leading zero in JSON number at position $start")
                } else if (isDigit(src[pos[0]])) {
                    while (pos[0] < len && isDigit(src[pos[0]])) pos[0]++
                } else {
                    fail("Invalid JSON number at position ${pos[0]}")
                }
                // The fraction and exponent are optional. Whatever character stops the scan is
                // left for the caller, so "12," returns 12.0 with the cursor on the comma.
                if (pos[0] < len && src[pos[0]] == '.') {
                    pos[0]++
                    if (pos[0] >= len || !isDigit(src[pos[0]])) fail("Invalid fractional number at position ${pos[0]}")
                    while (pos[0] < len && isDigit(src[pos[0]])) pos[0]++
                }
                if (pos[0] < len && (src[pos[0]] == 'e' || src[pos[0]] == 'E')) {
                    pos[0]++
                    if (pos[0] < len && (src[pos[0]] == '+' || src[pos[0]] == '-')) pos[0]++
                    if (pos[0] >= len || !isDigit(src[pos[0]])) fail("Invalid exponent in JSON number at position ${pos[0]}")
                    while (pos[0] < len && isDigit(src[pos[0]])) pos[0]++
                }
                val numStr = src.substring(start, pos[0])
                // The grammar is already checked by this point, so this conversion is a backstop,
                // not the main validation.
                val d = numStr.toDoubleOrNull() ?: fail("Unparseable JSON number '$numStr'")
                // Literals that fit the grammar but overflow, such as 1e400, convert to infinity
                // and are rejected here.
                if (d.isInfinite() || d.isNaN()) fail("Non-finite JSON number '$numStr'")
                return d
            }

            fun parseArray(depth: Int): ArrayNode {
                // Depth is checked before the cursor moves, so the error is raised on the bracket
                // that first goes past the limit.
                if (depth > MAX_DEPTH) fail("JSON nesting depth exceeded")
                pos[0]++ // skip '['
                skipWs()
                val list = mutableListOf<JsonNode>()
                if (pos[0] >= len) fail("Unterminated JSON array")
                // An empty array is handled before the loop because the loop always expects a
                // value first. A comma followed by ']' instead reaches parseValue and fails as an
                // unexpected character.
                if (src[pos[0]] == ']') { pos[0]++; return ArrayNode(list) }
                while (true) {
                    list.add(parseValueRef(depth + 1))
                    skipWs()
                    if (pos[0] >= len) fail("Unterminated JSON array")
                    when (src[pos[0]]) {
                        ',' -> { pos[0]++; skipWs() }
                        ']' -> { pos[0]++; return ArrayNode(list) }
                        else -> fail("Expected ',' or ']' in JSON array at position ${pos[0]}")
                    }
                }
            }

            fun parseObject(depth: Int): ObjectNode {
                if (depth > MAX_DEPTH) fail("JSON nesting depth exceeded")
                pos[0]++ // skip '{'
                skipWs()
                val map = LinkedHashMap<String, JsonNode>()
                if (pos[0] >= len) fail("Unterminated JSON object")
                // Same empty-container shortcut as in parseArray. After a comma the loop requires
                // a quoted key, so a trailing comma before '}' is rejected.
                if (src[pos[0]] == '}') { pos[0]++; return ObjectNode(map) }
                while (true) {
                    skipWs()
                    if (pos[0] >= len || src[pos[0]] != '"') fail("Expected JSON string key at position ${pos[0]}")
                    val key = parseString()
                    skipWs()
                    if (pos[0] >= len || src[pos[0]] != ':') fail("Expected ':' after object key at position ${pos[0]}")
                    pos[0]++
                    val value = parseValueRef(depth + 1)
                    // Inserting a key again replaces its value but keeps the key's first position
                    // in iteration order.
                    map[key] = value  // last duplicate wins (LinkedHashMap put semantics)
                    skipWs()
                    if (pos[0] >= len) fail("Unterminated JSON object")
                    when (src[pos[0]]) {
                        ',' -> { pos[0]++; skipWs() }
                        '}' -> { pos[0]++; return ObjectNode(map) }
                        else -> fail("Expected ',' or '}' in JSON object at position ${pos[0]}")
                    }
                }
            }

            // Skips leading whitespace itself, so callers such as parseObject can hand over the
            // cursor directly after ':'.
            fun parseValue(depth: Int): JsonNode {
                skipWs()
                if (pos[0] >= len) fail("Unexpected end of JSON input at position ${pos[0]}")
                return when (val ch = src[pos[0]]) {
                    '{' -> parseObject(depth)
                    '[' -> parseArray(depth)
                    '"' -> StringNode(parseString())
                    't' -> {
                        // Only the literal's own characters are matched. Whatever follows, as in
                        // "truex", is left to the enclosing container or the trailing-content
                        // check, which then rejects it.
                        if (src.startsWith("true", pos[0]))
                            { pos[0] += 4; BooleanNode(true) }
                        else fail("Invalid JSON literal at position ${pos[0]}")
                    }
                    'f' -> {
                        if (src.startsWith("false", pos[0]))
                            { pos[0] += 5; BooleanNode(false) }
                        else fail("Invalid JSON literal at position ${pos[0]}")
                    }
                    'n' -> {
                        if (src.startsWith("null", pos[0]))
                            { pos[0] += 4; NullNode }
                        else fail("Invalid JSON literal at position ${pos[0]}")
                    }
                    else -> {
                        // A leading '+' or '.' falls to the error branch, since only '-' or a
                        // digit can start a number.
                        if (ch == '-' || isDigit(ch)) NumberNode(parseNumber())
                        else fail("Unexpected character '${src[pos[0]]}' at position ${pos[0]}")
                    }
                }
            }

            // A local function cannot refer to one declared later, so parseArray and parseObject
            // call through this reference. It must be assigned before the first parseValue call,
            // or the lateinit access throws.
            parseValueRef = ::parseValue
            skipWs()
            // Input that is empty or only whitespace is rejected before parsing starts.
            if (pos[0] >= len) fail("Empty JSON input")
            val result = parseValue(0)
            skipWs()
            // Anything but whitespace after the first complete value, such as a second value,
            // makes the whole input invalid.
            if (pos[0] != len) fail("Unexpected trailing JSON content at position ${pos[0]}")
            return result
        }
    }
}
