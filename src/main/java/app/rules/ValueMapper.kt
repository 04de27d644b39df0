package app.rules

import app.capture.model.ContactMatch
import org.json.JSONArray
import java.util.Locale

// One function object for several template and JSON lookups; kind selects which one runs.
class ValueMapper(val kind: Int, val target: Any?) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                // Keeps the matched text only when every placeholder inside it has a value.
                val m = arg as MatchResult
                val section = m.groupValues[1]
                for (inner in TemplateFiller.PLACEHOLDER.findAll(section)) {
                    // Locale.ROOT keeps lowercasing independent of the device locale, so map keys
                    // must be lowercase.
                    val key = inner.groupValues[1].lowercase(Locale.ROOT)
                    val value = (target as Map<*, *>)[key] as CharSequence?
                    if (value == null || value.length == 0) return ""
                }
                return section
            }
            1 -> {
                // Replaces a placeholder with its value, or with nothing.
                val match = arg as MatchResult
                val key = match.groupValues[1].lowercase(Locale.ROOT)
                val value = (target as Map<*, *>)[key] as String?
                return value ?: ""
            }
            2 -> {
                // True when the key has no usable value.
                val key = arg as String
                val value = (target as Map<*, *>)[key] as CharSequence?
                return value == null || value.isBlank()
            }
            else -> {
                // For this kind, target must be a JSONArray and arg an Int index.
                val index = arg as Int
                return ContactMatch.displayValue((target as JSONArray).get(index))
            }
        }
    }
}
