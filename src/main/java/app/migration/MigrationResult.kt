package app.migration

/** What a company migration did: how much each store moved, the format [version], and each failed store's error. */
class MigrationResult(
    val moved: Map<String, Any?>,
    val version: Int,
    val errors: Map<String, String>,
)
