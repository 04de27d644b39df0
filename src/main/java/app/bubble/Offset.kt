package app.bubble

/** A resting place on an edge: the [side] and how far down the usable height, 0..1. */
data class Offset(val side: Side, val fraction: Float) {
    val y: Float get() = fraction
}
