package app.util

/** Base type of the entries a command palette shows; each subtype carries its own data. */
abstract class PaletteIcon
