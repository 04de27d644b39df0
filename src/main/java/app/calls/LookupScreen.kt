package app.calls

/** A screen that looks numbers and names up in the Odoo models [source] reads. */
class LookupScreen(val source: LookupSource)
