package app.calls

/** A number lookup between its passes: the record search and its matches (ItemCollector). */
typealias ChatEntry = ItemCollector
