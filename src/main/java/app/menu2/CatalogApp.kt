/*
 * Immutable value record for one catalog app's names, order, menu and action ids.
 */
package app.menu2

data class CatalogApp(
    val key: String,
    val name: String,
    val module: String,
    val order: Int,
    val menuId: Int,
    val actionId: Int
)
