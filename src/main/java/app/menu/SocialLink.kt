package app.menu

/**
 * Where a launcher entry opens in Odoo: its [menu] (xml id), a window [action] (xml id), a URL
 * [path] such as "/web", or the [model] whose new-record form opens. [mask] is the
 * default-argument mask of the compiled call form; unset places are null.
 */
class SocialLink(val menu: String?, mask: Int, val action: String?, val path: String?, val model: String?) {
    // The menu check's names: the menu and action xml ids, the path ([route]), and "form" for a
    // model's new-record form.
    val menuXmlId: String? get() = menu
    val actionXmlId: String? get() = action
    val route: String? get() = path
    val viewMode: String? get() = if (model != null) "form" else null
}
