package app.filter

/** A dashboard card's state: counted, not available in this Odoo (with the reason), or failed. */
enum class CardState { OK, UNAVAILABLE, ERROR }
