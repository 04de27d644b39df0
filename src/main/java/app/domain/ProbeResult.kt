package app.domain

/**
 * Every field except reachable and via may be null.
 */
data class ProbeResult(
    val reachable: Boolean,
    val version: OdooVersion?,
    val versionText: String?,
    val serverTimeMs: Long?,
    val errorCode: String?,
    val via: String
)
