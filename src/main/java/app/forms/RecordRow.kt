package app.forms

import app.odoo.OdooRecord

/** A row of a record list; a tap on a record hands it to [onPick]. */
class RecordRow(val onPick: (OdooRecord) -> Any?)
