package app.record

/** One choice of a selection field. */
class Choice(val value: String)

/** An integration and whether it is on. */
data class IntegrationSettings(val key: String, val enabled: Boolean = false)

/** A record form: the ids it checks by default. */
class RecordForm(private val defaults: List<Int>) {
    fun defaultIds(): List<Int> = defaults
}

/** A record's relation state: checked ids (null = the form's default), selections and form flags. */
data class Relation(
    val checkedIds: List<Int>? = null,
    val selections: Map<String, String> = emptyMap(),
    val flags: Map<Int, Boolean> = emptyMap(),
)

/** The record form's relation state, changed by each update. */
class RecordFormModel(var relation: Relation = Relation()) {
    fun update(change: (Any?) -> Any?) {
        relation = change(relation) as Relation
    }
}

/** A value of [field] that belongs to another company than the record's. */
class CompanyConflict(val field: String, val valueName: String, val label: String, val recordCompany: String)
