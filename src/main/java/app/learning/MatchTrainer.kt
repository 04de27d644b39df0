package app.learning

/** Learns from matches: each one is added to [tracker]; [own] are the user's own examples, or null when left out. */
class MatchTrainer(val tracker: MutableList<String>, val own: List<String>?) {
    fun learn(example: String) {
        tracker.add(example)
    }
}
