package app.company

/**
 * total is passed in separately and is never checked against ids.size.
 */
class IdInfoList(
        val total: Int = 0,
        val ids: List<Int>,
        val infos: Map<Int, CompanyInfo> = emptyMap(),
)
