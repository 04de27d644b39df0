package app.tiles

/** How a tile looks: its [text], the [translations] by language code, its [icon] and [color] names. */
data class TileSpec(
    val text: String,
    val translations: Map<String, String> = emptyMap(),
    val icon: String? = null,
    val color: String? = null,
)
