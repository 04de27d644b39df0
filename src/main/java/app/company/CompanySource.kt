package app.company

/** Where a chosen company came from. */
enum class CompanySource { RULE, SHORTCUT, CONTACT, LAST_USED, ODOO_DEFAULT, DEFAULT }
