package app.activity2

/** One day's counts: leads captured ("cap"), follow-ups done ("done"), replies copied and captures undone. */
internal data class DayCounts(val leads: Int, val followUps: Int, val replies: Int, val undone: Int) {
    operator fun plus(other: DayCounts): DayCounts =
        DayCounts(leads + other.leads, followUps + other.followUps, replies + other.replies, undone + other.undone)

    /** True when any count is above zero. */
    fun any(): Boolean = leads > 0 || followUps > 0 || replies > 0 || undone > 0
}
