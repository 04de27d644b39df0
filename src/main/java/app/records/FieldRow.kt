package app.records

/** One field row of a record form, and the [groupName] of the FieldGroup it sits in. */
data class FieldRow(val name: String, val groupName: String)
