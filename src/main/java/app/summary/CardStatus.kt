package app.summary

/** A summary card counted, refused by Odoo, or failed. */
enum class CardStatus { OK, NO_ACCESS, ERROR }
