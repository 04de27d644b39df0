package app.menu2

/**
 * Holds a model's title key, notes field, line fields and field count.
 */
data class ModelDetails(
    val titleKey: String?,
    val notesField: String?,
    val notesType: String,
    val lineFields: List<String>,
    val requiredUnsupported: List<String>,
    val hasChatter: Boolean,
    val fieldCount: Int
)
