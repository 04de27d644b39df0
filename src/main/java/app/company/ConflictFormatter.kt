package app.company

/** One line for the user about a record whose linked value belongs to another company. */
object ConflictFormatter {
    /** [conflict] as OdooErrors fills it: record = the record's model, recordCompany = its name. */
    fun describe(conflict: Conflict, companyName: String): String {
        val value = conflict.value.ifBlank { conflict.field }
        val text = "${conflict.fieldLabel.ifBlank { conflict.field }} \"$value\" belongs to another company than $companyName"
        return if (conflict.recordCompany.isBlank()) "$text." else "$text (on \"${conflict.recordCompany}\")."
    }
}
