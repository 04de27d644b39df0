package app.style

import app.menu2.ModelRegistry

/** The icon and colour names a tile may use. */
object Palette {
    val icons: List<String> get() = ModelRegistry.iconNames
    val colors: List<String> get() = ModelRegistry.colourNames
}
