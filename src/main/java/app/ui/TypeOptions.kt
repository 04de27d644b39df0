package app.ui

import app.capture.model.ModelInfo

/** One record type the form offers: its id and whether it can be chosen. */
class TypeOption(val id: String, val enabled: Boolean)

/** The record types the form offers. */
object TypeOptions {
    /**
     * One option per model that [filter] lets through (all without a filter); an option is enabled
     * when the form allows its type and a server is set.
     */
    fun build(
        models: List<ModelInfo>,
        filter: Collection<String>?,
        allowed: (String) -> Boolean,
        selected: String?,
        hidden: Collection<String>?,
        connected: Boolean
    ): List<TypeOption> =
        models.filter { filter == null || it.id in filter }
            .map { TypeOption(it.id, connected && allowed(it.id)) }
}
