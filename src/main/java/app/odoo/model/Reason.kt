package app.odoo.model

/** A reason record: its id and name. */
data class Reason(val id: Int, val name: String)
