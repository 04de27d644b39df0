package app.health

/** Company-access health. */
data class CompaniesHealth(
    val connected: Boolean,
    val count: Int,
    val source: String,
    val failed: Boolean,
    val error: String,
    val hint: String,
    val diagLines: List<String>,
    val defaultName: String,
)
