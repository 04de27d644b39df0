package app.health

/** The Odoo connection health. */
data class OdooHealth(
    val configured: Boolean,
    val sessionExpired: Boolean,
    val reachable: Boolean?,
    val versionText: String,
    val edition: String,
    val support: OdooVersionState,
    val profileId: String,
    val errorCode: String,
    val hostKind: String,
    val hostFingerprint: String,
)
