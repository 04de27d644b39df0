package app.activity2

/** One day's counts: capped, captured, replies copied and captures undone (unsure). */
internal data class DayCounts(val capped: Int, val captured: Int, val reply: Int, val unsure: Int) {
    operator fun plus(other: DayCounts): DayCounts =
        DayCounts(capped + other.capped, captured + other.captured, reply + other.reply, unsure + other.unsure)

    /** True when any count is above zero. */
    fun any(): Boolean = capped > 0 || captured > 0 || reply > 0 || unsure > 0
}
