package app.odoo.sync

/**
 * Where a record model keeps its stages: the stage model, the record's field that narrows them
 * (team, job, project), and the stage model's fields that point back to it, in order of preference.
 */
data class StageSpec(val stageModel: String, val recordField: String, val stageFields: List<String>)
