package app.menu

/**
 * One root menu (an app) of the user's Odoo: its menu [id], [name] and [xmlid], the window action
 * it opens ([actionId], [actionModel]; null when it opens none) and the [module] that defines it.
 */
data class MenuLabel(
    val id: Int,
    val name: String,
    val xmlid: String,
    val actionId: Int?,
    val actionModel: String?,
    val module: String,
) {
    /** The menu id ([id]) and the window action it opens ([actionId]), as the menu link takes them. */
    val menuId: Int get() = id
    val sequence: Int? get() = actionId
}
