package app.screens

import app.odoo.OdooRecord

/** A field holding one picked record: its [value], drawn again by [render]; [changed] tells its form. */
class RecordField(val render: () -> Any?, val changed: () -> Any?) {
    var enabled = true
    var invalid = false
    var value: OdooRecord? = null
}
