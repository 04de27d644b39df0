package app.odoo.sync

/** One remembered number of a [ContactRecord]. */
class ContactItem(val phone: String)
