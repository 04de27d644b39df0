package app.calls

/** When a call lookup started ([timestamp], ms) and the [token] of that lookup. */
class Long2Holder(val token: Long, val timestamp: Long)
