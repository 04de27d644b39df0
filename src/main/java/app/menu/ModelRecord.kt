/*
 * Holds one search hit from a model, with its display text, pin flag, state, optional score and
 * company.
 */
package app.menu

class ModelRecord(
    val model: String,
    val id: Int,
    val title: String,
    val subtitle: String,
    val modelLabel: String?,
    val pinned: Boolean,
    val state: String,
    val score: Double?,
    val partner: String,
    val companyId: Int,
    val companyName: String,
)
