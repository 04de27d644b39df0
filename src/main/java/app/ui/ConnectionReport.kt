package app.ui

/** Default values found for a record type: [name] of the set, the [modelName] they fill and the [values] by field key. */
class ConnectionReport(val name: String, val modelName: String, val values: Map<String, Any?>)
