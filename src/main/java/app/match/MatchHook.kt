package app.match

import app.learning.MatchTrainer

/** The engine's learning callback; kind 20 hands each learned match to a [MatchTrainer]. */
class MatchHook(private val kind: Int, private val target: Any) : (String) -> Unit {
    override fun invoke(example: String) {
        when (kind) {
            20 -> (target as MatchTrainer).learn(example)
            else -> throw IllegalArgumentException("MatchHook kind $kind")
        }
    }
}
