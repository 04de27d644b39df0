package app.rules

/**
 * A scored match with its position and its normalized and [raw] text.
 */
class ScoredMatch(val score: Double, val index: Int, val length: Int,
                  val normalized: String?, val raw: String)
