package lk.gov.dmc.sldms.mobile.widgets

import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/**
 * Makes parentheses/brackets behave as a single unbreakable unit in [TextView]
 * layout (status chips, labels, option rows) while still permitting wraps
 * before/after the whole bracketed group.
 *
 * Android does not natively treat `( ... )` as atomic; this formatter inserts
 * Word Joiner (U+2060) inside short parenthetical spans and converts spaces
 * / hyphens inside the span to non-breaking variants.
 *
 * **Compact constraint:** the logical substring inside the brackets (after
 * stripping any prior compaction) must be 1–[MAX_COMPACT_INNER_LENGTH] characters
 * long so normal English phrases are not over-joined. Longer bracketed spans
 * are left unchanged.
 */
object TightLineBreakFormatter {

    /** Maximum number of characters allowed *inside* the brackets. */
    const val MAX_COMPACT_INNER_LENGTH = 36

    /**
     * Forbids a line break between the characters on either side while taking no width.
     */
    private const val WORD_JOINER = '\u2060'
    private const val NBSP = '\u00A0'
    private const val NON_BREAKING_HYPHEN = '\u2011'

    /**
     * Returns [text] with compact parenthetical / bracket groups protected from
     * mid-group line breaks. Idempotent: repeated passes of this formatter
     * do not stack Word Joiners.
     */
    fun tighten(text: String): String {
        if (text.isEmpty()) return text
        // Raw SD wire frames and JSON payloads are left untouched.
        val trimmed = text.trim()
        // Detection runs on the trimmed text, but the untouched original, whitespace included, is
        // what gets returned.
        if (isRawSdWireFrame(trimmed) || looksLikeJsonPayload(trimmed)) {
            return text
        }

        // Each tightened group adds two Word Joiners, so extra capacity is reserved.
        val sb = StringBuilder(text.length + 16)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val closeChar = when (c) {
                '(' -> ')'
                '[' -> ']'
                else -> null
            }
            if (closeChar != null) {
                val closeIdx = findSimpleClosingBracket(text, i, c, closeChar)
                // closeIdx > i + 1 skips empty pairs such as "()".
                if (closeIdx != -1 && closeIdx > i + 1) {
                    val rawInner = text.substring(i + 1, closeIdx)
                    // Prior joiners and non-breaking characters are undone first, so the length
                    // check and output match a first pass. This keeps repeat calls from stacking
                    // joiners.
                    val normalizedInner = stripExistingTightening(rawInner)
                    // When a span is rejected, only the opening bracket is copied and scanning
                    // resumes at the next character, so later brackets inside it are still
                    // examined.
                    if (shouldTightenSpan(text, i, closeIdx, normalizedInner)) {
                        sb.append(c)
                        sb.append(WORD_JOINER)
                        for (ch in normalizedInner) {
                            when (ch) {
                                ' ' -> sb.append(NBSP)
                                '-' -> sb.append(NON_BREAKING_HYPHEN)
                                else -> sb.append(ch)
                            }
                        }
                        sb.append(WORD_JOINER)
                        sb.append(closeChar)
                        i = closeIdx + 1
                        continue
                    }
                }
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    /**
     * Walks [root] and tightens every non-editable [TextView]'s text, and
     * sets [Layout.BREAK_STRATEGY_HIGH_QUALITY]. Errors on individual views
     * are ignored.
     */
    fun <T : View?> applyToViewTree(root: T): T {
        if (root == null) return root
        // EditText is a TextView, so it must be excluded before the TextView branch to leave user
        // input unchanged.
        if (root is EditText) return root
        if (root is TextView) {
            try {
                root.breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
            } catch (_: Throwable) {
            }
            val original = try {
                root.text?.toString()
            } catch (_: Throwable) {
                null
            }
            if (!original.isNullOrEmpty()) {
                val tightened = tighten(original)
                // The text is reassigned only when tightening changed it.
                if (tightened != original) {
                    try {
                        root.text = tightened
                    } catch (_: Throwable) {
                    }
                }
            }
        }
        if (root is ViewGroup) {
            val count = try {
                root.childCount
            } catch (_: Throwable) {
                0
            }
            for (idx in 0 until count) {
                // A child that throws or is null becomes null, which the recursive call returns at
                // once.
                applyToViewTree(runCatching { root.getChildAt(idx) }.getOrNull())
            }
        }
        return root
    }

    /**
     * Gives -1 if a line break or another opening bracket of the same kind comes first, so nested
     * or multi-line groups are never joined.
     */
    private fun findSimpleClosingBracket(text: String, openIdx: Int, open: Char, close: Char): Int {
        var j = openIdx + 1
        while (j < text.length) {
            val ch = text[j]
            when {
                ch == '\n' || ch == '\r' -> return -1
                ch == open -> return -1
                ch == close -> return j
            }
            j++
        }
        return -1
    }

    private fun stripExistingTightening(inner: String): String {
        var s = inner
        // Only one joiner is stripped from each end.
        if (s.firstOrNull() == WORD_JOINER) s = s.substring(1)
        if (s.lastOrNull() == WORD_JOINER) s = s.substring(0, s.length - 1)
        return s.replace(NBSP, ' ').replace(NON_BREAKING_HYPHEN, '-')
    }

    private fun shouldTightenSpan(fullText: String, openIdx: Int, closeIdx: Int, inner: String): Boolean {
        val innerLen = inner.length
        // The length counts normalized characters: 1 to 36 inside the brackets.
        if (innerLen < 1 || innerLen > MAX_COMPACT_INNER_LENGTH) return false
        if (looksLikeUrl(fullText, openIdx, closeIdx, inner)) return false
        if (looksLikeJsonPayload(inner)) return false
        if (isRawSdWireFrame(inner.trim())) return false
        return true
    }

    private fun looksLikeUrl(fullText: String, openIdx: Int, closeIdx: Int, inner: String): Boolean {
        val lower = inner.lowercase()
        if (lower.contains("http://") || lower.contains("https://") || lower.startsWith("www.")) {
            return true
        }
        val before = fullText.substring(maxOf(0, openIdx - 32), openIdx).lowercase()
        if (before.contains("http://") || before.contains("https://")) {
            val scheme = before.lastIndexOfAny(charArrayOf(' ', '\t', '\n'))
                .let { sp ->
                    if (sp < 0) before else before.substring(sp + 1)
                }
            if (scheme.startsWith("http://") || scheme.startsWith("https://")) {
                return true
            }
        }
        // Markdown link "[text](https://..." protects the href even without inner markers
        if (closeIdx + 2 < fullText.length) {
            if (fullText[openIdx] == '[' && fullText[closeIdx + 1] == '(') {
                val after = fullText.substring(closeIdx + 2).lowercase()
                if (after.startsWith("http://") || after.startsWith("https://")) return true
            }
        }
        return false
    }

    private fun looksLikeJsonPayload(s: String): Boolean =
        s.contains("{\"") || s.contains("\":") || s.contains("\":[")

    private fun isRawSdWireFrame(s: String): Boolean {
        // A frame needs 16 or more characters, an "SD" prefix and only the listed characters after
        // it. Brackets are in that set, so frames would otherwise be altered.
        if (s.length < 16 || !s.startsWith("SD")) return false
        val body = s.substring(2)
        val allowed = body.all { it in "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#\$%&()*+,-./:;=?_" }
        return allowed
    }
}
