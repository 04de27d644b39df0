package app.odoo.sync

data class ContextSnapshot(
    val keys: ScreenKeys,
    val partners: List<CtxRecord> = emptyList(),
    val records: List<CtxRecord> = emptyList(),
    val activities: List<CtxActivity> = emptyList(),
    val kinds: Map<RecordKind, KindInfo> = emptyMap(),
    val ambiguous: List<String> = emptyList(),
    val asOf: Long,
    val offline: Boolean,
    val uid: Int,
    val unpaidText: String = "",
    /** company id -> name of each company seen. */
    val companiesSeen: Map<Int, String> = emptyMap(),
    val otherCompany: Boolean = false,
    val problems: List<String> = emptyList(),
) {
    /**
     * A kind with no entry in kinds counts as enabled.
     */
    fun isKindEnabled(kind: RecordKind) = kinds[kind]?.available ?: true
    /**
     * Activities, kinds and notes do not count. Only partners and records decide emptiness.
     */
    fun isEmpty(): Boolean = partners.isEmpty() && records.isEmpty()
    /**
     * Partners live in their own list. Every other kind is filtered out of records.
     */
    fun itemsOf(kind: RecordKind): List<CtxRecord> = when (kind) {
        RecordKind.PARTNER -> partners
        else -> records.filter { it.kind == kind }
    }

    /** Read over a minute ago ([asOf]), the age SnapshotCache calls aged. */
    fun isStale(): Boolean = System.currentTimeMillis() - asOf > 60_000L
}
