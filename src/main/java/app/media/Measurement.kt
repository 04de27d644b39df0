package app.media

/** How alike two chat lines are, 0..1, and whether the second is the longer one. */
class Measurement(val value: Double, val bLonger: Boolean) {
    val valid: Boolean get() = value > 0.0
}
