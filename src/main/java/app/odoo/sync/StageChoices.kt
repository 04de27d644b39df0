/*
 * Holds a record's current stage, the selectable stage options, and its priority and optional
 * probability.
 */
package app.odoo.sync

data class StageChoices(val currentId: Int, val currentName: String, val options: List<StageOption>, val priority: String, val probability: Double?)
