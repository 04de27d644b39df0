package app.filter

import app.odoo.sync.AgendaItem

/** One page of a list's records, as agenda rows, and whether Odoo holds more than were read. */
class ModelCatalog internal constructor(internal val items: List<AgendaItem>, val hasMore: Boolean)
