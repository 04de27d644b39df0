package app.activity2

import java.time.ZonedDateTime

/** Daily quiet window (minutes since midnight). start==end means disabled; start>end wraps
 * midnight (the default 21:00→08:00). */
internal data class QuietHours(val startMin: Int, val endMin: Int) {
    init {
        require(startMin in 0..1439 && endMin in 0..1439)
    }

    fun isQuietAt(now: ZonedDateTime): Boolean {
        val m = now.toLocalTime().hour * 60 + now.toLocalTime().minute
        if (startMin == endMin) return false
        // With 1260→480 (21:00→08:00), 1410 and 479 are quiet, but 480 is not.
        return if (startMin < endMin) m in startMin until endMin else m >= startMin || m < endMin
    }
}
