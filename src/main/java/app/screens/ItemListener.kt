package app.screens

import app.odoo.OdooRecord

/** Told of the record a card's row stands for when the row is tapped. */
fun interface ItemListener {
    fun onItem(record: OdooRecord)
}
