package app.rules

// ---------------- Reply templates (your saved texts) ----------------

/**
 * A saved template: one title, one text per language, plus its usage count and last use.
 */
data class ReplyTemplate(
    val id: String,
    val title: String,
    val variants: Map<Language, String>,
    val uses: Int,
    val lastUsedAt: Long,
    val builtin: Boolean
) {
    /** [id] under the name the reply screens use. */
    val templateId: String get() = id
    /** The tiebreak after the last use: how often it was used. */
    val sortParts: Int get() = uses
    /** Variant for [lang], else English, else any non-blank variant. */
    fun findVariant(lang: Language): Pair<Language, String>? {
        // A blank variant is treated as missing here and on the English fallback.
        variants[lang]?.takeIf { it.isNotBlank() }?.let { return lang to it }
        variants[Language.EN]?.takeIf { it.isNotBlank() }
            ?.let { return Language.EN to it }
        // Picks the first non-blank variant in the map's iteration order. Returns null if every
        // variant is blank.
        return variants.entries.firstOrNull { it.value.isNotBlank() }?.toPair()
    }
}
