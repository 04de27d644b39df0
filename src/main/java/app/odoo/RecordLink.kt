package app.odoo

/** A card's row that leads to a record, its [target]. */
class RecordLink(val target: OdooRecord)
