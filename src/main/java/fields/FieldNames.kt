package fields

/** The labels a field falls back to when no rule session gives one, by field name (none known). */
object FieldNames {
    val defaults: Map<String, String> = emptyMap()
}
