package app.company

/**
 * The companies one source gave: its current company ([primaryId], 0 when none of [ids]), the ids
 * in the order found, and what it said about each.
 */
class IdInfoList(
        val primaryId: Int = 0,
        val ids: List<Int>,
        val infos: Map<Int, CompanyInfo> = emptyMap(),
)
