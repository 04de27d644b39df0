package app.menu2

/**
 * How a catalog entry's create form is offered: tuned for the phone ([FIRST_CLASS]), the full Odoo
 * form ([FULL]), the header without its lines ([HEADER_ONLY]), or not at all ([UNSUPPORTED]).
 */
enum class FormKind { FIRST_CLASS, FULL, HEADER_ONLY, UNSUPPORTED }
