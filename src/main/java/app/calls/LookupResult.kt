package app.calls

/** Result of a number lookup. */
data class LookupResult(
    val number: String,
    val status: LookupStatus,
    val matches: List<LookupMatch> = emptyList(),
    val stale: Boolean = false,
    val message: String = "",
    val problems: List<String> = emptyList(),
    val candidates: List<TodoCandidate> = emptyList(),
    /** Records with the caller's name but not the number; offered, never linked. */
    val sameName: List<LookupMatch> = emptyList(),
) {
    fun firstMatch(): LookupMatch? = matches.firstOrNull()
    /**
     * A FOUND status with an empty match list still counts as not found.
     */
    val isFound: Boolean get() = status == LookupStatus.FOUND && matches.isNotEmpty()
}
