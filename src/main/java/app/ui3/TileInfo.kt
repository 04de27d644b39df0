package app.ui3

/** Icon and tile colour that [FeatureCatalog] gives a row. */
class TileInfo(
    labels: String,
    /** Drawable resource id. */
    @JvmField val iconRes: Int,
    /** Tile colour — drives the icon background and tint. */
    @JvmField val tile: AccentColor,
    @JvmField val keywords: List<String>
)
