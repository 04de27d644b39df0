package app.media

import java.time.ZoneId

/**
 * A folder scan: files of [kinds] added since [sinceMillis], at most [pageSize] of them; at most
 * [delay] folders, [limit] children per folder and [interval] levels deep; [includeHidden] also
 * scans "sent" folders. zone defaults to the system time zone, read when each query is
 * constructed.
 */
class FileQuery(
    val sinceMillis: Long = 0L,
    val kinds: Set<FileCategory>,
    val pageSize: Int,
    val interval: Int = 5,
    val delay: Int = 60,
    val limit: Int = 6_000,
    val includeHidden: Boolean = false,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** A query of [kinds] from any date, at most [pageSize] files (AppServices.listChatFiles). */
    constructor(kinds: Set<FileCategory>, pageSize: Int) : this(0L, kinds, pageSize)
}
