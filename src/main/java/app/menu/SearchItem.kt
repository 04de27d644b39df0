/*
 * One searchable entry: matched text fields plus pin, rank, weight and group for ordering.
 */
package app.menu

class SearchItem(
    val id: String,
    val label: String,
    val keywords: List<String>,
    val subtitle: String,
    val pinned: Boolean = false,
    val rank: Int = -1,
    val weight: Int = 0,
    val categoryOrder: String = "",
    val payload:Any?

)
