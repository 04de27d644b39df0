/*
 * Pairs a scope and an optional label with a timestamp and an optional context snapshot.
 */
package app.odoo.sync

class ScopedEntry(
    val scope: String,
    val label: String?,
    val stamp: Long,
    val payload: ContextSnapshot?,
)
