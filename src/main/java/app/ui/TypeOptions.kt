package app.ui

import app.capture.model.ModelInfo
import app.ui3.OptionItem

/** The record types the form offers, as the type list's rows. */
object TypeOptions {
    /**
     * One option per model that [filter] lets through (all without a filter) and [hidden] does not name, named by its label;
     * an option is enabled when the form allows its type and a server is set.
     */
    fun build(
        models: List<ModelInfo>,
        filter: Collection<String>?,
        allowed: (String) -> Boolean,
        selected: String?,
        hidden: Collection<String>?,
        connected: Boolean
    ): List<OptionItem> =
        models.filter { (filter == null || it.id in filter) && (hidden == null || it.id !in hidden) }
            .map { OptionItem(it.id, it.label, null, it.id == selected, connected && allowed(it.id)) }
}
