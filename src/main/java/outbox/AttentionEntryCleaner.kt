package outbox

/**
 * Hands attention entries whose last error reports invalid input to [PlanStore.requeue].
 */
object AttentionEntryCleaner {
    private val INVALID_INPUT_PATTERN = Regex(
        """invalid input syntax|invalid input value""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Finds attention entries whose last error matches [INVALID_INPUT_PATTERN] and passes
     * each one's id to [PlanStore.requeue].
     */
    fun removeInvalidEntries(outbox: OutboxStore) {
        // Only ATTENTION entries are checked. The match is a case-insensitive substring search, so
        // "ERROR: Invalid input syntax for type integer" qualifies.
        val toClean = outbox.all()
            .filter { entry ->
                entry.status == ItemStatus.ATTENTION &&
                    INVALID_INPUT_PATTERN.containsMatchIn(entry.lastError!!)
            }

        if (toClean.isNotEmpty()) {
            var cleared = 0
            for (entry in toClean) {
                // A false result from requeue does not stop the loop, so the remaining entries are
                // still tried.
                if (outbox.requeue(entry.id)) {
                    cleared++
                }
            }
        }
    }
}
