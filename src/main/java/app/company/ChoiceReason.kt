package app.company

/** Why a company was chosen. */
enum class ChoiceReason { RULE, SHORTCUT, LAST_USED, ODOO_DEFAULT }
