package common

/** A draft's stored switches: [read] gives [key]'s flag, [default] when unset or not a flag. */
object DraftFlags {
    fun read(fields: Map<String, Any?>, key: String, default: Boolean): Boolean = when (val value = fields[key]) {
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull() ?: default
        else -> default
    }
}
