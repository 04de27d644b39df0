/*
 * Immutable row: id, label, optional subtitle, enabled and expandable flags.
 */
package app.ui

class SettingRow(
    val id: String, val label: String, val subtitle: String?,
    val enabled: Boolean, val expandable: Boolean
)
