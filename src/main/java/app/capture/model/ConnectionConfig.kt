package app.capture.model

/** The auth mode plus the connection facts of an Odoo session. */
data class ConnectionConfig(
    val mode: AuthMode,
    val baseUrl: String,
    val db: String,
    val login: String,
    val userName: String = "",
    val pinnedUid: Int = 0,
    val pinnedDb: String = "",
    val lang: String = "",
    val tz: String = "",
    val companyIds: List<Int> = emptyList(),
    val currentCompanyId: Int = 0,
    val serverVersion: String = "",
    val connectedAt: Long = 0L,
    val sessionLost: Boolean = false,
    val legacy: Boolean = false,
) {
    /** The selected company, as the capture settings name it. */
    val selectedCompanyId: Int get() = currentCompanyId

    /** The record types this connection captures to; [ModelConfig.models] are their Odoo models. */
    val modelConfig: ModelConfig get() = ModelConfig(app.capture.RecordScopes.forTypes(OdooModels.allModels()))

    /** The Odoo [models] of the record types. */
    class ModelConfig(val models: List<String>)
}
