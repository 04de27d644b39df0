package app.odoo

/** Odoo model names given by name. */
object ModelNames {
    /** The list holding the model named [name]. */
    fun of(name: String): List<String> = listOf(name)
}
