package app.odoo.model

/** A currency: its decimal places, code, symbol, and whether the symbol goes after the amount. */
data class Currency(val decimals: Int, val code: String, val symbol: String, val symbolAfter: Boolean)
