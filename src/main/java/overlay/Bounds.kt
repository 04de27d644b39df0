package overlay

/** A rectangle in window pixels: the area the toolbar may use. */
data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
