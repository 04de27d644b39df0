package app.ui

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: screen=calendar_check checks the phone's calendars and says what it found. */
@RunWith(RobolectricTestRunner::class)
class CalendarCheckTest {

    @Test
    fun calendarCheckReports() {
        val activity = startMain("screen" to "calendar_check")
        val texts = waitUntil(activity, 5) { t -> t.none { it.contains("Checking") } }
        assertTrue(activity.screenStack.last() is CalendarCheckScreen)
        // Robolectric grants no calendar permission: the check says so and shows what it read.
        assertTrue(texts.toString(), texts.contains("Calendar access is off") && texts.any { it.startsWith("Technical: read false, write false") })
    }
}
