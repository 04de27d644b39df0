package app.domain2

/**
 * comodel, domain, size and defaultValue are the only nullable properties.
 */
class FieldDef(
    val name: String,
    val type: String,
    val label: String,
    val required: Boolean,
    val readonly: Boolean,
    val comodel: String?,
    val selection: List<Pair<String, String>>,
    val defaultValue: Any?,
    val searchable: Boolean,
    val domain: String?,
    val size: Int?
) {
    /** Stored in the database (fields_get's `store`, kept as [searchable]); only these are written. */
    val stored: Boolean get() = searchable
}
