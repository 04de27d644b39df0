package app.menu2

/** The model tables of the menu catalog (labels, icons, colours, hidden models) under the name their callers use. */
typealias ModelRegistry = Config
