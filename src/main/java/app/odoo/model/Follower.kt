package app.odoo.model

/** A file's follower. */
data class Follower(val id: Int, val partnerId: Int, val name: String)
