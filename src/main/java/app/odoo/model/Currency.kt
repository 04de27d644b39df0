package app.odoo.model

/** A currency: its name, symbol, whether the symbol goes after the amount, and its decimal places. */
data class Cur(val name: String, val symbol: String, val after: Boolean, val decimals: Int)
