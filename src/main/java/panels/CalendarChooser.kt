package panels

import app.calendar.CalendarInfo2
import app.ui3.Tone

/**
 * The choice of the phone calendar new events go to (ActionRunnable2 9 keeps it): the last outcome
 * ([status]), a calendar still to confirm and its error, drawn again by [redraw].
 */
class CalendarChooser(private val redraw: Runnable) {
    var status: Pair<Tone, String>? = null
    var pendingCalendar: CalendarInfo2? = null
    var pendingError: String? = null

    fun render() = redraw.run()
}
