package app.data

/** One saved account: the [address] of its Odoo server, null when not known. */
class AccountRecord(val address: String?)
