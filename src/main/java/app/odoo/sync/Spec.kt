/*
 * Pairs a stage model with an optional record field and the stage fields.
 */
package app.odoo.sync

internal data class Spec(val stageModel: String, val recordField: String?, val stageFields: List<String>)
