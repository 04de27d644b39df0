package app.company

/** A conflict on a record: the record, its company, and the conflicting field and value. */
data class Conflict(
    val record: String,
    val recordCompany: String,
    val fieldLabel: String,
    val field: String,
    val value: String,
)
