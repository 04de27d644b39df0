package app.capture

import app.capture.model.ModelInfo

/** The Odoo models a record sync reads: one per record type that has a model. */
object RecordScopes {
    fun forTypes(types: List<ModelInfo>): List<String> = types.mapNotNull { it.model }.distinct()
}
