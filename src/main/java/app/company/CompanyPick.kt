package app.company

/**
 * One company relational field and the company picked for it.
 */
public data class CompanyPick(
    /** Technical field name. */
    val field: String,
    /** Id of the record picked in the field. */
    val companyId: Int,
    /** Human label of the field. */
    val label: String,
    /** Related model, for display resolution. */
    val model: String,
    /** Display name of the picked record. */
    val name: String,
)
