package overlay

/** The card a change's result is shown on (the date move's callback posts it the result). */
internal typealias ActionPanel = ItemCard
