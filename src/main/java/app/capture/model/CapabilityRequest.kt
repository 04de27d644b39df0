package app.capture.model

/**
 * What is required from the Odoo server for a capability, with plain-language copy for the user.
 *
 * [id]: id of the request.
 * [label]: plain-language name of what is needed.
 * [model]: the Odoo model that must exist; may be null.
 * [appLabel]: plain-language name of the app that provides it.
 * [modules]: modules that give the capability.
 */
data class CapabilityRequest @JvmOverloads constructor(
    @JvmField val requestId: String,
    val label: String,
    @JvmField val model: String?,
    @JvmField val appLabel: String,
    @JvmField val modules: List<String> = emptyList(),
)
