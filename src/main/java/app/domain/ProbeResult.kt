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
) {
    /** The health check's names: the server's version, whether it answered, and the error code. */
    val info: OdooVersion? get() = version
    val verified: Boolean get() = reachable
    val message: String? get() = errorCode
}
