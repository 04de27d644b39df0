package app.tiles

/** The tiles in order, each with its [Tile.id] and [Tile.title]. */
data class TileState(val tiles: List<Tile>) {
    data class Tile(val id: String, val title: String)

    fun find(id: String?): Tile? = tiles.firstOrNull { it.id == id }

    /** [tile] takes the place of the tile with its id. */
    fun replace(tile: Tile): TileState = copy(tiles = tiles.map { if (it.id == tile.id) tile else it })
}
