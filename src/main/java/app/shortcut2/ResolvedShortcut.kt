package app.shortcut2

import app.menu2.CatalogEntry

/**
 * A workspace shortcut checked against the Odoo catalog: its [label] for the current language,
 * whether it can run ([reason] says why not), the model type it opens and the catalog entry.
 */
data class ResolvedShortcut(
    val shortcut: Shortcut,
    val label: String,
    val available: Boolean,
    val reason: String?,
    val typeId: String?,
    val entry: CatalogEntry?,
) {
    /** The shown name. */
    val title: String get() = label

    /** The model type it opens ([typeId]). */
    val modelId: String? get() = typeId

    /** The record type a new-record shortcut opens the capture form in ([typeId]). */
    val extra: String? get() = typeId
}
