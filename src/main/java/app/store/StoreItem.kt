package app.store

/** An entry of a store listing: its [name] and its one-line [summary]. */
class StoreItem(val name: String, val summary: String)
