package app.odoo.sync

/** Title and company words such as "mr", "ceo" or "ltd". */
val TITLE_WORDS: Set<String> = setOf(
    "ceo", "md", "cfo", "cto", "coo", "director", "manager", "sir",
    "madam", "mr", "mrs", "ms", "dr", "shri", "smt", "pvt", "ltd",
)

/**
 * Groups the candidates by the last 10 of their digits, keeping only keys with
 * at least 8 digits, and returns the first candidate of the only group left, or
 * null when no group or more than one group is left.
 */
fun findSingleMatch(candidates: List<String>): String? {
    // Example: "+1 (555) 123-4567" and "5551234567" both get the key "5551234567". "12345" gets a
    // 5-digit key and is dropped.
    val distinctByLooseKey = candidates
        .groupBy { it.filter { ch -> ch.isDigit() }.takeLast(10) }
        .filter { it.key.length >= 8 }
    return distinctByLooseKey.entries.singleOrNull()?.value?.first()
}
