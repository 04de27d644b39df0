/*
 * Extracts form defaults and a create-disabled flag from an action context, which may be a
 * JSONObject, JSON text or dict-like text. A JSONObject is walked key by key, and JSON-looking
 * text is parsed and passed back into the same method. Other brace-enclosed text is split on
 * top-level commas, and each segment is split at its first unquoted colon. Only keys shaped like
 * default_<identifier> are kept, stored without the prefix as strings. A false-like create value
 * sets the flag.
 */
package app.menu2

import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONObject

object ContextParser {

    /**
     * The part after default_ must start with a lowercase letter or underscore and contain only
     * lowercase letters, digits and underscores; default_partner_id passes, default_Name does not.
     */
    val IDENTIFIER_PATTERN = Regex("^[a-z_][a-z0-9_]*$")

    fun parseContext(raw: Any?): Pair<Map<String, String>, Boolean> {
        if (raw is JSONObject) {
            val defaults = mutableMapOf<String, String>()
            var createDisabled = false
            for (key in raw.keys()) {
                val value = raw.opt(key)
                // This runs before the prefix filter because create has no default_ prefix and is
                // skipped by the next check.
                if (key == "create" && (value == false || value == "False")) {
                    createDisabled = true
                }
                if (!key.startsWith("default_") || !IDENTIFIER_PATTERN.matches(key.removePrefix("default_"))) {
                    continue
                }
                val sanitized = when {
                    // Null and JSONObject.NULL produce no entry, so a null default does not
                    // overwrite anything.
                    value == null || value == JSONObject.NULL -> null
                    value is Boolean -> value.toString()
                    value is Number -> {
                        // Whole doubles are written without a fractional part
                        if (value is Double && value == floor(value) && abs(value) < 1e15) {
                            // For example, 3.0 becomes "3", while 2.5, or a whole number such as
                            // 1e20 that is past the bound, keeps Double.toString.
                            value.toLong().toString()
                        } else {
                            value.toString()
                        }
                    }
                    // Strings over 200 characters are dropped, and so are nested arrays and
                    // objects.
                    value is String -> if (value.length <= 200) value else null
                    else -> null
                }
                if (sanitized != null) {
                    defaults[key.removePrefix("default_")] = sanitized
                }
            }
            return Pair(defaults.toMap(), createDisabled)
        }
        // Any raw value that is neither a JSONObject nor a String becomes empty text and yields an
        // empty map with the flag off. Text over 6000 characters is rejected the same way.
        val text = (raw as? String)?.trim().orEmpty()
        if (text.isEmpty() || text.length > 6000) {
            return Pair(emptyMap(), false)
        }
        // Only text containing a double quote is tried as JSON. Single-quoted dict text such as
        // {'default_x': 1}, or text that fails to parse, falls through to the manual splitter.
        if (text.startsWith("{") && text.contains("\"")) {
            val safe = runCatching { JSONObject(text) }
            val parsed = if (safe.isSuccess) safe.getOrNull() else null
            if (parsed != null) {
                return parseContext(parsed)
            }
        }
        if (!(text.startsWith("{") && text.endsWith("}"))) {
            return Pair(emptyMap(), false)
        }
        // Split the dict-like text on top-level commas, honouring quotes and brackets
        val entries = text.substring(1, text.length - 1)
        val pairs = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        // This holds the opening quote character while inside a string literal, so brackets and
        // commas inside it are copied verbatim.
        var quote: Char? = null
        var index = 0
        while (index < entries.length) {
            val character = entries[index]
            if (quote != null) {
                current.append(character)
                // Inside a string a backslash copies the next character as well, so an escaped
                // quote does not end the string.
                if (character == '\\' && index + 1 < entries.length) {
                    current.append(entries[index + 1])
                    index += 2
                    continue
                }
                if (character == quote) {
                    quote = null
                }
            } else {
                when (character) {
                    '\'', '"' -> {
                        quote = character
                        current.append(character)
                    }
                    '{', '[', '(' -> {
                        depth += 1
                        current.append(character)
                    }
                    '}', ']', ')' -> {
                        depth -= 1
                        current.append(character)
                    }
                    ',' -> {
                        // Only commas at depth zero separate entries; {'a': [1, 2], 'b': 3} gives
                        // "'a': [1, 2]" and " 'b': 3".
                        if (depth == 0) {
                            pairs.add(current.toString())
                            current.setLength(0)
                        } else {
                            current.append(character)
                        }
                    }
                    else -> current.append(character)
                }
            }
            // A closing bracket without a matching opener makes the depth negative, and the whole
            // context is discarded.
            if (depth < 0) {
                return Pair(emptyMap(), false)
            }
            index += 1
        }
        // A blank tail, as left by a trailing comma, adds no segment.
        if (!current.isBlank()) {
            pairs.add(current.toString())
        }

        val defaults = mutableMapOf<String, String>()
        var createDisabled = false
        // Only the first 60 entries are examined.
        for (segment in pairs.take(60)) {
            // Find the first colon outside of quotes
            var quote2: Char? = null
            var colon = -1
            var safeIndex = 0
            while (safeIndex < segment.length) {
                val character = segment[safeIndex]
                if (quote2 != null) {
                    // This skips the escaped character so an escaped quote does not close the
                    // string.
                    if (character == '\\') {
                        safeIndex += 1
                    } else if (character == quote2) {
                        quote2 = null
                    }
                    safeIndex += 1
                    continue
                }
                if (character == '\'' || character == '"') {
                    quote2 = character
                    safeIndex += 1
                    continue
                }
                if (character == ':') {
                    colon = safeIndex
                    break
                }
                safeIndex += 1
            }
            if (colon < 0) {
                continue
            }

            // Keys must be quoted literals; unquote returns null for bare names, so those segments
            // are skipped.
            val key = unquote(segment.substring(0, colon).trim()) ?: continue
            val value = segment.substring(colon + 1).trim()
            if (key == "create") {
                // Only the exact literals False or 0 disable creation; other create values leave
                // the flag unchanged.
                if (value == "False" || value == "0") {
                    createDisabled = true
                }
                continue
            }
            if (!key.startsWith("default_")) {
                continue
            }
            val fieldName = key.removePrefix("default_")
            if (!IDENTIFIER_PATTERN.matches(fieldName)) {
                continue
            }
            val sanitized = when {
                // Python literals are mapped: uid becomes "me", True and False become lowercase,
                // and None is dropped.
                value == "uid" -> {
                    "me"
                }
                value == "True" -> {
                    "true"
                }
                value == "False" -> {
                    "false"
                }
                value == "None" -> {
                    null
                }
                // Plain integers and decimals with digits on both sides are kept verbatim, such as
                // "-12" or "3.5"; ".5" or "1e3" fall through to unquote and are dropped.
                Pattern.compile("^-?\\d+$").matcher(value).matches() ||
                    Pattern.compile("^-?\\d+\\.\\d+$").matcher(value).matches() -> {
                    value
                }
                else -> {
                    // Anything else must be a quoted literal. Expressions such as context.get(...)
                    // unquote to null and are skipped.
                    unquote(value)
                }
            }
            if (sanitized != null && sanitized.length <= 200) {
                defaults[fieldName] = sanitized
            }
        }
        return Pair(defaults.toMap(), createDisabled)
    }

    /**
     * Returns the body of text wrapped in matching single or double quotes, or null when the text
     * is shorter than two characters, unquoted or mismatched. An inner quote character rejects the
     * text only when no escaped copy of it appears anywhere. Escapes are then undone, so 'it\'s'
     * gives it's.
     */
    fun unquote(text: String): String? {
        if (text.length < 2) {
            return null
        }
        val first = text[0]
        if (first != '\'' && first != '"') {
            return null
        }
        if (text.last() != first) {
            return null
        }
        val body = text.substring(1, text.length - 1)
        if (body.contains(first) && !body.contains("\\" + first)) {
            return null
        }
        return body.replace("\\" + first, first.toString()).replace("\\\\", "\\")
    }
}
