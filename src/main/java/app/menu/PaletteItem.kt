package app.menu

/** The palette screens' name for a palette row. */
typealias PaletteItem = PaletteEntry
