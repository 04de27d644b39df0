package app.company

public class CompanyScope(
    candidates: List<Int>,
    /** The active company. */
    public val active: Int,
) {
    /** The other companies to search: positive ids other than [active], without duplicates. */
    public val search: List<Int> = candidates.filter { it > 0 && it != active }.distinct()

    /** The allowed company list: active first, then [search]; empty without an active company. */
    public fun allowedCompanyIds(): List<Int> =
        if (active > 0) listOf(active) + search else emptyList()

    /**
     * Equality uses the filtered search list. Candidates [0, 2, 2, 5] with active 5 equal
     * candidates [2] with active 5.
     */
    override fun equals(other: Any?): Boolean =
        other is CompanyScope && other.active == active && other.search == search

    override fun hashCode(): Int = active * 31 + search.hashCode()

    override fun toString(): String = "CompanyScope(active=$active, search=$search)"
}
