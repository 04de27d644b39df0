package app.menu

/**
 * One Odoo app of the launcher catalogue: its [key], [name], [category] key, [icon], the [module]
 * that installs it and [extraModules] that also count, its root [menus] (xml ids), other [names]
 * it goes by, where it opens ([target]), search [keywords] and its [edition] ("community" or
 * "enterprise").
 */
class AppEntry2(
    val key: String,
    val name: String,
    val category: String,
    val icon: String,
    val module: String,
    val extraModules: List<String>,
    val menus: List<String>,
    val names: List<String>,
    val target: SocialLink,
    val keywords: List<String>,
    val edition: String,
) {
    /** The root menus ([menus]) under the name the menu check reads. */
    val menuIds: List<String> get() = menus
}
