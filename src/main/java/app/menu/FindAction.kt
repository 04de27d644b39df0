package app.menu

/** Searches Odoo for the palette's query. */
class FindAction
