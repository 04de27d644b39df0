package app.address

/** Where a form's contact fields came from: the names of those filled from Odoo ([fromOdoo]). */
data class FieldOrigins(val fromOdoo: List<String> = emptyList())
