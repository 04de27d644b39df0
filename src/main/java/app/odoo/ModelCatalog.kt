package app.odoo

/** Joins lists of Odoo model names. */
object ModelCatalog {
    /** The models of [first], then those of [second] not already listed; each model once. */
    fun merge(first: List<String>, second: List<String>): List<String> = (first + second).distinct()
}
