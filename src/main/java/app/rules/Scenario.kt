package app.rules

/**
 * A kind of message the classifier recognises: the record types it suggests, whether it is strong
 * enough to propose a follow-up, whether it is restricted, its weighted patterns and the highest
 * score it can reach.
 */
class Scenario(
    val id: String,
    val label: String,
    val keywords: List<String>,
    val strong: Boolean,
    val restricted: Boolean,
    val patterns: List<Pair<Regex, Int>>,
    val maxScore: Int,
)
