package app.rules

/**
 * An amount matched in text: the value (score), where it starts and ends (end exclusive), its
 * currency and the [raw] text.
 */
class ScoredMatch(val score: Double, val index: Int, val end: Int,
                  val currency: String?, val raw: String) {
    /** [index] under the name the span sorts use. */
    val start: Int get() = index
}
