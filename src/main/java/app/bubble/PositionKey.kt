package app.bubble

/** Names one saved position. */
class PositionKey(val key: String) {
    companion object {
        @JvmField val BUBBLE = PositionKey("bubble")
    }
}
