package app.menu

/**
 * A custom launcher shortcut: its [id] ("cus-..."), [label] and [mode] (the icon it shows), and
 * where it goes: an Odoo page or web address ([url]) or a [model]; [domain] holds its search
 * keywords. Stored in the settings as id, label, icon, url, model and keywords.
 */
data class ShortcutSpec(
    val id: String,
    val label: String,
    val mode: String,
    val url: String,
    val model: String,
    val domain: List<String>,
) {
    /** The shown name and the Odoo page (empty: a new record of [model]). */
    val name: String get() = label
    val target: String get() = url

    /** The launcher key ([id]), the page path ([url]) and, without one, the model whose new record opens ([model]). */
    val key: String get() = id
    val path: String get() = url
    val query: String get() = model
}
