package app.media

import java.time.ZoneId

/**
 * zone defaults to the system time zone, read when each query is constructed.
 */
internal class FileQuery(
    val since: Long = 0L,
    val kinds: Set<Any>,
    val limit: Int,
    val first: Int = 5,
    val second: Int = 60,
    val third: Int = 6_000,
    val includeDeleted: Boolean = false,
    val zone: ZoneId = ZoneId.systemDefault(),
)
