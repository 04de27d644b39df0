package app.calls

/**
 * The choices of the calendar options card (CalendarOptionsView): the organizer [source], the
 * attendees text typed so far, the e-mail addresses found in it ([rows]), the chosen reminder
 * minutes ([cache]) and the chosen invitees ([view]).
 */
class InviteState(val source: String) {
    var text: String = ""
    var rows: List<String> = emptyList()
    val cache = LinkedHashSet<Int>()
    val view = LinkedHashSet<String>()

    /** The found addresses split into the chosen invitees (first) and the others, in found order. */
    fun buildFilter(): Pair<List<String>, List<String>> = rows.partition { it in view }
}
